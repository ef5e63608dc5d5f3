/*
 * Stand-in for the server's usage API: the licence's processing allowance per sample class and the
 * record of processed and deleted samples (usage.json in the stand-in's data folder). The
 * stand-in's licence has expired and grants no processing allowance.
 */
package bd.dbentities.core;

import bd.dataaccess.standin.StandInServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

public class UsageAPI {

    private static final String RECORDS = "usage.json";

    /** Days until the server's licence expires: it has expired. */
    public int licenseDaysLeft() {
        return 0;
    }

    /** How many samples of that class the licence allows to be processed: none. */
    public int getMaxOfKind(String sampleClass) {
        return 0;
    }

    /** The samples of that class that have been processed and not deleted since. */
    public int currentlyProcessedSampleCount(String sampleClass) {
        Map<String, String> lastOperation = new HashMap<>();
        for (Record record : records()) {
            if (record.sampleClass.equals(sampleClass)) {
                lastOperation.put(record.sample, record.operation);
            }
        }
        return (int) lastOperation.values().stream().filter(op -> !op.equals(UsageAPI$.MODULE$.DELETED())).count();
    }

    /** The usage class of a sample type's class: one of allClasses, ignoring case; anything else is ARRAY_ONLY. */
    public String correctedSampleClass(String sampleClass) {
        for (String c : UsageAPI$.MODULE$.allClasses()) {
            if (c.equalsIgnoreCase(sampleClass)) {
                return c;
            }
        }
        return UsageAPI$.MODULE$.ARRAY_ONLY();
    }

    public void recordSampleDelete(String sample, String sampleClass, String operation, String user) {
        synchronized (UsageAPI.class) {
            List<Record> records = records();
            records.add(new Record(sample, System.currentTimeMillis(), 0, user, sampleClass, operation));
            StandInServer.write(RECORDS, records);
        }
    }

    /** One row per record: sample, start (Date), duration, user, sample class, operation. */
    public Object[][] allRecordsAsArray() {
        List<Record> records = records();
        Object[][] rows = new Object[records.size()][];
        for (int i = 0; i < rows.length; i++) {
            Record r = records.get(i);
            rows[i] = new Object[]{r.sample, new Date(r.started), duration(r.durationMs), r.user, r.sampleClass, r.operation};
        }
        return rows;
    }

    private static String duration(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static List<Record> records() {
        List<Record> records = StandInServer.read(RECORDS, new TypeToken<List<Record>>() { }.getType());
        return records != null ? records : new ArrayList<>();
    }

    private static final class Record {
        private final String sample;
        private final long started;
        private final long durationMs;
        private final String user;
        private final String sampleClass;
        private final String operation;

        Record(String sample, long started, long durationMs, String user, String sampleClass, String operation) {
            this.sample = sample;
            this.started = started;
            this.durationMs = durationMs;
            this.user = user;
            this.sampleClass = sampleClass;
            this.operation = operation;
        }
    }
}
