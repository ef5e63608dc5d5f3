/*
 * Renders list cells for any element type by placing that element's plot, over a shared background
 * element, in one reused viewer panel, and painting the element's name in a left column.
 * Subclasses provide the plot through getViewElement and the label through getName. Each render
 * overwrites currentElement and the scene. Tooltips and painting therefore rely on the list
 * rendering a cell just before it asks for that cell's tooltip or paints it. Presses in the name
 * column are kept from the plot, and pointer positions are turned into chromosome:base text for
 * tooltips.
 */
package legacy.bd.nexus.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;

/**
 * Draws each list element as a plot of its calls over the genome, behind which the shared
 * background element is drawn, with the element's name in the leftInset pixels on the left. All
 * cells share one viewer panel, so one view sets the genome range every cell shows; x is the
 * genome position, or the position on chromosome when that is set.
 */
public abstract class InsertionDeletionListCellRenderer<T> extends JPanel implements ListCellRenderer<T> {

    /**
     * Pixels between the name and the edges of the left column.
     */
    private static final int NAME_PADDING = 4;
    private static final String ELLIPSIS = "...";

    protected final OrganismInfo organism;
    protected final int leftInset;
    protected final ViewerPanel viewerPanel;
    /**
     * Uses US symbols so grouping is always a comma, whatever the default locale: 1234 formats as
     * "1,234".
     */
    protected final DecimalFormat df = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
    /** The chromosome shown, or -1 for the whole genome. */
    protected int chromosome = -1;
    /**
     * The value most recently passed to getListCellRendererComponent; it stays null until the
     * first render.
     */
    protected T currentElement;
    /**
     * The same background element is placed behind every cell's plot.
     */
    private final ViewElement backgroundViewElement;
    private Color nameBackground = Color.WHITE;
    private Color nameForeground = Color.BLACK;

    /**
     * With invertY larger y values are drawn higher up.
     */
    protected InsertionDeletionListCellRenderer(OrganismInfo organism, int leftInset, ViewElement backgroundViewElement,
                                                boolean invertY) {
        super(new BorderLayout());
        this.organism = organism;
        this.leftInset = leftInset;
        this.backgroundViewElement = backgroundViewElement;
        // The empty element is a placeholder scene until the first cell is rendered.
        viewerPanel = new ViewerPanel(new EmptyViewElement(), false, invertY);
        viewerPanel.setBackground(Color.WHITE);
        // The empty left border makes the plot start after the name column, which paint fills in
        // afterwards.
        viewerPanel.setBorder(BorderFactory.createEmptyBorder(0, leftInset, 0, 0));
        add(viewerPanel, BorderLayout.CENTER);
    }

    protected abstract ViewElement getViewElement(T elem);

    protected abstract String getName(T elem);

    public SettableView getView() {
        return viewerPanel.getView();
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        // The renderer is a single shared component, so every call replaces the state used by
        // paint and the tooltip methods.
        currentElement = value;
        // Only the name column takes the list's selection colours; the plot keeps its white
        // background.
        nameBackground = isSelected ? list.getSelectionBackground() : list.getBackground();
        nameForeground = isSelected ? list.getSelectionForeground() : list.getForeground();
        // The background comes first in the array, so it is drawn behind the element's plot.
        viewerPanel.setScene(new SceneElement(new ViewElement[]{backgroundViewElement, getViewElement(value)}));
        return this;
    }

    /**
     * The position as chromosome and base, e.g. "chr1:1,234".
     */
    protected String positionString(double pos) {
        ChromosomeRegion r = organism.pointToRegion(chromosome, pos);
        // Rounds the start to whole bases and never shows less than 1: a start of 0.4 rounds to 0
        // and shows as 1, while 1234.6 shows as "1,235".
        return r.chromName() + ":" + df.format(Math.max(1, Math.round(r.start())));
    }

    /**
     * The name of the current element left of the plot, the position (x, y) under the pointer
     * in it; xpixels is the pointer's pixel x.
     */
    public String getToolTip(int xpixels, double x, double y) {
        // A pointer x left of leftInset lies over the name column.
        return xpixels < leftInset ? getName(currentElement) : positionString(x);
    }

    /**
     * A list asks this after rendering the cell under the pointer, with the pointer in cell
     * coordinates.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        SettableView view = getView();
        // Pixel coordinates are converted through the shared view, so x is a genome (or
        // chromosome) position before it is formatted.
        return getToolTip(event.getX(), view.displayToGlobalX(event.getX()), view.displayToGlobalY(event.getY()));
    }

    /**
     * A press on the name, which opens the element, is not passed on to the plot's tools, so it
     * does not zoom as well.
     */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        // Only presses in the name column are swallowed; releases, clicks and all events over the
        // plot still reach the viewer's handlers.
        if (e.getID() != MouseEvent.MOUSE_PRESSED || e.getX() >= leftInset) {
            super.processMouseEvent(e);
        }
    }

    @Override
    public void paint(Graphics g) {
        // The children, including the plot, are painted first, so the name column and separator
        // drawn below lie on top of them.
        super.paint(g);
        // Painting goes through a copy, so the hint and colours set here do not leak into the
        // caller's graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(nameBackground);
        g2.fillRect(0, 0, leftInset, getHeight());
        g2.setColor(Color.LIGHT_GRAY);
        // A light line along the bottom pixel row separates adjacent cells.
        g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
        if (currentElement != null) {
            g2.setFont(getFont());
            g2.setColor(nameForeground);
            FontMetrics metrics = g2.getFontMetrics();
            String name = fit(getName(currentElement), metrics, leftInset - 2 * NAME_PADDING);
            // Centres the text vertically: with a height of 20, an ascent of 12 and a descent of
            // 3, the baseline is at (20 + 12 - 3) / 2 = 14.
            g2.drawString(name, NAME_PADDING, (getHeight() + metrics.getAscent() - metrics.getDescent()) / 2);
        }
        g2.dispose();
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it drops one character at a time until the
     * prefix plus "..." fits. If nothing fits, only "..." is returned, even when "..." alone is
     * wider than the space.
     */
    private static String fit(String text, FontMetrics metrics, int width) {
        if (metrics.stringWidth(text) <= width) {
            return text;
        }
        int length = text.length();
        while (length > 0 && metrics.stringWidth(text.substring(0, length) + ELLIPSIS) > width) {
            length--;
        }
        return text.substring(0, length) + ELLIPSIS;
    }
}
