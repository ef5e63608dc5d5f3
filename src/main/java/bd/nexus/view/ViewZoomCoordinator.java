/*
 * Keeps one horizontal genome interval in sync across several views and repainted components. The
 * interval model spans 1 to genomeSize plus a margin of GENOME_MARGIN on each end and holds the
 * shared state. When it changes, IntervalChangeListener pushes its low and high to every
 * registered SettableView and then repaints the registered components. When a view changes its own
 * range, ViewChangeListener writes that range back into the model. The view listener is muted
 * while the model pushes to the views, so those pushes do not echo back. The static helper wires a
 * drag-to-zoom tool onto a viewer panel for a given interval model.
 */
package bd.nexus.view;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.continuous.BoundedLineElement;
import legacy.bd.ui.continuous.CompositeViewElement;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.ContinuousWrappedBoundedRangeModel;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;

/**
 * This class provides zooming functionality.
 */
public class ViewZoomCoordinator {
	/**
	 * Exposes intervalModel through Swing's BoundedRangeModel interface, so Swing range components
	 * can work with the same interval.
	 */
	private final BoundedRangeModel boundedRangeModel;
	private final ArrayList<SettableView> views = new ArrayList<>();
	private final ArrayList<Component> repaintComponents = new ArrayList<>();

	//Margin added around both ends of the genome in the interval model
	private static final double GENOME_MARGIN = 0.49;
	private final ContinuousIntervalModel intervalModel;
	private final ViewChangeListener viewChangeListener = new ViewChangeListener();

	public ViewZoomCoordinator(double genomeSize) {
		// For genomeSize 1000 the bounds become 0.51 and 1000.49, so positions 1 and 1000 each sit
		// just under half a unit inside the edges.
		double imMin = 1.0 - GENOME_MARGIN;
		double imMax = genomeSize + GENOME_MARGIN;

		// All four arguments come from the two padded ends, so the starting interval covers the
		// whole padded range, the same range zoomOutMax sets.
		this.intervalModel = new ContinuousIntervalModel(imMin, imMin, imMax, imMax);
		// Registered before any view is added, so every later interval change reaches all views.
		intervalModel.addChangeListener(new IntervalChangeListener());

		boundedRangeModel =
				new ContinuousWrappedBoundedRangeModel(intervalModel, 1024);
	}

	/**
	 * Sets the visible interval to the model's full bounds; the interval listener then pushes this
	 * range to every view.
	 */
	public void zoomOutMax() {
		intervalModel.setInterval(intervalModel.getMin(), intervalModel.getMax());
	}

	public ContinuousIntervalModel getIntervalModel() {
		return intervalModel;
	}

	public BoundedRangeModel getBoundedRangeModel() {
		return boundedRangeModel;
	}

	public void addChangeListener(ChangeListener changeListener) {
		intervalModel.addChangeListener(changeListener);
	}

	public void setInterval(double low, double high) {
		intervalModel.setInterval(low, high);
	}

	public double getLow() {
		return intervalModel.getLow();
	}

	public double getHigh() {
		return intervalModel.getHigh();
	}

	public void addView(SettableView view) {
		views.add(view);
		// The view gets the current interval before the listener is attached, so this first set
		// cannot feed back into the model.
		view.setGlobalXRange(intervalModel.getLow(), intervalModel.getHigh());
		view.addChangeListener(viewChangeListener);
	}

	public void addRepaintComponent(Component repaintComponent) {
		repaintComponents.add(repaintComponent);
	}

	/**
	 * Pushes interval model changes to all views, muting the view listener meanwhile,
	 * then repaints the registered components.
	 **/
	private class IntervalChangeListener implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			try {
				// Muting the view listener stops each setGlobalXRange from firing back into
				// setInterval; the finally block turns it on again even if a view throws.
				viewChangeListener.isEnabled = false;
				for(SettableView v : views) {
					v.setGlobalXRange(intervalModel.getLow(), intervalModel.getHigh());
				}
			} finally {
				viewChangeListener.isEnabled = true;
			}
			// Repaints run only after every view has the new range and the listener is enabled
			// again.
			for(Component repaintComponent : repaintComponents) {
				repaintComponent.repaint();
			}
		}
	}
	
	/**
	 * Updates the interval model when a view's global x range changes.
	 **/
	private class ViewChangeListener implements ChangeListener {
		boolean isEnabled = true;
		public void stateChanged(ChangeEvent e) {
			if(isEnabled) {
				SettableView view = (SettableView)e.getSource();
				Rectangle2D rect = view.globalRect();
				// The comparison uses the view's edges clamped to the model bounds: with min 0.51
				// and a current interval of 0.51..500, a view at 0..500 clamps to 0.51..500 and
				// triggers no update.
				double low = Math.max(rect.getMinX(), intervalModel.getMin());
				double high = Math.min(rect.getMaxX(), intervalModel.getMax());
				if(low != intervalModel.getLow() || high != intervalModel.getHigh()) {
					intervalModel.setInterval(rect.getMinX(), rect.getMaxX());
				}
			}
		}
	}

	/**
	 * A quick way to have drag to zoom work on a given viewer panel.
	 **/
	public static ZoomTool setupZoomToolManager(
			final ContinuousIntervalModel intervalModel,
			ViewerPanel viewerPanel) {
		ToolManager toolManager = new ToolManager(viewerPanel);
		ZoomTool zoomTool = new ZoomTool(viewerPanel, true, intervalModel, false, null, true);

		//set drawing of lines.
		zoomTool.setCustomPainter(new CompositeViewElement<Rectangle2D>() {
			@Override
			public void updateElement(Rectangle2D rect) { 
				final double left = rect.getX();
				final double right = rect.getX()+rect.getWidth();
				final double top = rect.getY();
				final double bottom = rect.getY()+rect.getHeight();
				// Old lines are cleared before new ones are added, so each drag update leaves
				// exactly two dashed vertical segments, at the rectangle's left and right edges.
				clearElements();
				BoundedLineElement leftLine = new BoundedLineElement(left, top, left, bottom, ZoomTool.defaultPainterColor, ZoomTool.dashedStroke);
				BoundedLineElement rightLine = new BoundedLineElement(right, top, right, bottom, ZoomTool.defaultPainterColor, ZoomTool.dashedStroke);
				addViewElement(leftLine); 
				addViewElement(rightLine);
			}
			public void disableElement() {
				clearElements();
			}});
		ToolManager.MouseToolAction zoomToolAction = 
				toolManager.addTool(zoomTool, "Zoom", zoomTool.icon, zoomTool.icon);
		// The tool manager's painter becomes the panel's top layer, and the manager receives the
		// panel's continuous mouse events.
		viewerPanel.setTopLayer(toolManager.painter());
		viewerPanel.addContinuousMouseListener(toolManager);

		//Activate the ZoomTool
		ActionEvent zoomToolActionEvent = new ActionEvent(viewerPanel, 
				ActionEvent.ACTION_PERFORMED, "Zoom");
		// A synthetic "Zoom" action event selects the tool at once, so the panel starts in zoom
		// mode and shows the tool's cursor.
		zoomToolAction.actionPerformed(zoomToolActionEvent);
		viewerPanel.setCursor(zoomTool.getCursor());
		return zoomTool;
	}
}
