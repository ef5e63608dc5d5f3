/*
 * Shows every chromosome as a labelled column in one horizontal row, each column a viewer panel
 * around a called-events chromosome element built from the copy-number calls and the optional SNP
 * and sequence-variant calls. One chromosome index is selected at a time. The navigation methods,
 * mouse clicks and direct calls all change that index, and a blue rectangle is painted around its
 * column. setCalls rebuilds every element and panel from new call genomes, while structureChanged
 * only repaints the existing ones. A separate grid of fresh panels can be built for reports.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.uiutil.UIResources;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

public class OverviewPanel extends JPanel {

	private ValuedGenome<Integer> calls;
	private ValuedGenome<Integer> snpCalls;
	private ValuedGenome<Integer> seqVarCalls;

	private final Stroke stroke = new BasicStroke(1);
	private final Color selectionColor = Color.BLUE;
	private final Rectangle2D selection = new Rectangle2D.Double();

	/**
	 * Listeners are the keys of a WeakHashMap, so registering one does not keep it reachable; the
	 * Void values are always null.
	 */
	private final Map<ChromosomeSelectionListener, Void> listeners = new WeakHashMap<>();

	private final ChromosomeInfo[] chromosomes;
	private final boolean showChrY;
	private final CalledChromosomeElement.Preferences calledChromPrefs;
	private final TableSvEvents tableSvEvents;
	private final CallIndexCache callIndexCache;

	/**
	 * Indexed by chromosome position like chromosomes, including a hidden chrY, and replaced
	 * together with cnvPanels in initComponents.
	 */
	private CalledChromosomeElement[] cnvElements;

	private int selectedChrom = 0;

	private ViewerPanel[] cnvPanels;

	OverviewPanel(
			final ChromosomeInfo[] chromosomes,
			final boolean showChrY,
			final CalledChromosomeElement.Preferences calledChromPrefs,
	        final TableSvEvents tableSvEvents,
	        final CallIndexCache callIndexCache,
			final ValuedGenome<Integer> calls,
			final ValuedGenome<Integer> snpCalls,
			final ValuedGenome<Integer> seqVarCalls) {
		this.chromosomes = chromosomes;
		this.showChrY = showChrY;
		this.calledChromPrefs = calledChromPrefs;
		this.tableSvEvents = tableSvEvents;
		this.callIndexCache = callIndexCache;
		this.calls = calls;
		this.snpCalls = snpCalls;
		this.seqVarCalls = seqVarCalls;

		initComponents();
		layoutComponents();
	}

	void setCalls(
			final ValuedGenome<Integer> calls,
			final ValuedGenome<Integer> snpCalls,
			final ValuedGenome<Integer> seqVarCalls) {
		this.calls = calls;
		this.snpCalls = snpCalls;
		this.seqVarCalls = seqVarCalls;
		initComponents();
		layoutComponents();
		revalidate();
		repaint();
	}

	/**
	 * Replaces both arrays with new objects, so layoutComponents must follow to put the new panels
	 * on screen, as the constructor and setCalls do.
	 */
	private void initComponents() {
		setFocusable(false);
		cnvElements = new CalledChromosomeElement[chromosomes.length];	
		cnvPanels = createViewerPanels(cnvElements);
	}


	private void layoutComponents() {
		// Clears the previous columns so that a rebuild from setCalls does not append a second
		// set.
		removeAll();
		setBackground(Color.WHITE);
		// With the row count fixed at 1, GridLayout places every added column in a single row,
		// however many chromosomes are skipped.
		setLayout(new GridLayout(1, chromosomes.length));
		for (int i=0; i<chromosomes.length; i++){
			if(shouldShowChr(i)){
				final JPanel titlePanel = new JPanel();
				titlePanel.setLayout(new BorderLayout());
				titlePanel.setBackground(Color.WHITE);
				final JLabel chrLabel = createChrLabel(chromosomes[i].name);
				chrLabel.setAlignmentX(0.5f);
				titlePanel.add(chrLabel, BorderLayout.NORTH);
				titlePanel.add(cnvPanels[i], BorderLayout.CENTER);
				add(titlePanel);
			}
		}
	}

	public void left() {
		setSelectedChromosome(getSelectedChromosome() - 1);
	}

	public void right() {
		setSelectedChromosome(getSelectedChromosome() + 1);
	}

	public void home() {
		setSelectedChromosome(0);
	}

	public void end() {
		setSelectedChromosome(chromosomes.length - 1);
	}

	private int updateCount = 0;

	public void structureChanged() {
		// Only the most recently queued update is carried out
		int count = ++updateCount;
		SwingUtilities.invokeLater(() -> {
			if (updateCount == count) {
				structureChanged0();
			}
		});
	}

	private void structureChanged0() {
		for(CalledChromosomeElement e : cnvElements)
			e.repaint();
		for(ViewerPanel p : cnvPanels) {
			p.hardRepaint();
		}
		revalidate();
		repaint();
	}

	void setCalledEventSize(final CalledChromosomeElement.CalledEventSize eventSize) {
		calledChromPrefs.setEventSize(eventSize);
		for(CalledChromosomeElement e : cnvElements)
			e.repaint();
	}

	void setSelectedChromosome(final int c) {
		setSelectedChromosome(c, true);
	}

	/**
	 * Out-of-range indices wrap around: -1 becomes the last index and chromosomes.length becomes
	 * 0. Listeners are told only when the index actually changes and notify is true; nothing here
	 * triggers a repaint by itself.
	 */
	void setSelectedChromosome(int c, final boolean notify) {
		final int maxChr =chromosomes.length - 1;
		if(c < 0)
			c = maxChr;
		else if(c > maxChr)
			c = 0;
		if(selectedChrom != c) {
			selectedChrom = c;
			if(notify)
				onSelect(c);
		}
	}

	int getSelectedChromosome() {
		return selectedChrom;
	}

	@Override
	public void paint(Graphics g) {
		paint(g, true);
	}

	/**
	 * Lays out and hard-repaints the panels first, then paints without the selection rectangle, so
	 * the printed overview shows no selection.
	 */
	void printOverview(final Graphics g) {
		doLayout();
		for(ViewerPanel p : cnvPanels)
			p.hardRepaint();
		paint(g, false);
	}

	public void paint(final Graphics g, final boolean drawSelection) {
		super.paint(g);
		// No rectangle is drawn when the selected chromosome is a hidden chrY.
		if(drawSelection && shouldShowChr(selectedChrom)) {
			Container parent = cnvPanels[selectedChrom].getParent();
			Point loc = parent.getLocation();
			Rectangle b = cnvPanels[selectedChrom].getBounds();
			// The panel's bounds are relative to its title panel, so shifting them by that
			// parent's location gives coordinates in this panel.
			b.translate(loc.x, loc.y);
			ChromosomeInfo info = chromosomes[selectedChrom];
			// Maps the chromosome end from genome coordinates to display coordinates, so the
			// rectangle stops 4 pixels below the drawn chromosome instead of filling the whole
			// column.
			double[] d = {0,info.maxEnd};
			cnvPanels[selectedChrom].getView().global2display().transform(d, 0, d, 0, 1);
			Rectangle2D displayRect = cnvPanels[selectedChrom].getView().displayRect();
			selection.setRect(b.x, b.y + displayRect.getY(), b.width, d[1] - displayRect.getY() + 4);
			Graphics2D g2d = (Graphics2D)g;
			// Saves the caller's colour and stroke and restores them after drawing, so later
			// painting on the same Graphics is unaffected.
			Color color = g2d.getColor();
			Stroke stroke = g2d.getStroke();
			g2d.setStroke(this.stroke);
			g2d.setColor(selectionColor);
			g2d.draw(selection);
			g2d.setStroke(stroke);
			g2d.setColor(color);
		}
	}


	private boolean includeEvent(CallDetails.CallType callType, int callIndex, ValuedRegion<Integer> call){
		// Only the call's chromosome and index reach the cache, which decides whether the event is
		// drawn.
		return callIndexCache.includeCall(callType, call.chromosome(), callIndex);
	}

	private int maxChrSize(final ChromosomeInfo [] chroms){
		int maxSize = 0;
		for(ChromosomeInfo c : chroms)
			maxSize = Math.max(maxSize, c.size);
		return maxSize;
	}

	private boolean shouldShowChr(int chr){
		// chrY is matched ignoring case and is hidden unless showChrY is set; every other
		// chromosome is shown.
		return !chromosomes[chr].name.equalsIgnoreCase("chrY") || showChrY;
	}

	private ViewerPanel[] createViewerPanels(
			CalledChromosomeElement[] cnvElements){
		final ViewerPanel[] cnvPanels = new ViewerPanel[chromosomes.length];
		int maxSize = maxChrSize(chromosomes);
		// All panels share one global rectangle sized to the largest chromosome, so every column
		// uses the same scale. For example, a maximum size of 250,000,000 gives a y range from
		// -5,000,000 to 255,000,000.
		Rectangle2D globalRect = new Rectangle2D.Double(-2, -0.02 * maxSize, 5, 1.04 * maxSize);
		for (int i=0; i < chromosomes.length; i++){
			// The SNP and sequence-variant genomes may be null, and each element then gets null
			// for them.
			cnvElements[i] = new CalledEventsChromElement(chromosomes[i], calls.get(chromosomes[i].name),
					snpCalls == null ? null : snpCalls.get(chromosomes[i].name),
					seqVarCalls == null ? null : seqVarCalls.get(chromosomes[i].name), tableSvEvents, false, true, this.calledChromPrefs){
				@Override
				public boolean includeEvent(int callType, int callIndex, ValuedRegion<Integer> call) {
					// Converts the integer call type to the enum before asking the cache.
					CallDetails.CallType ct = CallDetails.CallType.valueOfCallType(callType);
					return OverviewPanel.this.includeEvent(ct, callIndex, call);
				}
			};
			cnvElements[i].setCallSpacing(2);
			cnvPanels[i] = new ViewerPanel(cnvElements[i]);
			cnvPanels[i].setBackground(Color.WHITE);
			cnvPanels[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

			cnvPanels[i].getView().setGlobalRect(globalRect);
			final int chromIndex = i;
			cnvPanels[i].addContinuousMouseListener(new ContinuousMouseAdapter() {
				@Override
				public void mousePressed(ContinuousMouseEvent e) {
					// A press only moves the highlight and sets the field without wrapping;
					// listeners are notified on the click.
					selectedChrom = chromIndex;
					revalidate();
					repaint();
				}

				@Override
				public void mouseClicked(ContinuousMouseEvent e) {
					onSelect(chromIndex);
				}
			});
		}
		return cnvPanels;
	}

	/**
	 * Builds its own elements and panels rather than reusing the fields' panels, which are already
	 * children of this panel. The result is a plain JPanel, so no selection rectangle is drawn on
	 * it.
	 */
	public JPanel createOverviewPanelForReport(int width, int height) {
		final CalledChromosomeElement[] chrElements = new CalledChromosomeElement[chromosomes.length];
		final ViewerPanel[] viewerPanels = createViewerPanels(chrElements);
		// The visible columns are counted up front so that the grid gets exactly that many
		// columns.
		int nVisChrom = 0;
		for(int chromIndex  = 0; chromIndex < chromosomes.length; chromIndex++)
			if(shouldShowChr(chromIndex))
				nVisChrom++;
		JPanel gridPanel = new JPanel(new GridLayout(1, nVisChrom));
		Border gridBorder = BorderFactory.createEmptyBorder(5, 0, 0, 0 );
		gridPanel.setBorder(gridBorder);
		gridPanel.setPreferredSize(new Dimension(width, height));
		gridPanel.setBackground(Color.WHITE);
		for(int chromIndex  = 0; chromIndex < chromosomes.length; chromIndex++){
			if(shouldShowChr(chromIndex)){
				JPanel titlePanel = new JPanel();
				titlePanel.setLayout(new BorderLayout());
				titlePanel.setBackground(Color.WHITE);
				final JLabel chrLabel = createChrLabel(chromosomes[chromIndex].name);
				chrLabel.setAlignmentX(0.5f);
				titlePanel.add(chrLabel, BorderLayout.NORTH);
				titlePanel.add(viewerPanels[chromIndex], BorderLayout.CENTER);
				gridPanel.add(titlePanel);
			}
		}
		return gridPanel;
	}
	
	private JLabel createChrLabel(final String text){
		final JLabel l = new JLabel(text, JLabel.CENTER);
		l.setFont(UIResources.getPrefTrackAndCircosFont());
		return l;
	}

	public void addWeakChromosomeRegionSelectionListener(ChromosomeSelectionListener l) {
		listeners.put(l, null);
	}

	/**
	 * Does not change selectedChrom; callers set it before calling. Any listener still reachable
	 * in the weak map receives the index.
	 */
	public void onSelect(int chr) {
		revalidate();
		repaint();
		for(ChromosomeSelectionListener l : listeners.keySet())
			l.onSelect(chr);
	}

	public interface ChromosomeSelectionListener {
		public void onSelect(int chr);
	}	

}
