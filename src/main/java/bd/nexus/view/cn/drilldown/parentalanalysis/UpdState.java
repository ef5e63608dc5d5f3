/*
 * The two predicates split the four constants along separate axes, ISO versus HETERO and father
 * versus mother. Kind and parent can then be tested apart; a mother state is one where isFather is
 * false.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

/**
 * The kinds of uniparental disomy the UPD analysis calls, each with its SNP call value.
 */
public enum UpdState {
    HETERO_UPD_FATHER(4),
    HETERO_UPD_MOTHER(5),
    ISO_UPD_FATHER(6),
    ISO_UPD_MOTHER(7);

    public final int snpConstant;

    UpdState(int snpConstant) {
        this.snpConstant = snpConstant;
    }

    boolean isIso() {
        return this == ISO_UPD_FATHER || this == ISO_UPD_MOTHER;
    }

    boolean isFather() {
        return this == HETERO_UPD_FATHER || this == ISO_UPD_FATHER;
    }
}
