/*
 * Supplies colors and display labels for structural variants. Each Bionano type is first mapped to
 * an effective htsjdk StructuralVariantType, and that type is then looked up in a color table.
 * Labels come from a separate table keyed directly by Bionano type. The two visitors expose the
 * same lookups to code that walks SvInfo objects.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvInfoVisitor;

import htsjdk.variant.variantcontext.StructuralVariantType;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

import legacy.bd.nexus.ui.UIConstants;

/**
 * Structural Variant UI common constants
 */
public class SvUiConstants {

    public static final Color SV_BND_MAGENTA = new Color(0xeb008b);
    public static final SvInfoVisitor<String> TYPE_LABEL_VISITOR = new TypeLabelVisitor();
    public static final BreakEndColorDecider SV_EVENT_COLOR_DECIDER = new BreakEndColorDecider();

    /**
     * Static fields initialize in textual order, so SV_BND_MAGENTA is already set when
     * createColorMapping stores it for BND.
     */
    private static final Map<StructuralVariantType, Color> SV_TYPE_COLORS =
            createColorMapping();
    private static final Map<BngType, StructuralVariantType> BNG_TYPE_EFFECTIVE_SV_TYPE =
            createBngTypeEffectiveMap();
    private static final Map<BngType, String> BNG_TYPE_LABELS =
            createBngTypeLabelMap();

    public static Color getBngTypeColor(final BngType type) {
        // Two-step lookup: for example, TANDEM_DUPLICATION maps to DUP and gets the DUP color.
        // UNDEFINED has no effective type, so it falls through to gray.
        return getSvColor(BNG_TYPE_EFFECTIVE_SV_TYPE.get(type));
    }

    public static String getBngTypeLabel(final BngType type) {
        // Any type missing from the label map also reads "Undefined", the same text that UNDEFINED
        // is mapped to explicitly.
        return BNG_TYPE_LABELS.getOrDefault(type, "Undefined");
    }

    private static Color getSvColor(StructuralVariantType svType) {
        // Note this will catch null input types:
        return SV_TYPE_COLORS.getOrDefault(svType, Color.GRAY);
    }

    private static EnumMap<StructuralVariantType, Color> createColorMapping() {
        final EnumMap<StructuralVariantType, Color> result =
                new EnumMap<>(StructuralVariantType.class);

        // Only five StructuralVariantType values get colors; all others fall back to gray in
        // getSvColor.
        result.put(StructuralVariantType.INS, UIConstants.INSERTION_COLOR);
        result.put(StructuralVariantType.DEL, UIConstants.DELETION_COLOR);
        result.put(StructuralVariantType.DUP, new Color(0x9999ff));
        result.put(StructuralVariantType.INV, new Color(0x6fa9db));
        result.put(StructuralVariantType.BND, SV_BND_MAGENTA);

        return result;
    }

    private static EnumMap<BngType, StructuralVariantType> createBngTypeEffectiveMap() {
        final EnumMap<BngType, StructuralVariantType> result =
                new EnumMap<>(BngType.class);

        // Several Bionano types share one effective type and so one color: both duplications map
        // to DUP, both inversions to INV, and translocation and fusion to BND.
        result.put(BngType.INSERTION, StructuralVariantType.INS);
        result.put(BngType.DELETION, StructuralVariantType.DEL);
        result.put(BngType.INVERTED_DUPLICATION, StructuralVariantType.DUP);
        result.put(BngType.TANDEM_DUPLICATION, StructuralVariantType.DUP);
        result.put(BngType.PAIRED_INVERSION, StructuralVariantType.INV);
        result.put(BngType.UNPAIRED_INVERSION, StructuralVariantType.INV);
        result.put(BngType.INTERCHR_TRANSLOCATION, StructuralVariantType.BND);
        result.put(BngType.INTRACHR_FUSION, StructuralVariantType.BND);

        return result;
    }

    private static EnumMap<BngType, String> createBngTypeLabelMap() {
        final EnumMap<BngType, String> result =
                new EnumMap<>(BngType.class);

        // Unlike the colors, the labels keep subtypes apart, except that PAIRED_INVERSION reads
        // simply "Inversion".
        result.put(BngType.INSERTION, "Insertion");
        result.put(BngType.DELETION, "Deletion");
        result.put(BngType.INVERTED_DUPLICATION, "Inverted Duplication");
        result.put(BngType.TANDEM_DUPLICATION, "Tandem Duplication");
        result.put(BngType.PAIRED_INVERSION, "Inversion");
        result.put(BngType.UNPAIRED_INVERSION, "Inversion Breakpoint");
        result.put(BngType.INTERCHR_TRANSLOCATION, "Interchr Translocation");
        result.put(BngType.INTRACHR_FUSION, "Intrachr Fusion");
        result.put(BngType.UNDEFINED, "Undefined");

        return result;
    }

    private static class TypeLabelVisitor implements SvInfoVisitor<String> {

        @Override
        public String visit(BnSvInfo bnSvInfo) {
            // Only the BnSvInfo case is implemented here, and it delegates to the label table.
            return SvUiConstants.getBngTypeLabel(bnSvInfo.getBngType());
        }
    }

    private static class BreakEndColorDecider implements SvInfoVisitor<Color> {

        @Override
        public Color visit(BnSvInfo bnSvInfo) {
            // Colors every Bionano type, not only breakends, through the same getBngTypeColor
            // lookup.
            return SvUiConstants.getBngTypeColor(bnSvInfo.getBngType());
        }
    }
}
