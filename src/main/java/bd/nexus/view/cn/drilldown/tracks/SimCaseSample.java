/*
 * Holds the descriptive data of one sample in similar-case results: its name, factor map,
 * processed date, sample type and gender. equals and hashCode cover all five fields, compared
 * null-safely, which gives instances value semantics for use as map keys or in sets. SimCaseEvent
 * builds its own equality and hash on top of these.
 */
package bd.nexus.view.cn.drilldown.tracks;

import java.util.Date;
import java.util.Map;

public final class SimCaseSample {
    private final String sampleName;
    /**
     * Kept by reference; two samples whose factor maps hold the same entries are equal whatever
     * Map implementations they use, because Map.equals compares entries.
     */
    private final Map<String, String> factors;
    /**
     * Date is mutable and stored as given, so changing it after construction changes this sample's
     * equality and hash.
     */
    private final Date processedDate;
    private final String sampleType;
    private final String gender;

    public SimCaseSample(String sampleName, Map<String, String> factors, Date processedDate, String sampleType, String gender) {
        this.sampleName = sampleName;
        this.factors = factors;
        this.processedDate = processedDate;
        this.sampleType = sampleType;
        this.gender = gender;
    }

    public String getSampleName() {
        return this.sampleName;
    }

    public Map<String, String> getFactors() {
        return this.factors;
    }

    public Date getProcessedDate() {
        return this.processedDate;
    }

    public String getSampleType() {
        return this.sampleType;
    }

    public String getGender() {
        return this.gender;
    }

    /**
     * Fields are checked in declaration order and the first mismatch returns false; a field
     * matches when both sides are null or equals holds.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SimCaseSample)) return false;
        final SimCaseSample other = (SimCaseSample) o;
        final Object this$sampleName = this.getSampleName();
        final Object other$sampleName = other.getSampleName();
        if (this$sampleName == null ? other$sampleName != null : !this$sampleName.equals(other$sampleName))
            return false;
        final Object this$factors = this.getFactors();
        final Object other$factors = other.getFactors();
        if (this$factors == null ? other$factors != null : !this$factors.equals(other$factors)) return false;
        final Object this$processedDate = this.getProcessedDate();
        final Object other$processedDate = other.getProcessedDate();
        if (this$processedDate == null ? other$processedDate != null : !this$processedDate.equals(other$processedDate))
            return false;
        final Object this$sampleType = this.getSampleType();
        final Object other$sampleType = other.getSampleType();
        if (this$sampleType == null ? other$sampleType != null : !this$sampleType.equals(other$sampleType))
            return false;
        final Object this$gender = this.getGender();
        final Object other$gender = other.getGender();
        if (this$gender == null ? other$gender != null : !this$gender.equals(other$gender)) return false;
        return true;
    }

    /**
     * Uses the same five fields as equals, so equal samples hash alike: each step multiplies by 59
     * and adds the field's hash, or 43 when it is null. For a sample with all fields null, the
     * first two steps give 102 and 6061.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $sampleName = this.getSampleName();
        result = result * PRIME + ($sampleName == null ? 43 : $sampleName.hashCode());
        final Object $factors = this.getFactors();
        result = result * PRIME + ($factors == null ? 43 : $factors.hashCode());
        final Object $processedDate = this.getProcessedDate();
        result = result * PRIME + ($processedDate == null ? 43 : $processedDate.hashCode());
        final Object $sampleType = this.getSampleType();
        result = result * PRIME + ($sampleType == null ? 43 : $sampleType.hashCode());
        final Object $gender = this.getGender();
        result = result * PRIME + ($gender == null ? 43 : $gender.hashCode());
        return result;
    }

    public String toString() {
        // Concatenates each field's own string form; null fields appear as the word null.
        return "SimCaseSample(sampleName=" + this.getSampleName() + ", factors=" + this.getFactors() + ", processedDate=" + this.getProcessedDate() + ", sampleType=" + this.getSampleType() + ", gender=" + this.getGender() + ")";
    }
}
