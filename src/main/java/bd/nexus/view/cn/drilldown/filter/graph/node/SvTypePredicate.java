/*
 * Each constant holds the set of BngType values it stands for, and visit answers whether a
 * BnSvInfo's type is in that set. The SV event filter hands a constant to an event's vendor info
 * as the visitor. INVERSION covers both paired and unpaired inversions, so one switch handles the
 * two.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvInfoVisitor;

import java.util.EnumSet;
import java.util.Set;

/**
 * Whether an SV event is of one of the kinds that the SV filters name.
 */
enum SvTypePredicate implements SvInfoVisitor<Boolean> {
    INSERTION(EnumSet.of(BngType.INSERTION)),
    DELETION(EnumSet.of(BngType.DELETION)),
    FUSION(EnumSet.of(BngType.INTRACHR_FUSION)),
    TANDEM_AND_SPLIT_DUP(EnumSet.of(BngType.TANDEM_DUPLICATION)),
    INVERTED_DUP(EnumSet.of(BngType.INVERTED_DUPLICATION)),
    INVERSION(EnumSet.of(BngType.PAIRED_INVERSION, BngType.UNPAIRED_INVERSION)),
    TRANSLOCATION(EnumSet.of(BngType.INTERCHR_TRANSLOCATION)),
    UNDEFINED(EnumSet.of(BngType.UNDEFINED));

    private final Set<BngType> types;

    SvTypePredicate(Set<BngType> types) {
        this.types = types;
    }

    @Override
    public Boolean visit(BnSvInfo bnSvInfo) {
        // EnumSet.contains returns false for null, so an info with no type matches no constant.
        return types.contains(bnSvInfo.getBngType());
    }
}
