/*
 * Builds, for each instance, maps from every value in LegendConfig's static lists to the icon that
 * draws it, and serves them through lookup methods. The HRD, CN, SNP and UPD maps are built by
 * field initializers, which run before the constructor body. The SV map depends on the Circos flag
 * and translocation coloring mode passed to the constructor. Colors come from the HRD, CN, allele,
 * UPD paint, SV and sequence-variant color sources. Unmapped values get a shared default icon,
 * except sequence-variant names, which get an icon built on demand.
 */
package bd.nexus.view.cn.drilldown.legend;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.nexus.io.bionano.BngType;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.cn.drilldown.hrd.HrdScarType;
import bd.nexus.view.cn.drilldown.hrd.HrdUiConfig;
import bd.nexus.view.cn.preftree.circos.CircosTranslocColoringPref.TranslocColoringMode;

import java.awt.Color;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;

import legacy.bd.nexus.ui.ChromosomeUpdPaintFactory;
import legacy.bd.nexus.ui.ChromosomeUpdPaintFactory.UpdPaintData;
import legacy.bd.nexus.ui.ChromosomeVisualElement;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

import org.checkerframework.checker.nullness.qual.NonNull;

import scala.Option;

@FieldDefaults(makeFinal=true, level=AccessLevel.PRIVATE)
// Generates and caches a single legend icon for each of the various event types (HRD, SNP, CN, SV, etc.)
class LegendIconSupplier
{
	/**
	 * Fallback returned by every getter except getSeqVarIcon when a value has no map entry.
	 */
	private final @NonNull LegendEventIcon defaultIcon = new LegendEventIcon();
	private final @NonNull Map< HrdScarType, Icon > hrdIcons = createHrdIcons();
	private final @NonNull Map< Integer, Icon > cnIcons = createCnIcons();
	private final @NonNull Map< Integer, Icon > snpIcons = createSnpIcons();
	private final @NonNull Map< Integer, Icon > updIcons = createUpdIcons();
	private final @NonNull Map< BngType, Icon > svIcons;
	private final @NonNull Map< String, Icon > seqVarIcons;
	
	@SuppressWarnings("nullness:assignment.type.incompatible") // this = svIcons
	LegendIconSupplier(
		boolean isForCircos, @NonNull TranslocColoringMode translocColoringMode ) {
		
		// Assigned in the constructor, after the initializer-built maps exist, because it depends
		// on the constructor arguments.
		this.svIcons = createSvIcons( isForCircos, translocColoringMode );
		
		this.seqVarIcons = createSeqVarIcons();
	}
	
	@NonNull Icon getHrdIcon( @NonNull HrdScarType hrdCallValue ) {
		return hrdIcons.getOrDefault( hrdCallValue, defaultIcon );
	}
	
	@NonNull Icon getCnIcon( @NonNull Integer cnCallValue ) {
		return cnIcons.getOrDefault( cnCallValue, defaultIcon );
	}
	
	@NonNull Icon getSnpIcon( @NonNull Integer snpCallValue ) {
		return snpIcons.getOrDefault( snpCallValue, defaultIcon );
	}
	
	@NonNull Icon getUpdIcon( @NonNull Integer snpCallValue ) {
		return updIcons.getOrDefault( snpCallValue, defaultIcon );
	}
	
	@NonNull Icon getSvIcon( @NonNull BngType svEventType ) {
		return svIcons.getOrDefault( svEventType, defaultIcon );
	}

	/**
	 * Unlike the other getters, an unknown name gets a new icon from createSeqVarIcon on each
	 * call, colored black when SeqVarConstants has no event for it; that icon is not added to the
	 * map.
	 */
	@NonNull Icon getSeqVarIcon( @NonNull String seqVarEventName ) {
		final Icon icon; 
		if ( seqVarIcons.containsKey( seqVarEventName ) ) {
			icon = seqVarIcons.get( seqVarEventName );
		} else {
			icon = createSeqVarIcon( seqVarEventName );
		}
		return icon;
	}

	private @NonNull Map< HrdScarType, Icon > createHrdIcons() {
		final HrdUiConfig hrdUiConfig = HrdUiConfig.getInstance();
		// EnumMap keyed by scar type; LST gets a vertical icon and TAI and LOH get horizontal
		// ones, all in the scar color from HrdUiConfig.
		final Map< HrdScarType, Icon > hrdIcons = new EnumMap<>( HrdScarType.class );
		for ( HrdScarType hrdScarType : LegendConfig.ALL_HRD_SCAR_TYPES ) {
			final Color hrdColor = hrdUiConfig.getScarColor( hrdScarType );
			// Note: Only LST is rotated
			final Icon icon = hrdScarType == HrdScarType.LST
				? new VertChromSvIcon( hrdColor )
				: new HorizChromSvIcon( hrdColor );
			hrdIcons.put( hrdScarType, icon );
		}
		return hrdIcons;
	}

	private @NonNull Map< Integer, Icon > createCnIcons() {
		final Map< Integer, Icon > cnIcons = new HashMap<>( LegendConfig.ALL_CN_CALL_VALUES.size() );
		for ( int cnCallValue : LegendConfig.ALL_CN_CALL_VALUES ) {
			// The stripe count is the absolute call value, so -2 and 2 both give two stripes and
			// differ only in color; a value of 0 would get no entry and fall back to the default
			// icon.
			final int nCnStripes = numCnStripes( cnCallValue );
			if ( nCnStripes > 0 ) {
				final Color color = ChromosomeVisualElement.CN_COLORS.eval(cnCallValue);
				final Icon icon = new LegendCnIcon( nCnStripes, color);
				cnIcons.put(cnCallValue, icon);
			}
		}

		return cnIcons;
	}
	
	private int numCnStripes( int cnCallValue ) {
		return Math.abs( cnCallValue );
	}

	private @NonNull Map< Integer, Icon > createSnpIcons() {
		final Map< Integer, Icon > snpIcons = new HashMap<>( LegendConfig.ALL_SNP_CALL_VALUES.size() );
		for ( int snpCallValue : LegendConfig.ALL_SNP_CALL_VALUES ) {
			// One single-color icon per value, colored by the allele color function evaluated at
			// that call value.
			final Color color = ChromosomeVisualElement.ALLELE_COLORS.eval(snpCallValue);
			final Icon icon = new LegendSnpIcon(color);
			snpIcons.put(snpCallValue, icon);
		}
		return snpIcons;
	}
	
	private @NonNull Map< Integer, Icon > createUpdIcons() {
		final ChromosomeUpdPaintFactory paintFactory = new ChromosomeUpdPaintFactory();
		final Map< Integer, Icon > updIcons = new HashMap<>( LegendConfig.ALL_UPD_CALL_VALUES.size() );
		for ( int updCallValue : LegendConfig.ALL_UPD_CALL_VALUES) {
			final Optional< UpdPaintData > optPaintData =
				paintFactory.getUpdPaintData( updCallValue );
			// Values for which the paint factory returns no paint data get no entry, so getUpdIcon
			// returns the default icon for them.
			if ( optPaintData.isPresent() ) {
				final UpdPaintData paintData = optPaintData.get(); 
				final Icon icon = new LegendGradientIcon( paintData.getFractions(), paintData.getColors() );
				updIcons.put( updCallValue, icon );
			}
		}
		return updIcons;
	}

	private @NonNull Map< BngType, Icon > createSvIcons(
		boolean isForCircos, @NonNull TranslocColoringMode translocColoringMode ) {

		final Map< BngType, Icon > svIcons = new EnumMap<>( BngType.class );
		for ( BngType svEventType : LegendConfig.ALL_SV_EVENT_TYPES ) {
			final Icon icon;
			// In a Circos legend, translocation types get an icon driven by the coloring mode;
			// other types, and every type outside Circos, get a horizontal icon in the type's SV
			// color. For example, INTERCHR_TRANSLOCATION with isForCircos=false uses its SV color.
			if ( isForCircos && (
				svEventType == BngType.INTRACHR_FUSION
				|| svEventType == BngType.INTERCHR_TRANSLOCATION) ) {
				
				icon = new LegendTranslocIcon( translocColoringMode );

			} else {
				final Color svColor = SvUiConstants.getBngTypeColor( svEventType );
				icon = new HorizChromSvIcon( svColor );
			}
			svIcons.put( svEventType, icon );
		}
		return svIcons;
	}

	private @NonNull Map< String, Icon > createSeqVarIcons() {
		final Map< String, Icon > seqVarIcons = new HashMap<>( LegendConfig.ALL_SEQ_VAR_EVENT_NAMES.size() );
		for ( String seqVarEventName : LegendConfig.ALL_SEQ_VAR_EVENT_NAMES ) {
			final LegendSeqVarIcon icon = createSeqVarIcon( seqVarEventName );
			seqVarIcons.put( seqVarEventName, icon );
		}
		return seqVarIcons;
	}

	private @NonNull LegendSeqVarIcon createSeqVarIcon( @NonNull String seqVarEventName ) {
		final Color eventColor;
		final Option< SeqVarEvent > optSeqVarEvent = SeqVarConstants.getSeqVarEvent( seqVarEventName );
		if ( optSeqVarEvent.isDefined() ) {
			// The event's color string is parsed with Color.decode, which throws
			// NumberFormatException if the string is not a decodable number; names with no event
			// fall back to black.
			eventColor = Color.decode( optSeqVarEvent.get().color() );
		} else {
			eventColor = Color.BLACK;
		}
		return new LegendSeqVarIcon( eventColor );
	}
}
