/*
 * Holds one row per sample for a JTable, built once from a sample list by the nested Data class,
 * and also keeps counts of the samples that have each kind of call. Data reads the samples when it
 * is built, and the model then only reads from it.
 */
package bd.nexus.view.profileview;

import bd.domainentities.core.Sample;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The samples an aggregate search found, one row each: name, sample type and whether it has
 * copy-number and allelic calls, the two kinds an aggregate profile is made of.
 */
@SuppressWarnings("serial")
class AggregateCreatorQueryResultTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {"Sample", "Sample Type", "CN Calls", "SNP Calls"};

    /** The rows, read from the samples off the event thread. */
    static class Data {
        /**
         * Each row's array follows the order of COLUMNS, and getValueAt indexes into it by column.
         */
        private final List<Object[]> rows = new ArrayList<>();
        private int cnCount;
        private int snpCount;

        Data(List<Sample> samples) {
            for (Sample sample : samples) {
                boolean cn = sample.dnaData().hasCNCalls();
                boolean snp = sample.dnaData().hasSNPCalls();
                // Columns 2 and 3 hold Boolean objects, which matches the column class reported
                // below.
                rows.add(new Object[]{sample.getDisplayName(), sample.sampleType(), cn, snp});
                // Counts build up together with the rows. For example, three samples of which two
                // have CN calls give cnCount 2.
                cnCount += cn ? 1 : 0;
                snpCount += snp ? 1 : 0;
            }
        }
    }

    private final Data data;

    AggregateCreatorQueryResultTableModel() {
        // The empty model shows no rows, and its label reads "0 samples: 0 with CN calls, 0 with
        // SNP calls".
        this(new Data(List.of()));
    }

    AggregateCreatorQueryResultTableModel(Data data) {
        this.data = data;
    }

    String getSampleCountLabel() {
        // For example: "12 samples: 10 with CN calls, 7 with SNP calls". A sample with both kinds
        // of call is counted in both.
        return data.rows.size() + " samples: " + data.cnCount + " with CN calls, " + data.snpCount + " with SNP calls";
    }

    @Override
    public int getRowCount() {
        return data.rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Reporting Boolean for the two call columns lets JTable draw them with its default
        // check-box renderer.
        return column >= 2 ? Boolean.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return data.rows.get(row)[column];
    }
}
