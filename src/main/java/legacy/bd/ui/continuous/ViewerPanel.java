/*
 * A Swing panel that renders a scene of view elements through a SettableView and turns mouse
 * events into events in global coordinates. Its size and border set the view's display rectangle,
 * and the scene's bounding box or the preferred y limits fit the view's unset axes. Painting draws
 * a cached image of the scene, rebuilt after hardRepaint or a size change, and then paints the top
 * layer straight over it. Scene changes clear the cache, while top-layer changes only repaint.
 * Hovering picks in both the scene and the top layer to drive tooltips and cursors.
 */
package legacy.bd.ui.continuous;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ContinuousMouseListener;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Shows a scene of view elements through its view, inside the border's insets, with a top layer
 * (such as tool feedback) drawn over it. The scene is kept as an image and drawn again only after
 * hardRepaint, a view change or a change reported by its elements; the top layer is drawn on
 * every repaint. Mouse events reach the continuous mouse listeners in global coordinates.
 */
public class ViewerPanel extends JPanel {
    private final SettableView view;
    private final List<ContinuousMouseListener> continuousMouseListeners = new CopyOnWriteArrayList<>();
    /**
     * A scene change drops the cached image; a relayout also revalidates the panel so its
     * container lays it out again.
     */
    private final ViewElementListener sceneListener = e -> {
        if (e.isRelayout()) {
            revalidate();
        }
        hardRepaint();
    };
    /**
     * The top layer is never cached, so a plain repaint is enough to show its change.
     */
    private final ViewElementListener topLayerListener = e -> repaint();
    private ViewElement scene;
    private ViewElement topLayer;
    private DoubleModel preferredYMin;
    private DoubleModel preferredYMax;
    /**
     * A picture of the scene at device resolution; null means it must be drawn again.
     */
    private BufferedImage sceneImage;
    /**
     * The cursor set through setCursor, restored when elements stop asking for their own cursor.
     */
    private Cursor baseCursor;
    /**
     * True while an element's cursor is showing, so the base cursor is restored once rather than
     * on every move.
     */
    private boolean elementCursorShown;

    public ViewerPanel(ViewElement scene) {
        this(scene, false, false);
    }

    /**
     * An inverted axis grows from the right or bottom edge; plots of values use an inverted y so
     * larger values are higher up.
     */
    public ViewerPanel(ViewElement scene, boolean invertX, boolean invertY) {
        view = new SettableView(invertX, invertY);
        // Any change of range or display rectangle redraws the scene image, which was drawn with
        // the old transform.
        view.addChangeListener(e -> hardRepaint());
        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        // Registering makes Swing call getToolTipText(MouseEvent), which asks the elements, even
        // though no tooltip text is set on the panel.
        ToolTipManager.sharedInstance().registerComponent(this);
        // Comes last because setScene uses the view created above.
        setScene(scene);
    }

    public SettableView getView() {
        return view;
    }

    /**
     * The view keeps its ranges; only an axis never set explicitly is fitted to the new scene.
     */
    public void setScene(ViewElement scene) {
        if (this.scene != null) {
            // The old scene is detached so its changes no longer redraw this panel.
            this.scene.removeViewElementListener(sceneListener);
        }
        this.scene = scene;
        // The scene must not be null. For a SceneElement, this first listener makes it start
        // listening to its children.
        scene.addViewElementListener(sceneListener);
        // Fitting runs before the repaint, so the first picture already uses the new ranges.
        fitView();
        hardRepaint();
    }

    public void setTopLayer(ViewElement topLayer) {
        if (this.topLayer != null) {
            this.topLayer.removeViewElementListener(topLayerListener);
        }
        this.topLayer = topLayer;
        // A null top layer is allowed and simply removes the layer.
        if (topLayer != null) {
            topLayer.addViewElementListener(topLayerListener);
        }
        repaint();
    }

    public DoubleModel getPreferredYMin() {
        return preferredYMin;
    }

    public void setPreferredYMin(DoubleModel preferredYMin) {
        this.preferredYMin = preferredYMin;
        // Takes effect at once, but only on a y axis that was never set explicitly and only while
        // the scene has a bounding box.
        fitView();
    }

    public DoubleModel getPreferredYMax() {
        return preferredYMax;
    }

    public void setPreferredYMax(DoubleModel preferredYMax) {
        this.preferredYMax = preferredYMax;
        fitView();
    }

    /**
     * The scene's bounding box, or null while no element has one.
     */
    public Rectangle2D elementsBoundingBox() {
        Rectangle2D box = scene.boundingBox();
        // A copy, so preferredViewRectangle can reshape it without touching the scene's own
        // rectangle.
        return box == null ? null : (Rectangle2D) box.clone();
    }

    /**
     * The whole area worth showing: the scene's x extent, and its y extent unless preferred y
     * limits are set. Without a bounding box it is the current global rectangle.
     */
    public Rectangle2D preferredViewRectangle() {
        Rectangle2D box = elementsBoundingBox();
        // view.globalRect also returns a copy, so result can be changed in place in either case.
        Rectangle2D result = box == null ? view.globalRect() : box;
        // Example: a box with y 3..8, a preferred min of 0 and no preferred max gives y 0..8.
        double minY = preferredYMin == null ? result.getMinY() : preferredYMin.getValue();
        double maxY = preferredYMax == null ? result.getMaxY() : preferredYMax.getValue();
        // setFrameFromDiagonal accepts the corners in either order, so a preferred min above the
        // max still gives a proper rectangle.
        result.setFrameFromDiagonal(result.getMinX(), minY, result.getMaxX(), maxY);
        return result;
    }

    /**
     * Draws the scene anew, for changes the elements did not report.
     */
    public void hardRepaint() {
        // Dropping the image makes sceneImage paint the scene again on the next paint.
        sceneImage = null;
        repaint();
    }

    public void addContinuousMouseListener(ContinuousMouseListener listener) {
        continuousMouseListeners.add(listener);
    }

    public void removeAllContinuousMouseListeners() {
        continuousMouseListeners.clear();
    }

    /**
     * Text set with setToolTipText comes first; otherwise the top layer's or the scene's tooltip
     * for the point last moved over.
     */
    @Override
    public String getToolTipText(MouseEvent event) {
        String text = getToolTipText();
        if (text == null && topLayer != null) {
            text = topLayer.getToolTipText();
        }
        return text != null ? text : scene.getToolTipText();
    }

    @Override
    public void setCursor(Cursor cursor) {
        // Remembered as the cursor to return to; any element cursor is replaced at once.
        baseCursor = cursor;
        elementCursorShown = false;
        super.setCursor(cursor);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        // Every move and resize recomputes the display rectangle, which changes the view and
        // redraws the scene when the rectangle differs.
        updateDisplayRect();
    }

    @Override
    public void setBorder(Border border) {
        super.setBorder(border);
        // JPanel's constructor installs a border before the view exists.
        if (view != null) {
            updateDisplayRect();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle displayRect = view.displayRect();
        // When the insets leave no room there is nothing to paint.
        if (displayRect.isEmpty()) {
            return;
        }
        AffineTransform global2display = view.global2display();
        Graphics2D g2 = (Graphics2D) g.create();
        // Clipping to the display rectangle keeps every element, the infinite line included, out
        // of the border area.
        g2.clip(displayRect);
        // The clip bounds after clipping are the part that is both visible and being repainted,
        // and they are passed to elements as updateRegion.
        Rectangle updateRegion = g2.getClipBounds();
        // Printing paints the scene directly at the printer's resolution instead of through the
        // screen-sized image.
        if (isPaintingForPrint()) {
            paintElement(scene, g2, global2display, displayRect, updateRegion);
        } else {
            // The image is drawn at the panel's logical size, which undoes the device scale it was
            // made with.
            g2.drawImage(sceneImage(g2, global2display, displayRect), 0, 0, getWidth(), getHeight(), null);
        }
        if (topLayer != null) {
            paintElement(topLayer, g2, global2display, displayRect, updateRegion);
        }
        g2.dispose();
    }

    /**
     * The image is made at the device scale of the graphics, so it stays sharp on HiDPI screens.
     */
    private BufferedImage sceneImage(Graphics2D g, AffineTransform global2display, Rectangle displayRect) {
        // Example: a 200 by 100 panel at a device scale of 1.5 gives a 300 by 150 image.
        double scale = g.getTransform().getScaleX();
        int width = (int) Math.ceil(getWidth() * scale);
        int height = (int) Math.ceil(getHeight() * scale);
        // A change in size or device scale also rebuilds the image, not only hardRepaint clearing
        // it.
        if (sceneImage == null || sceneImage.getWidth() != width || sceneImage.getHeight() != height) {
            sceneImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D imageGraphics = sceneImage.createGraphics();
            // Scaling the image's graphics lets elements paint in logical pixels with the same
            // transform as on screen.
            imageGraphics.scale(scale, scale);
            imageGraphics.clip(displayRect);
            // The whole display rectangle is the update region, because the image must hold every
            // part of the scene.
            paintElement(scene, imageGraphics, global2display, displayRect, displayRect);
            imageGraphics.dispose();
        }
        return sceneImage;
    }

    private void paintElement(ViewElement element, Graphics2D g, AffineTransform global2display,
                              Rectangle displayRect, Rectangle updateRegion) {
        Graphics2D elementGraphics = (Graphics2D) g.create();
        // Each element starts from the panel's font and foreground, so drawing with default
        // settings matches the component's look.
        elementGraphics.setFont(getFont());
        elementGraphics.setColor(getForeground());
        // When enabled, layout runs right before every paint, including each image rebuild, with
        // the same transform as the paint.
        if (laysOutBeforePaint(element)) {
            element.doLayout(global2display, displayRect);
        }
        element.paint(elementGraphics, global2display, displayRect, updateRegion);
        elementGraphics.dispose();
    }

    /**
     * False for an element whose owner lays it out itself when the view changes.
     */
    protected boolean laysOutBeforePaint(ViewElement element) {
        return true;
    }

    private void fitView() {
        // A scene with no bounding box leaves the view's ranges unchanged.
        if (scene.boundingBox() != null) {
            view.fit(preferredViewRectangle());
        }
    }

    private void updateDisplayRect() {
        Insets insets = getInsets();
        // The panel area inside the border insets, clamped at zero when the insets are larger than
        // the panel.
        view.setDisplayRect(new Rectangle(insets.left, insets.top,
                Math.max(0, getWidth() - insets.left - insets.right),
                Math.max(0, getHeight() - insets.top - insets.bottom)));
    }

    /**
     * Lets the elements under the pointer update their hover state, then shows the cursor they
     * ask for; when none asks, the cursor set on the panel comes back.
     */
    private void hover(MouseEvent e) {
        AffineTransform global2display = view.global2display();
        Rectangle displayRect = view.displayRect();
        // The result is dropped; the pick runs so the elements update the hover state their
        // tooltip and cursor report.
        scene.pick(e.getX(), e.getY(), global2display, displayRect);
        Cursor cursor = null;
        if (topLayer != null) {
            topLayer.pick(e.getX(), e.getY(), global2display, displayRect);
            // The top layer's cursor takes priority over the scene's.
            cursor = topLayer.getCursor();
        }
        if (cursor == null) {
            cursor = scene.getCursor();
        }
        if (cursor != null) {
            super.setCursor(cursor);
            elementCursorShown = true;
        } else if (elementCursorShown) {
            super.setCursor(baseCursor);
            elementCursorShown = false;
        }
    }

    private void dispatch(MouseEvent e, BiConsumer<ContinuousMouseListener, ContinuousMouseEvent> handler) {
        // Global coordinates are computed once and shared by all listeners; points inside the
        // insets map to values outside the global rectangle.
        ContinuousMouseEvent event = new ContinuousMouseEvent(this, e,
                view.displayToGlobalX(e.getX()), view.displayToGlobalY(e.getY()));
        // Copy-on-write, so a listener may clear the listeners while dispatch is running.
        for (ContinuousMouseListener listener : continuousMouseListeners) {
            handler.accept(listener, event);
        }
    }

    private class MouseHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            dispatch(e, ContinuousMouseListener::mousePressed);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            dispatch(e, ContinuousMouseListener::mouseReleased);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            dispatch(e, ContinuousMouseListener::mouseClicked);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            // Hovering runs before the listeners, so they see the updated cursor and tooltip
            // state.
            hover(e);
            dispatch(e, ContinuousMouseListener::mouseMoved);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // Dragging does not hover, so the cursor and tooltip stay as they were when the drag
            // began.
            dispatch(e, ContinuousMouseListener::mouseDragged);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            dispatch(e, ContinuousMouseListener::mouseExited);
        }
    }
}
