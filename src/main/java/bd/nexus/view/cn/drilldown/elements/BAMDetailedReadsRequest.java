/*
 * Immutable key for a detailed-reads request: a start position and the reference bases that follow
 * it. The inclusive end comes from the array length. equals and hashCode use the start and the
 * array contents, so two separately built requests over the same range and bases are equal.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.util.Arrays;

final class BAMDetailedReadsRequest implements BAMReadsRequest {
    private final int start; // inclusive
    private final byte[] refSubSeq;

    /**
     * For example, start 1000 with 50 bases gives end 1049; an empty array gives start - 1.
     */
    @Override
    public int getEnd() {
        // inclusive
        return start + refSubSeq.length - 1;
    }

    public BAMDetailedReadsRequest(int start, byte[] refSubSeq) {
        this.start = start;
        this.refSubSeq = refSubSeq;
    }

    @Override
    public int getStart() {
        return start;
    }

    /**
     * Returns the stored array itself, so changing its contents changes this request's equality
     * and hash.
     */
    public byte[] getRefSubSeq() {
        return refSubSeq;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof BAMDetailedReadsRequest)) {
            return false;
        } else {
            BAMDetailedReadsRequest other = (BAMDetailedReadsRequest) o;
            if (this.getStart() != other.getStart()) {
                return false;
            } else if (!Arrays.equals(this.getRefSubSeq(), other.getRefSubSeq())) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getStart();
        // Arrays.hashCode hashes the contents, which keeps the hash consistent with the
        // Arrays.equals check in equals.
        result = result * PRIME + Arrays.hashCode(this.getRefSubSeq());
        return result;
    }

    @Override
    public String toString() {
        return "BAMDetailedReadsRequest(start=" + this.getStart() + ", refSubSeq=" + Arrays.toString(this.getRefSubSeq()) + ")";
    }
}
