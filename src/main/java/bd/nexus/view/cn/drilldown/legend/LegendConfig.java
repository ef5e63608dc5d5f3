/*
 * Holds an immutable description of which legend sections are shown, which values each section
 * lists, the layout, whether the legend is for a Circos view, and the translocation coloring mode.
 * withFullSections builds the starting configuration by switching each call or event section
 * between its full static list and an empty list. The derive methods then copy that configuration
 * through the Lombok builder and change only selected fields, so an existing instance is never
 * modified. LegendIconSupplier builds its icons from the same static lists, and any value without
 * an icon falls back to its default icon.
 */
package bd.nexus.view.cn.drilldown.legend;

import bd.dbentities.SeqVarConstants;
import bd.nexus.io.bionano.BngType;
import bd.nexus.view.cn.drilldown.hrd.HrdScarType;
import bd.nexus.view.cn.preftree.circos.CircosTranslocColoringPref.TranslocColoringMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.checkerframework.checker.nullness.qual.NonNull;

@Builder(toBuilder = true) @ToString @EqualsAndHashCode
@Getter
public final class LegendConfig
{
	/**
	 * Shared full value lists, package-visible so LegendIconSupplier can iterate them;
	 * Arrays.asList lists are fixed-size, and every config from withFullSections reuses these same
	 * list objects.
	 */
	final static @NonNull List< HrdScarType > ALL_HRD_SCAR_TYPES = createAllHrdScarTypes();
	final static @NonNull List< Integer > ALL_CN_CALL_VALUES = createAllCnCallValues();
	final static @NonNull List< Integer > ALL_SNP_CALL_VALUES = createAllSnpCallValues();
	final static @NonNull List< Integer > ALL_UPD_CALL_VALUES = createAllUpdCallValues();
	final static @NonNull List< BngType > ALL_SV_EVENT_TYPES = createAllSvEventTypes();
	final static @NonNull List< String > ALL_SEQ_VAR_EVENT_NAMES = createAllSeqVarEventNames();
	/**
	 * Empty list used to mark a call-value section as having no entries.
	 */
	private final static @NonNull List< Integer > NO_CALL_VALUES = Collections.emptyList();
	
	// Which color sections are visible in the legend
	private final List< HrdScarType > hrdScarTypes;
	private final List< Integer > cnCallValues;
	private final List< Integer > snpCallValues;
	private final List< Integer > updCallValues;
	private final List< BngType > svEventTypes;
	private final List< String > seqVarEventNames; 
	private final LegendLayout legendLayout;
	/**
	 * When true, LegendIconSupplier draws translocation SV types with the coloring-mode icon
	 * instead of a plain SV color.
	 */
	private final boolean isForCircos;
	private final TranslocColoringMode translocColoringMode;
	
	/**
	 * Copies every field and replaces only the layout and the Circos flag; it always returns a new
	 * instance, even when both values already match.
	 */
	public @NonNull LegendConfig derive(
		@NonNull LegendLayout newLegendLayout, boolean isForCircos ) {
		
		return toBuilder().
			legendLayout( newLegendLayout ).
			isForCircos( isForCircos ).
			build();
	}
	
	public @NonNull LegendConfig derive( @NonNull TranslocColoringMode translocColoringMode ) {
		// Enum identity check: an unchanged mode returns this same instance rather than a copy.
		if ( this.translocColoringMode == translocColoringMode ) {
			return this;
		}
		return toBuilder().
			translocColoringMode( translocColoringMode ).
			build();	
	}

	/**
	 * Report variant: shows all HRD scar types, keeps the current CN and SNP values and coloring
	 * mode, empties the UPD, SV and sequence-variant sections, and forces a horizontal, non-Circos
	 * layout.
	 */
	public @NonNull LegendConfig deriveHrdForReport() {
		return toBuilder().
			hrdScarTypes( ALL_HRD_SCAR_TYPES ).
			updCallValues( NO_CALL_VALUES ).
			svEventTypes( Collections.emptyList() ).
			seqVarEventNames( Collections.emptyList() ).
			legendLayout( LegendLayout.HORIZONTAL ).
			isForCircos( false ).
			build();
	}
	
	/**
	 * Hides only the CN and SNP sections; HRD, UPD, SV, sequence-variant, layout and coloring
	 * fields are copied unchanged.
	 */
	public @NonNull LegendConfig deriveWithoutCnSnp() {
		return toBuilder().
			cnCallValues( NO_CALL_VALUES ).
			snpCallValues( NO_CALL_VALUES ).
			build();
	}

	/**
	 * Each flag picks the full static list or an empty one; e.g. hasCnCalls=false with the rest
	 * true gives an empty CN list and full SNP, UPD, SV and sequence-variant lists. HRD is always
	 * empty here, and deriveHrdForReport is what fills it.
	 */
	public static @NonNull LegendConfig withFullSections(
		boolean hasCnCalls,
		boolean hasSnpCalls,
		boolean hasUpdCalls,
		boolean hasSvEvents,
		boolean hasSeqVarEvents,
		@NonNull TranslocColoringMode translocColoringMode ) {

		final List< Integer > cnCallValues = hasCnCalls
			? ALL_CN_CALL_VALUES
			: Collections.emptyList();

		final List< Integer > snpCallValues = hasSnpCalls
			? ALL_SNP_CALL_VALUES
			: Collections.emptyList();

		final List< Integer > updCallValues = hasUpdCalls
			? ALL_UPD_CALL_VALUES
			: Collections.emptyList();

		final List< BngType > svEventTypes = hasSvEvents
			? ALL_SV_EVENT_TYPES
			: Collections.emptyList();

		final List< String > seqVarEventNames = hasSeqVarEvents
			? ALL_SEQ_VAR_EVENT_NAMES
			: Collections.emptyList();

		return LegendConfig.builder().
			hrdScarTypes( Collections.emptyList() ).
			cnCallValues( cnCallValues ).
			snpCallValues( snpCallValues ).
			updCallValues( updCallValues ).
			svEventTypes( svEventTypes ).
			seqVarEventNames( seqVarEventNames ).
			legendLayout( LegendLayout.VERTICAL ).
			isForCircos( true ).
			translocColoringMode( translocColoringMode ).
			build();
	}
	
	private static @NonNull List< HrdScarType > createAllHrdScarTypes() {
		return Arrays.asList(
			HrdScarType.TAI,
			HrdScarType.LOH,
			HrdScarType.LST );
	}
	
	private static @NonNull List< Integer > createAllCnCallValues() {
		return Arrays.asList( -2, -1, 1, 2 );
	}

	private static @NonNull List< Integer > createAllSnpCallValues() {
		return Arrays.asList( 1, 3 );
	}
	
	private static @NonNull List< Integer > createAllUpdCallValues() {
		return Arrays.asList( 4, 5, 6, 7 );
	}
	
	private static @NonNull List< BngType > createAllSvEventTypes() {
		return Arrays.asList(
			BngType.INSERTION,
			BngType.DELETION,
			BngType.TANDEM_DUPLICATION,
			BngType.INVERTED_DUPLICATION,				
			BngType.PAIRED_INVERSION,
			BngType.UNPAIRED_INVERSION,
			BngType.INTERCHR_TRANSLOCATION );
	}
	
	/**
	 * Names come from SeqVarConstants accessors evaluated once at class initialization; they
	 * become the keys of LegendIconSupplier's sequence-variant icon map.
	 */
	private static @NonNull List< String > createAllSeqVarEventNames() {
		return Arrays.asList(
			SeqVarConstants.SNV(),
			SeqVarConstants.INSERTION(),
			SeqVarConstants.DELETION(),
			SeqVarConstants.INVERSION(),
			SeqVarConstants.INDEL(),
			SeqVarConstants.MNV() );
	}
}
