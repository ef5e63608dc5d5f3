/*
 * A string-valued table column whose data comes from a DtScriptProcessor. It shows a compilation
 * progress icon in its header and asks the processor for fresh data when the table's rows change.
 * The constructor binds the processor to the column's sample call model and installs a header
 * renderer that adds the icon only while it is running. setTable must come before tableChanged has
 * any effect, and before the icon can repaint the header.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

abstract class AbstractRuleDataColumn
    extends DataColumn<String>
{
    private SampleCallModel sampleCallModel;

    // Icon to indicate that the column is compiling, running or done with
    // either.
    private final CompilationIcon icon = new CompilationIcon()
    {
        @Override
        protected void repaint()
        {
            // The whole header is repainted so the renderer re-reads the icon's running state;
            // this goes through the table given to setTable.
            table.getTableHeader().repaint();
        }
    };

    final DtScriptProcessor proc;

    public Icon getIcon()
    {
        return icon;
    }

    /** Creates a new instance of AbstractRuleDataColumn. */
    public AbstractRuleDataColumn(SampleCallModel sampleCallModel, TableColumn column,
        DtScriptProcessor proc, String name)
    {
        super(column, String.class, name);

        this.sampleCallModel = sampleCallModel;
        this.proc = proc;

        // The processor gets the same sample call model this column keeps.
        proc.setSampleCallModel(sampleCallModel);

        column.setHeaderRenderer(new TableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
            {
                TableCellRenderer r = table.getTableHeader().getDefaultRenderer();
                JLabel label = (JLabel) r.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
                // The label comes from the header's default renderer, and the icon is only added
                // while compilation is in progress.
                if (icon.isRunning())
                {
                    label.setIcon(icon);
                }

                return label;
            }
        });
    }

    JTable table;

    public void setTable(JTable table)
    {
        this.table = table;
    }

    public void onCompilationStarted()
    {
        icon.startProgress();
    }

    /** Called once compilation has completed. */
    public void onCompilationDone()
    {
        icon.stop();
    }

    @Override
    public void tableChanged(TableModelEvent e)
    {
        boolean found = false;
        if (table != null)
        {
            // The column is matched by identity, so events are ignored if the table was never set
            // or the column is not in its column model.
            for (int i = 0; i < table.getColumnCount(); i++)
            {
                if (table.getColumnModel().getColumn(i) == column)
                {
                    found = true;
                    break;
                }
            }
        }

        if (found)
        {

            // A null event counts as a change. INSERT, UPDATE and DELETE are the only
            // TableModelEvent types, so any event reaching this point leads to a data request.
            boolean doit = e == null;
            if (!doit)
            {
                switch (e.getType())
                {
                    case TableModelEvent.INSERT:
                    case TableModelEvent.UPDATE:
                    case TableModelEvent.DELETE:
                        doit = true;
                        break;
                }
            }

            if (doit)
            {
                proc.requestData(true);
            }
        }
    }
}
