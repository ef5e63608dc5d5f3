/*
 * Exports a JTable's current view as tab separated text, one header line and then one line per
 * visible row. Each cell's text is taken from the component its renderer prepares, which matches
 * what is shown on screen.
 */
package bd.uiutil;

import java.awt.Component;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Writes a table as tab separated text the way it is shown: visible columns in their on-screen
 * order under their header text, rows in their sorted and filtered order, and each cell as its
 * renderer displays it (a formatted date, not the Date value). Must run on the event thread.
 */
public class WYSIWYGTableExporter {

    private final JTable table;

    public WYSIWYGTableExporter(JTable table) {
        this.table = table;
    }

    public void writeTableAsYouSee(Writer writer) throws IOException {
        // Counts view columns: hidden columns are left out, and the order is that of the column
        // model.
        int columnCount = table.getColumnCount();
        for (int column = 0; column < columnCount; column++) {
            Object header = table.getColumnModel().getColumn(column).getHeaderValue();
            writeCell(writer, column, header == null ? "" : header.toString());
        }
        writer.write("\n");
        // getRowCount counts the rows the sorter lets through, in view order.
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int column = 0; column < columnCount; column++) {
                writeCell(writer, column, cellText(row, column));
            }
            writer.write("\n");
        }
        writer.flush();
    }

    private String cellText(int row, int column) {
        // Row and column are view indexes here, as in getValueAt, which maps them to the model.
        Component rendered = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
        if (rendered instanceof JLabel) {
            String text = ((JLabel) rendered).getText();
            return text == null ? "" : text;
        }
        // Renderers that are not labels, such as a check box, fall back to the value itself: a
        // Boolean true is written as true.
        Object value = table.getValueAt(row, column);
        return value == null ? "" : value.toString();
    }

    private static void writeCell(Writer writer, int column, String text) throws IOException {
        // A tab goes before every cell but the first, so lines never end in a tab.
        if (column > 0) {
            writer.write("\t");
        }
        // Tabs and line breaks inside a cell would shift the columns and rows.
        writer.write(text.replaceAll("[\t\r\n]", " "));
    }
}
