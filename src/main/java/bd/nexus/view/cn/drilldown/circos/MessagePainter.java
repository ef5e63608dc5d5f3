package bd.nexus.view.cn.drilldown.circos;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Collection;

/**
 * Paints one-or-more lines of text messages, centered as a block in the given area.
 */
class MessagePainter {
    private static final int MESSAGE_INTERLINE_SPACE = 3;

    void paintCenteredMessages(Graphics2D g2, int width, int height, Collection<String> allMessages) {
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics fontMetrics = g2.getFontMetrics();

        // get dimensions of block of one-or-more lines of centered text
        int maxMsgWidth = 0;
        for (String message: allMessages) {
            int msgWidth = fontMetrics.stringWidth(message);
            maxMsgWidth = Math.max(maxMsgWidth, msgWidth);
        }
        int msgRowHeight = fontMetrics.getHeight() + MESSAGE_INTERLINE_SPACE;
        // Each row includes the interline space, e.g. two messages at font height 15 give 2 × 18 =
        // 36.
        int msgHeight = allMessages.size() * msgRowHeight;

        // get starting coordinates for drawing 1st text line
        int msgX = (width - maxMsgWidth) / 2;
        int msgY = (height - msgHeight) / 2 + fontMetrics.getAscent();  // ascent needed for text drawString() origin

        g2.setColor(Color.BLACK);
        for (String message: allMessages) {
            g2.drawString(message, msgX, msgY);
            msgY += msgRowHeight;
        }
    }
}
