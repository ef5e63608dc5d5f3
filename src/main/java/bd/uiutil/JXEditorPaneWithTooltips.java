package bd.uiutil;

import java.awt.event.MouseEvent;

import javax.swing.ToolTipManager;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.jdesktop.swingx.JXEditorPane;

/**
 * Shows as tooltip the id attribute of the HTML element under the mouse, or of the nearest
 * enclosing element that has one, e.g. {@code <td id='3 copies'>} or {@code <img id='Locked'>}.
 */
public class JXEditorPaneWithTooltips extends JXEditorPane {

    public JXEditorPaneWithTooltips() {
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        if (!(getDocument() instanceof HTMLDocument)) {
            return null;
        }
        Position.Bias[] bias = new Position.Bias[1];
        int pos = getUI().viewToModel2D(this, event.getPoint(), bias);
        if (bias[0] == Position.Bias.Backward && pos > 0) {
            pos--;
        }
        if (pos < 0) {
            return null;
        }
        for (Element element = ((HTMLDocument) getDocument()).getCharacterElement(pos); element != null; element = element.getParentElement()) {
            Object id = element.getAttributes().getAttribute(HTML.Attribute.ID);
            if (id != null) {
                return id.toString();
            }
        }
        return null;
    }
}
