/*
 * Fills a table column with the plain text of each event's first variant-interpretation note,
 * converting the note's HTML off the Swing thread. When the table model reports changed rows,
 * tableChanged clamps the range and calls convertTextIfPresent per row, which hands the HTML to a
 * new JavaFX WebEngine on the FX application thread. When the load succeeds, WebEngineListener
 * gathers the body's text nodes and passes the string back on the Swing event thread, where it is
 * cached per EventDetails and the table repaints. getValueAt only reads that cache, so a cell
 * shows null until its conversion finishes.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.SampleCallTable;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VariantInterpretationColumn extends DataColumn<String> implements TableModelListener {
    private final CallDataController callDataController;
    /**
     * Conversion results keyed by EventDetails; lookups rely on that type's key equality, and an
     * entry stays until overwritten with new text or with "".
     */
    private final Map<EventDetails, String> detailsCache;
    private final SampleCallTable table;

    public VariantInterpretationColumn(String name, TableColumn col, CallDataController dataController, SampleCallTable callTable) {
        super(col, String.class, name);
        this.callDataController = dataController;
        table = callTable;
        col.setIdentifier(name);
        col.setHeaderValue(name);
        detailsCache = new HashMap<>();
    }

    @Override
    public String getValueAt(int row) {
        EventDetails det = callDataController.getDetail(row);
        return detailsCache.get(det);
    }
    
    @Override
    public String getValueAt(SvEventDetails svDetails) {
        return detailsCache.get(svDetails);
    }

    @Override
    public void tableChanged(TableModelEvent event) {
        // TableModelEvent can report the header row as -1 and "all rows" as Integer.MAX_VALUE;
        // with 10 events, first -1 and last MAX_VALUE clamp to rows 0..9, and with no events
        // rowMax is -1 so the loop never runs.
        int rowMin = Math.max(0, event.getFirstRow());
        int rowMax = Math.min(callDataController.getCount() - 1, event.getLastRow());
        for(int i = rowMin; i <= rowMax; i++) {
            convertTextIfPresent(i);
        }
    }
    
    /**
     * A non-empty note starts an asynchronous conversion; an empty note only matters when text was
     * cached before, and then "" is stored so the old text disappears on repaint.
     */
    private void convertTextIfPresent(int index) {
        EventDetails det = callDataController.getEventDetail(index);
        Notes varInterp = det.getVariantInterpretation();
        
        if (!varInterp.isEmpty()) {
            // To support multiple notes we would need use a text format that supports more than a single string. All 
            // implementers of the Notes interface should have a first element.
            String html = ((NoteElement) det.getVariantInterpretation().first()).note;
            // The callback captures det rather than the row index, so the text lands on the right
            // event even if rows shift before the conversion finishes.
            loadContent(html, plainText -> {
                detailsCache.put(det, plainText);
                table.repaint();
            });
        } else if(detailsCache.get(det) != null) {
            detailsCache.put(det, "");
            table.repaint();
        }
    }
    
    /**
     * WebEngine must be created and driven on the FX application thread, hence runLater; each call
     * gets its own engine, which the listener keeps so it can read the finished document.
     */
    private void loadContent(String html, Consumer<String> callback) {
        Platform.runLater(() -> {
            final WebEngine webEngine = new WebEngine();
            // The listener is attached before loadContent so the transition to SUCCEEDED cannot be
            // missed.
            webEngine.getLoadWorker().stateProperty().addListener(new WebEngineListener(callback, webEngine));
            webEngine.loadContent(html);
        });
    }

    /**
     * Reacts only to SUCCEEDED; a failed or cancelled load never calls back, so the cache keeps
     * whatever it held before.
     */
    static class WebEngineListener implements ChangeListener<Worker.State> {
        private final Consumer<String> updateCacheCallback;
        private final WebEngine webEngine;

        @Override
        public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
            if (newState == Worker.State.SUCCEEDED) {
                // The DOM is read here on the FX thread that owns it; only the finished string
                // crosses to the Swing thread for the cache write and repaint.
                String plainText = getPlainText(webEngine);
                SwingUtilities.invokeLater(() -> {
                    updateCacheCallback.accept(plainText);
                });
            }
        }
        
        /**
         * Each text node under every body element is appended followed by a space, then the ends
         * are trimmed; "<p>Likely</p><p>benign</p>" gives "Likely " + "benign " and then "Likely
         * benign".
         */
        private static String getPlainText(WebEngine webEngine) {
            StringBuilder sb = new StringBuilder();
            Document doc = webEngine.getDocument();
            NodeList nodeList = doc.getElementsByTagName("body");
            for(int i = 0; i < nodeList.getLength(); i++) {
                final Node n = nodeList.item(i);
                extractTextFromNode(n, sb);
            }
            // Whitespace inside the string is not collapsed, so whitespace-only text nodes between
            // tags add extra spaces.
            return sb.toString().trim();
        }

        /**
         * Depth-first walk that appends text nodes in document order and recurses into every other
         * node; nodes without children, such as comments, add nothing.
         */
        private static void extractTextFromNode(Node node, StringBuilder sb) {
            if("#text".equals(node.getNodeName())) {
                sb.append(node.getNodeValue()).append(" ");
            } else {
                NodeList childNodes = node.getChildNodes();
                for(int i = 0; i < childNodes.getLength(); i++) {
                    Node child = childNodes.item(i);
                    extractTextFromNode(child, sb);
                }
            }
        }
        
        public WebEngineListener(Consumer<String> updateCacheCallback, WebEngine webEngine) {
            this.updateCacheCallback = updateCacheCallback;
            this.webEngine = webEngine;
        }
    }
}
