/*
 * A Swing Timer advances a frame counter every 100 ms and asks the subclass to repaint. paintIcon
 * then draws eight spokes around the icon's centre, shading each by how far it trails the current
 * frame. startProgress starts the animation from frame 0 only when it is stopped. stop halts the
 * timer and repaints once so that the spinner disappears. The timer's callbacks run on the event
 * dispatch thread.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.Timer;

/**
 * A small spinner shown in a column header while the column's values are being computed. It
 * paints nothing while stopped. Subclasses repaint whatever component shows the icon.
 */
public abstract class CompilationIcon implements Icon {
    private static final int SIZE = 12;
    private static final int SPOKES = 8;
    private static final int FRAME_MILLIS = 100;

    private final Timer timer;
    private int frame = 0;

    protected CompilationIcon() {
        timer = new Timer(FRAME_MILLIS, e -> {
            // The frame cycles 0 to 7, one step per spoke.
            frame = (frame + 1) % SPOKES;
            repaint();
        });
    }

    protected abstract void repaint();

    public void startProgress() {
        // A call while already running does not reset the frame, so repeated starts do not make
        // the spinner jump.
        if (!timer.isRunning()) {
            frame = 0;
            timer.start();
        }
    }

    public void stop() {
        timer.stop();
        // The extra repaint clears the last drawn frame, since paintIcon draws nothing once the
        // timer is stopped.
        repaint();
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (!isRunning()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            double cx = x + SIZE / 2.0;
            double cy = y + SIZE / 2.0;
            // For a 12-pixel icon, the spokes run from 2.4 to 5.4 pixels out from the centre.
            double inner = SIZE * 0.2;
            double outer = SIZE * 0.45;
            for (int i = 0; i < SPOKES; i++) {
                // The spoke at the current frame is darkest; the others fade behind it.
                int age = (frame - i + SPOKES) % SPOKES;
                // Age 0 gives grey 60; age 7 gives 60 + 1050 / 8 = 191 with integer division.
                int grey = 60 + age * 150 / SPOKES;
                g2.setColor(new Color(grey, grey, grey));
                // Spoke i sits at i × 45 degrees, turning clockwise from the right on screen
                // because y grows downward.
                double angle = 2 * Math.PI * i / SPOKES;
                double cos = Math.cos(angle);
                double sin = Math.sin(angle);
                g2.drawLine((int) Math.round(cx + inner * cos), (int) Math.round(cy + inner * sin),
                        (int) Math.round(cx + outer * cos), (int) Math.round(cy + outer * sin));
            }
        } finally {
            g2.dispose();
        }
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
