package bd.nexus.admin;

import bd.dataaccess.standin.StandInServer;
import bd.domainentities.core.NexusUser;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuleDefinitionPanelTest {

    @TempDir
    Path dataDir;

    @BeforeEach
    void logIn() {
        // Set before logging in, so that whatever the login reads comes from this test's temporary
        // directory.
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        NexusUser.login("admin", "admin123".toCharArray());
    }

    @AfterEach
    void logOut() {
        NexusUser.logout();
    }

    @Test
    void aTreeThatClassifiedSamplesIsLocked() throws Exception {
        AtomicReference<RuleDefinitionPanel> panel = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            panel.set(new RuleDefinitionPanel(SampleTypeModel.getLoadedSampleType("Constitutional Array")));
            panel.get().go("Postnatal CNV");
        });
        // Polls up to 100 times at 50 ms, about 5 seconds in all. Each round queues an empty task
        // with invokeAndWait, so events posted so far on the event thread have run before the
        // label is read again.
        for (int i = 0; i < 100 && label(panel.get()).isEmpty(); i++) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> { });
        }
        SwingUtilities.invokeAndWait(() -> {
            RuleDefinitionPanel p = panel.get();
            assertEquals("(3 processed samples)", label(p));
            assertFalse(find(p, AbstractButton.class, "Apply").isEnabled());
            // With null text, the first text component in depth-first order is taken as the rule
            // editor.
            JTextComponent editor = find(p, JTextComponent.class, null);
            assertTrue(editor.getText().contains("CLASSIFY(\"Pathogenic\")"));
            assertFalse(editor.isEditable());
        });
    }

    /**
     * An empty result is what the polling loop treats as "not loaded yet".
     */
    private static String label(Container root) {
        for (JLabel label : all(root, JLabel.class)) {
            if (label.getText() != null && label.getText().endsWith("processed samples)")) {
                return label.getText();
            }
        }
        return "";
    }

    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (T c : all(root, type)) {
            // With null text any component of the type matches; otherwise only buttons whose text
            // is equal match, so a non-button type given a text never matches.
            if (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))) {
                return c;
            }
        }
        // An AssertionError makes a missing component fail the test rather than return null.
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /**
     * Pre-order depth-first: a matching container is added before its children, in getComponents
     * order.
     */
    private static <T extends Component> java.util.List<T> all(Container root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }
}
