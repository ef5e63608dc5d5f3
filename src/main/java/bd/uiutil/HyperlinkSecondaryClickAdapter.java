/*
 * Turns a popup-trigger mouse event on an HTML editor pane into a callback carrying the link under
 * the pointer. Both press and release lead to secondaryClick. It maps the point to a document
 * offset, takes the character element there, reads its anchor's href and parses that as a URI.
 * Only then does it call the one Listener given at construction, so listeners never see a click
 * off a link.
 */
package bd.uiutil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Mouse listener for an HTML JEditorPane that reports popup-trigger clicks (usually the right
 * button) made on a hyperlink, which the pane's HyperlinkListener never sees. Clicks off links,
 * and links whose href is not a valid URI, are ignored.
 */
public class HyperlinkSecondaryClickAdapter extends MouseAdapter {

    /**
     * Receives the raw event (for placing a popup), the character element of the link, the parsed
     * URI and the href text exactly as written in the document.
     */
    public interface Listener {
        void hyperlinkSecondaryClick(MouseEvent mouseEvent, Element element, URI uri, String href);
    }

    private final Listener listener;

    public HyperlinkSecondaryClickAdapter(Listener listener) {
        this.listener = listener;
    }

    // The popup trigger comes with the press on some platforms and with the release on others.
    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            secondaryClick(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            secondaryClick(e);
        }
    }

    private void secondaryClick(MouseEvent e) {
        // The adapter may only be added to a JEditorPane; any other component fails this cast.
        JEditorPane pane = (JEditorPane) e.getComponent();
        if (!(pane.getDocument() instanceof HTMLDocument)) {
            return;
        }
        // The bias tells on which side of the offset the point lies, and the step below uses it to
        // stay on the character under the pointer.
        Position.Bias[] bias = new Position.Bias[1];
        int pos = pane.getUI().viewToModel2D(pane, e.getPoint(), bias);
        // A click on the right half of a link's last character is reported as the next position.
        if (bias[0] == Position.Bias.Backward && pos > 0) {
            pos--;
        }
        // A negative offset means the point maps to no text position, so there is nothing to look
        // up.
        if (pos < 0) {
            return;
        }
        Element element = ((HTMLDocument) pane.getDocument()).getCharacterElement(pos);
        // In an HTMLDocument, text inside an anchor carries the A tag as an attribute key, mapped
        // to the anchor's own attribute set; plain text has no such entry.
        Object anchor = element.getAttributes().getAttribute(HTML.Tag.A);
        if (!(anchor instanceof AttributeSet)) {
            return;
        }
        // An anchor without an href, such as a named target alone, gets no callback.
        String href = (String) ((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF);
        if (href == null) {
            return;
        }
        URI uri;
        try {
            uri = new URI(href);
        } catch (URISyntaxException ignored) {
            return;
        }
        listener.hyperlinkSecondaryClick(e, element, uri, href);
    }
}
