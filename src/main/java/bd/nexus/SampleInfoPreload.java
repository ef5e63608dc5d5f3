/*
 * Bundles a sample, its processing types and five DNA data flags into one value with final fields,
 * computed once and passed to SampleInfoImpl.getSampleInfo or SampleInfo.update. The static load
 * factory reads everything from the sample, while the constructor takes the values as given.
 * equals, hashCode and toString each cover all seven fields.
 */
package bd.nexus;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;

/**
 * Data transfer object holding preloaded sample information.
 */
public final class SampleInfoPreload {
    private final Sample sample;
    private final ProcTypeInfo procType;
    private final boolean hasCnCalls;
    private final boolean hasProbes;
    private final boolean hasSnpCalls;
    private final boolean hasSnpProbes;
    private final boolean hasAneusomyCalls;

    /**
     * Requires a non-null sample, whose DNA data supplies the flags; ProcTypeInfo.create derives
     * the processing types.
     */
    public static SampleInfoPreload load(Sample sample) {                

        final DNASampleData dnaSampleData = sample.dnaData();

        return new SampleInfoPreload(
                sample,
                ProcTypeInfo.create(sample),
                dnaSampleData.hasCNCalls(),
                dnaSampleData.hasProbes(),
                dnaSampleData.hasSNPCalls(),
                dnaSampleData.hasSNPProbes(),
                dnaSampleData.hasAneusomyCalls());
    }

    /**
     * Stores the arguments without checks, so a null sample is possible, and update(preload) tests
     * for it.
     */
    public SampleInfoPreload(Sample sample, ProcTypeInfo procType, boolean hasCnCalls, boolean hasProbes, boolean hasSnpCalls, boolean hasSnpProbes, boolean hasAneusomyCalls) {
        this.sample = sample;
        this.procType = procType;
        this.hasCnCalls = hasCnCalls;
        this.hasProbes = hasProbes;
        this.hasSnpCalls = hasSnpCalls;
        this.hasSnpProbes = hasSnpProbes;
        this.hasAneusomyCalls = hasAneusomyCalls;
    }
    public Sample getSample() {
        return this.sample;
    }

    public ProcTypeInfo getProcType() {
        return this.procType;
    }

    public boolean hasCnCalls() {
        return this.hasCnCalls;
    }

    public boolean hasProbes() {
        return this.hasProbes;
    }

    public boolean hasSnpCalls() {
        return this.hasSnpCalls;
    }

    public boolean hasSnpProbes() {
        return this.hasSnpProbes;
    }

    public boolean hasAneusomyCalls() {
        return this.hasAneusomyCalls;
    }

    /**
     * Compares the five flags first, then the sample and the processing types with null-aware
     * equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SampleInfoPreload)) return false;
        SampleInfoPreload other = (SampleInfoPreload) o;
        if ((this.hasCnCalls() != other.hasCnCalls())) return false;
        if ((this.hasProbes() != other.hasProbes()))
            return false;
        if ((this.hasSnpCalls() != other.hasSnpCalls()))
            return false;
        if ((this.hasSnpProbes() != other.hasSnpProbes()))
            return false;
        if ((this.hasAneusomyCalls() != other.hasAneusomyCalls()))
            return false;
        Object this$sample  = this.getSample();
        Object other$sample = other.getSample();
        if (this$sample == null ? other$sample != null : !this$sample.equals(other$sample)) return false;
        Object this$procType  = this.getProcType();
        Object other$procType = other.getProcType();
        return !(this$procType == null ? other$procType != null : !this$procType.equals(other$procType));
    }

    @Override
    public int hashCode() {
        // Folds each field in by multiplying by 59 and adding a term: 79 for true, 97 for false,
        // 43 for null, otherwise the field's hash. With hasCnCalls false, the first step gives 1 *
        // 59 + 97 = 156, and int overflow wraps.
        int       PRIME  = 59;
        int       result = 1;
        result = (result * PRIME) + (this.hasCnCalls() ? 79 : 97);
        result = (result * PRIME) + (this.hasProbes() ? 79 : 97);
        result = (result * PRIME) + (this.hasSnpCalls() ? 79 : 97);
        result = (result * PRIME) + (this.hasSnpProbes() ? 79 : 97);
        result = (result * PRIME) + (this.hasAneusomyCalls() ? 79 : 97);
        Object sample   = this.getSample();
        result = (result * PRIME) + (sample == null ? 43 : sample.hashCode());
        Object procType = this.getProcType();
        result = (result * PRIME) + (procType == null ? 43 : procType.hashCode());
        return result;
    }

    /**
     * Lists every field, using the sample's and processing types' own toString.
     */
    @Override
    public String toString() {
        return "SampleInfoPreload(sample=" + this.getSample() + ", procType=" + this.getProcType() + ", hasCnCalls=" + this
                .hasCnCalls() + ", hasProbes=" + this.hasProbes() + ", hasSnpCalls=" + this.hasSnpCalls() + ", hasSnpProbes=" + this.hasSnpProbes() + ", hasAneusomyCalls=" + this.hasAneusomyCalls() + ")";
    }
}
