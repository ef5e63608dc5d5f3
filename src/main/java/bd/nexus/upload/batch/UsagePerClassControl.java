/*
 * Counts, for one batch, how many samples of each licence class have been taken on top of the
 * count the licence already records. It refuses once the two together reach the maximum.
 * usageClass turns a sample type into a class key, needsAllowance says whether a sample must
 * reserve at all, reserve takes one, and refusal words the message for a refused class. Reserved
 * counts only ever grow, and reserve is synchronized, so two rows cannot both take the last place.
 */
package bd.nexus.upload.batch;

import bd.dbentities.core.UsageAPI$;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.upload.LoadingUsageWarnings.SampleClassUsage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The licence's processing allowance per sample class, taken down by each sample that is sent
 * for its first processing. A maximum of Integer.MAX_VALUE is unlimited; a class the licence does
 * not list has no allowance.
 */
public class UsagePerClassControl {

    /**
     * Keyed by the class exactly as the licence spells it. A later entry for the same class
     * replaces an earlier one.
     */
    private final Map<String, SampleClassUsage> usages = new HashMap<>();
    /**
     * Samples taken through this object, per class; they are added to the licence's current count.
     */
    private final Map<String, Integer> reserved = new HashMap<>();

    public UsagePerClassControl(List<SampleClassUsage> usages) {
        for (SampleClassUsage usage : usages) {
            this.usages.put(usage.getSampleClass(), usage);
        }
    }

    /** The licence class of the sample type: its sample class, ignoring case; any other counts as the array class. */
    public static String usageClass(SampleTypeModel st) {
        // Returns the spelling from allClasses, not the sample type's own, so the result can be
        // passed to reserve as a key.
        for (String sampleClass : UsageAPI$.MODULE$.allClasses()) {
            if (sampleClass.equalsIgnoreCase(st.getSampleClass())) {
                return sampleClass;
            }
        }
        return UsageAPI$.MODULE$.ARRAY_ONLY();
    }

    /** Only a first processing counts against the allowance; reprocessing a sample does not. */
    public static boolean needsAllowance(Sample sample) {
        // The attribute defaults to empty text, so a sample that lacks it needs an allowance.
        return !DNASampleData.YES().equals(sample.dnaData().getAttributeVal(DNASampleData.ONCE_PROCESSED(), ""));
    }

    /** Takes one sample from the class's allowance; false, taking nothing, when none is left. */
    public synchronized boolean reserve(String sampleClass) {
        SampleClassUsage usage = usages.get(sampleClass);
        if (usage == null) {
            return false;
        }
        int taken = reserved.getOrDefault(sampleClass, 0);
        // Example: with max 10 and current 8, one take leaves taken at 1, a second makes it 2, and
        // a third is refused because 8 + 2 >= 10.
        if (usage.getMaxCount() != Integer.MAX_VALUE && usage.getCurrentCount() + taken >= usage.getMaxCount()) {
            return false;
        }
        reserved.put(sampleClass, taken + 1);
        return true;
    }

    public String refusal(String sampleClass) {
        SampleClassUsage usage = usages.get(sampleClass);
        // A class the licence does not list is reported as 0 allowed and 0 processed.
        int max = usage == null ? 0 : usage.getMaxCount(), current = usage == null ? 0 : usage.getCurrentCount();
        return "Your license allows " + max + " processed " + sampleClass + " samples and " + current
                + " have been processed: no more can be processed.";
    }
}
