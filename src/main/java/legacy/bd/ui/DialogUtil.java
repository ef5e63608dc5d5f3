/*
 * Builds and places Swing dialogs. Both message methods wrap their text in a panel from
 * messagePanel: a label over a read-only scrolling area. The sizing and placement helpers all
 * measure against screenBounds, the usable area the graphics environment reports.
 */
package legacy.bd.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DialogUtil {

    private static final int MAX_DETAIL_ROWS = 15;
    private static final int DETAIL_COLUMNS = 50;

    /** Shows a short message above a scrollable text of details. */
    public static void displayMessageDialog(Window parent, String message, String details, String title) {
        JOptionPane.showMessageDialog(parent, messagePanel(message, details), title,
                JOptionPane.INFORMATION_MESSAGE);
    }

    /** Shows a warning with its details and returns true only if the user chooses OK. */
    public static boolean displayWarningDialog(Window parent, String message, String details, String title) {
        // Closing the box with its close button returns CLOSED_OPTION, which also yields false.
        return JOptionPane.showConfirmDialog(parent, messagePanel(message, details), title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
    }

    /** Fractions of the usable screen width and height. */
    public static Dimension getProportionalScreenDimension(double widthFraction, double heightFraction) {
        Rectangle screen = screenBounds();
        // The casts truncate, so a width fraction of 0.5 on a 1366-pixel screen gives 683.
        return new Dimension((int) (screen.width * widthFraction), (int) (screen.height * heightFraction));
    }

    /**
     * Both sides are fractions of the usable screen height, so a wide or multi-monitor screen does
     * not stretch the width.
     */
    public static Dimension getHeightRelativeScreenSize(double widthFraction, double heightFraction) {
        int screenHeight = screenBounds().height;
        return new Dimension((int) (screenHeight * widthFraction), (int) (screenHeight * heightFraction));
    }

    /**
     * The location that centres the window over the parent, or over the screen without a visible
     * parent, kept within the screen.
     */
    public static Point getCenteredLocation(Window parent, Window window) {
        Rectangle screen = screenBounds();
        // A parent that is null or not on screen gives no useful bounds, so the window centres on
        // the screen instead.
        Rectangle over = parent != null && parent.isShowing() ? parent.getBounds() : screen;
        int x = over.x + (over.width - window.getWidth()) / 2;
        int y = over.y + (over.height - window.getHeight()) / 2;
        // min keeps the far edge inside the screen, then max keeps the near edge, so a window
        // larger than the screen is pinned to the left or top. For a 1920-wide screen, a parent at
        // x 1800 that is 400 wide, and a 600-wide window: 1800 + (400 - 600) / 2 = 1700, clamped
        // to 1920 - 600 = 1320.
        x = Math.max(screen.x, Math.min(x, screen.x + screen.width - window.getWidth()));
        y = Math.max(screen.y, Math.min(y, screen.y + screen.height - window.getHeight()));
        return new Point(x, y);
    }

    public static void center(Window parent, Window window) {
        window.setLocation(getCenteredLocation(parent, window));
    }

    private static JPanel messagePanel(String message, String details) {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        // An empty message adds no label, leaving only the details.
        if (!message.isEmpty()) {
            panel.add(new JLabel(message), BorderLayout.NORTH);
        }
        // Rows follow the line count up to MAX_DETAIL_ROWS. The limit -1 keeps trailing empty
        // strings, so "a\nb\n" counts three rows, and empty details still give one.
        int rows = Math.min(MAX_DETAIL_ROWS, details.split("\n", -1).length);
        JTextArea text = new JTextArea(details, rows, DETAIL_COLUMNS);
        text.setEditable(false);
        // Putting the caret at the start keeps the scroll pane showing the first lines of long
        // details.
        text.setCaretPosition(0);
        panel.add(new JScrollPane(text), BorderLayout.CENTER);
        return panel;
    }

    private static Rectangle screenBounds() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }
}
