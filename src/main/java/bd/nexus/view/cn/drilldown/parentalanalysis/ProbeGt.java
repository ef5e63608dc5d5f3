/*
 * Names each genotype a probe can show by its B-allele share, stored as B copies over total
 * copies. ofShare maps any share to the genotype with an equal fraction. DIPLOID and
 * diploidBCopies give the three two-copy states, which serve as genotype indices 0 to 2 in the
 * trio models.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

/**
 * The genotype a probe's B-allele frequency shows: the share of B alleles among the copies, from
 * none (AA) to all (BB), with the two imbalanced states of three copies between.
 */
enum ProbeGt {
    AA(0, 1),
    AAB(1, 3),
    AB(1, 2),
    ABB(2, 3),
    BB(1, 1);

    /**
     * In AA, AB, BB order, so each element's position equals its diploidBCopies.
     */
    static final ProbeGt[] DIPLOID = {AA, AB, BB};

    private final int bCopies;
    private final int copies;

    ProbeGt(int bCopies, int copies) {
        this.bCopies = bCopies;
        this.copies = copies;
    }

    /**
     * Copies of the B allele in a diploid genotype; -1 for the imbalanced states.
     */
    int diploidBCopies() {
        switch (this) {
            case AA:
                return 0;
            case AB:
                return 1;
            case BB:
                return 2;
            default:
                return -1;
        }
    }

    boolean isHomozygous() {
        return this == AA || this == BB;
    }

    /**
     * The genotype of bCopies B alleles among copies, or null when no genotype has that share.
     */
    static ProbeGt ofShare(int bCopies, int copies) {
        for (ProbeGt gt : values()) {
            // Cross-multiplying compares the fractions without division. For example, ofShare(2,
            // 4) finds AB because 1·4 = 2·2. ofShare(1, 4) matches nothing and gives null, while
            // ofShare(0, 0) matches AA because 0 = 0.
            if (gt.bCopies * copies == bCopies * gt.copies) {
                return gt;
            }
        }
        return null;
    }
}
