/*
 * Parses XML streams into DOM documents through one factory set up at construction. The
 * constructor turns off loading of external DTDs. parseDom builds a new DocumentBuilder on each
 * call and closes the stream. It turns any parser or I/O failure into a CompletionException whose
 * message starts with "Could not read XML".
 */
package legacy.bd.util;

import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

public class XmlParser {

    private final DocumentBuilderFactory factory;

    public XmlParser(boolean namespaceAware) {
        factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        // A DOCTYPE naming an external DTD must not send the parser to the network.
        try {
            // This is an Apache parser feature name; a factory that does not support it throws
            // ParserConfigurationException, which is rethrown unchecked so construction fails.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            throw new CompletionException(e);
        }
    }

    /**
     * Reads the whole stream, closes it and returns the document. A null resolver leaves entity
     * resolution to the parser.
     */
    public Document parseDom(InputStream in, EntityResolver resolver) {
        // Try-with-resources closes the caller's stream on success and on failure alike.
        try (InputStream stream = in) {
            // The builder takes its settings from the shared factory, and the resolver is set on
            // it for this parse only.
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(resolver);
            return builder.parse(stream);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new CompletionException(e, "Could not read XML: " + e.getMessage());
        }
    }
}
