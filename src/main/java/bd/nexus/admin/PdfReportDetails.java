/*
 * Builds a three-column options panel for a PDF report from a ReportSelectionModel and keeps its
 * check boxes and radio buttons synchronized both ways with Boolean properties of that model.
 * setModel clears and rebuilds the contents. bind attaches Link or RadioLink objects that copy
 * button state into properties and property changes back into buttons. It also adds mainListener,
 * which forwards property changes to the parent panel's markDirty once setModel has finished.
 * setEditable switches the controls between enabled and read-only by walking the component tree.
 */
package bd.nexus.admin;

import bd.common.util.Fun;
import bd.domainentities.core.CNEventClassificationModel;
import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.view.MultiselectionBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class PdfReportDetails extends javax.swing.JPanel {
	private final JCheckBox includeSampleAttributes = new JCheckBox("Include Sample Attributes");
	private final JCheckBox includeISCNNomenclature = new JCheckBox("Include ISCN");
	private final JCheckBox includeOverviewIdeogram = new JCheckBox("Include Overview Ideogram");
	private final JCheckBox includeWholeGenomePlot = new JCheckBox("Include Whole Genome Plot");
	private final JCheckBox includeEventTable = new JCheckBox("Include Events");
	private final JCheckBox eventTableColumns = new JCheckBox("Include Selected Attributes");
	private final JCheckBox includeIndividualChromosomePlots = new JCheckBox(
			"Include Individual Chromosome Overviews");

	private final JRadioButton allChromosomes = new JRadioButton("All Chromosomes");
	private final JRadioButton onlyChromosomesWithSelectedEvents = new JRadioButton(
			"Only Chromosomes with Selected Events");

	private final JCheckBox includeSelectedTracks = new JCheckBox("Include Selected Tracks");
	private final JCheckBox eventInformationWithEachChromosome = new JCheckBox(
			"Include Event Information with each Chromosome");
	private final JCheckBox chromEventTableColumns = new JCheckBox("Include Selected Attributes");
	private final JCheckBox includeSelectedChromTracks = new JCheckBox("Include Selected Tracks");
	private final ButtonGroup bg = new ButtonGroup();

	/**
	 * Applied to the controls by updateEditable; it starts true, so a new panel is editable.
	 */
	private boolean editable = true;

	/**
	 * False while setModel builds bindings, so initial syncing and forced defaults do not mark the
	 * report dirty.
	 */
	private boolean enableMainListener;
	private ReportSelectionModel model;
	private final PdfReportPanel parent;

	/**
	 * setModel runs before parent is assigned. This works because enableMainListener is false
	 * throughout setModel, so markDirty, which reads parent, is not reached.
	 */
	PdfReportDetails(PdfReportPanel parent, ReportSelectionModel model) {
		setModel(model);
		this.parent = parent;
	}

	/**
	 * The constructor's call to setModel reassigns this field before any bind uses it.
	 */
	private Property.Listener<Boolean> mainListener = new Property.Listener<Boolean>() {
		@Override
		public void onChange(Boolean oldValue, Boolean newValue) {
			if (enableMainListener) {
				markDirty();
			}
		}
	};

	/**
	 * Removes RadioLinks left by an earlier setModel so the buttons stop writing into the old
	 * model's properties. Each button is selected from its property before its own link is added,
	 * so that initial selection does not write back through it.
	 */
	private void bind(JRadioButton[] buttons, Property<Boolean>[] props,
			final Property<Boolean> visibility) {
		for (JRadioButton b : buttons) {
			for (ChangeListener l : b.getChangeListeners()) {
				if (l instanceof RadioLink) {
					b.removeChangeListener(l);
				}
			}
		}
		for (int i = 0; i < buttons.length; ++i) {
			RadioLink link = new RadioLink(buttons, props, i, visibility);
			props[i].addWeakListener(mainListener);
			buttons[i].setSelected(props[i].get());
			buttons[i].addChangeListener(link);
			props[i].addWeakListener(link);
		}
	}

	/**
	 * Bridges one check box and one property both ways: user changes set the property, and
	 * property changes set the box. The echo ends because setting a box to the state it already
	 * has fires no further change event; the box's visibility follows vis.
	 */
	static class Link implements ChangeListener, Property.Listener<Boolean> {
		final JCheckBox box;
		final Property<Boolean> prop;
		final Property<Boolean> vis;
		final Property.Listener<Boolean> visibilityListener = new Property.Listener<Boolean>() {
			@Override
			public void onChange(Boolean oldValue, Boolean newValue) {
				box.setVisible(newValue);
			}
		};

		Link(JCheckBox box, Property<Boolean> prop, final Property<Boolean> visibility) {
			this.box = box;
			this.prop = prop;
			this.vis = visibility;
			box.setVisible(vis.get());
			vis.addWeakListener(visibilityListener);
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			// ChangeListener also fires on pressed, armed and rollover changes, so this may set
			// the property to the value it already holds.
			prop.set(box.isSelected());
		}

		@Override
		public void onChange(Boolean oldValue, Boolean newValue) {
			box.setSelected(newValue);
		}

	}

	/**
	 * Works like Link for a group of radio buttons, where each instance owns index k. In a
	 * ButtonGroup, clicking button 1 deselects button 0, so link 1 sets props[1] true and link 0
	 * sets props[0] false, and the properties follow the group's single selection.
	 */
	static class RadioLink implements ChangeListener, Property.Listener<Boolean> {
		final JRadioButton[] buttons;
		final Property<Boolean>[] props;
		final int k;
		final Property<Boolean> vis;

		final Property.Listener<Boolean> visibilityListener = new Property.Listener<Boolean>() {
			@Override
			public void onChange(Boolean oldValue, Boolean newValue) {
				for (JRadioButton b : buttons) {
					b.setVisible(newValue);
				}
			}
		};

		RadioLink(JRadioButton[] boxes, Property<Boolean>[] props, int k,
				final Property<Boolean> visiblity) {
			this.buttons = boxes;
			this.props = props;
			this.k = k;
			this.vis = visiblity;
			vis.addWeakListener(visibilityListener);
			for (JRadioButton b : buttons) {
				b.setVisible(vis.get());
			}
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			props[k].set(buttons[k].isSelected());
		}

		@Override
		public void onChange(Boolean oldValue, Boolean newValue) {
			buttons[k].setSelected(newValue);
		}

	}

	/**
	 * Uses a fresh visibility property that is always true, so the box stays visible.
	 */
	private void bind(JCheckBox box, Property<Boolean> prop) {
		bind(box, prop, new Property<Boolean>(true));
	}

	private void bind(JCheckBox box, Property<Boolean> prop, final Property<Boolean> visibility) {
		// Drops any Link from an earlier setModel so this box writes only to the current model's
		// property.
		for (ChangeListener l : box.getChangeListeners()) {
			if (l instanceof Link) {
				box.removeChangeListener(l);
			}
		}
		box.setSelected(prop.get());
		Link link = new Link(box, prop, visibility);
		box.addChangeListener(link);
		prop.addWeakListener(link);
		prop.addWeakListener(mainListener);
	}

	private void bind(JCheckBox[] boxes, Property<Boolean>[] props,
			final Property<Boolean> visibility) {
		for (int i = 0; i < boxes.length; ++i) {
			bind(boxes[i], props[i], visibility);
		}
	}

	/**
	 * Creates one check box per classification, labelled from its name; binding is left to the
	 * caller.
	 */
	private JCheckBox[] createClassifiers(CNEventClassificationModel[] classificationModels) {
		JCheckBox[] classifiers = new JCheckBox[classificationModels.length];
		for (int i = 0; i < classificationModels.length; ++i) {
			classifiers[i] = new JCheckBox(
					"All " + classificationModels[i].name() + " Events");
		}
		return classifiers;
	}

	/**
	 * The buttons join the group before bind, so the group's exclusive selection is in force when
	 * bind selects them from their properties.
	 */
	private JRadioButton[] createClassifierOptions(ButtonGroup bg,
			NamedProperty<Boolean>[] cases, final Property<Boolean> visibility) {
		JRadioButton[] classifiers = new JRadioButton[cases.length];
		for (int i = 0; i < cases.length; ++i) {
			classifiers[i] = new JRadioButton(cases[i].getName());
		}
		for (JRadioButton classifier : classifiers) {
			bg.add(classifier);
		}
		bind(classifiers, cases, visibility);
		return classifiers;
	}

	/**
	 * Expects at least three classifier options, read by index 0 to 2. The labels of option 1 and
	 * of the columns check box move onto a MultiselectionBox placed right after each in the same
	 * MigLayout cell through split and gap 0. The button therefore shows no text and the box
	 * carries the label.
	 */
	private void addEventTableControls(javax.swing.JComponent left,
			JCheckBox includeEventTable, NamedProperty<Boolean>[] classifierProps,
			JRadioButton[] classifierOptions,
			JCheckBox eventTableColumns, NamedProperty<Boolean>[] props) {
		left.add(includeEventTable, "wrap");
		left.add(classifierOptions[0], "gapLeft 20, wrap");
		MultiselectionBox box0 = new MultiselectionBox();
		box0.setConjunction(true);
		box0.setText(classifierOptions[1].getText());
		box0.setProperties(classifierProps);
		classifierOptions[1].setText("");
		left.add(classifierOptions[1], "gapLeft 20, split");
		left.add(box0, "gap 0, align left, wrap");
		left.add(classifierOptions[2], "gapLeft 20, wrap");
		eventTableColumns.setText("");
		MultiselectionBox box1 = new MultiselectionBox();
		box1.setConjunction(true);
		box1.setText("Include Selected Attributes");
		left.add(eventTableColumns, "gapLeft 20, split");
		left.add(box1, "gap 0, align left, wrap");
		box1.setProperties(props);
	}

	public ReportSelectionModel getModel() {
		return model;
	}

	public void markDirty() {
		this.parent.markDirty();
	}

	/**
	 * Rebuilds the panel contents and bindings for the given model.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void setModel(ReportSelectionModel model) {
		// Clears the previous model's components before rebuilding. The check box and radio fields
		// are reused and rebound, while the classifier arrays are created anew.
		removeAll();
		// A fresh listener for this model. enableMainListener is switched off next and back on
		// only at the end.
		mainListener = (oldValue, newValue) -> {
			if (enableMainListener) {
				markDirty();
			}
		};
		enableMainListener = false;
		this.model = model;

		CNEventClassificationModel[] classificationModels = model.getClassifications();
		JPanel content = new JPanel();
		ButtonGroup classGroup = new ButtonGroup();
		JCheckBox[] classifiers = createClassifiers(classificationModels);
		bind(classifiers, model.classifiers, new Property<Boolean>(true));
		JRadioButton[] classifierOptions = createClassifierOptions(classGroup,
				model.classifierOptions, new Property<>(true));
		JCheckBox[] chromClassifiers = createClassifiers(classificationModels);
		bind(chromClassifiers, model.chromClassifiers, new Property<Boolean>(true));
		JCheckBox[] chromTableClassifiers = createClassifiers(classificationModels);
		bind(includeISCNNomenclature, model.includeISCNNomenclature, new Property<Boolean>(true));
		bind(includeSampleAttributes, model.includeSampleAttributes, new Property<Boolean>(true));
		bind(includeOverviewIdeogram, model.includeOverviewIdeogram, new Property<Boolean>(true));
		bind(includeWholeGenomePlot, model.includeWholeGenomePlot, new Property<Boolean>(true));
		JPanel left = new JPanel();
		// hidemode 3 makes MigLayout give hidden components no space, so controls whose visibility
		// property turns false collapse.
		left.setLayout(new MigLayout("hidemode 3"));
		JPanel right = new JPanel();
		JPanel mid = new JPanel();
		mid.setLayout(new MigLayout("hidemode 3"));
		right.setLayout(new MigLayout("hidemode 3"));
		content.setLayout(new MigLayout("", "", "[top]"));
		left.add(includeISCNNomenclature, "wrap");
		includeSampleAttributes.setText("");
		MultiselectionBox box1 = new MultiselectionBox();
		box1.setConjunction(true);
		box1.setText("Include Sample Attributes");
		left.add(includeSampleAttributes, "split");
		left.add(box1, "gap 0, align left, wrap");
		box1.setProperties(model.sampleAttributes);
		// Attribute, column and track properties do not go through bind, so mainListener is added
		// by hand to make their changes mark the report dirty.
		for (int i = 0; i < model.sampleAttributes.length; ++i) {
			model.sampleAttributes[i].addWeakListener(mainListener);
		}
		left.add(includeOverviewIdeogram, "wrap");
		left.add(includeWholeGenomePlot, "wrap");
		bind(includeEventTable, model.includeEventTable, new Property<Boolean>(true));
		bind(eventTableColumns, model.eventTableColumns);
		addEventTableControls(mid, includeEventTable, model.classifiers, classifierOptions,
				eventTableColumns, model.includedColumns);
		for (int i = 0; i < model.includedColumns.length; ++i) {
			model.includedColumns[i].addWeakListener(mainListener);
		}
		bind(includeSelectedTracks, model.includeSelectedTracks);
		box1 = new MultiselectionBox();
		box1.setConjunction(true);
		box1.setText("Include Selected Tracks");
		includeSelectedTracks.setText("");
		mid.add(includeSelectedTracks, "gapLeft 20, split");
		mid.add(box1, "gap 0, align left, wrap");
		box1.setProperties(model.includedTracks);
		for (int i = 0; i < model.includedTracks.length; ++i) {
			model.includedTracks[i].addWeakListener(mainListener);
		}
		right.add(includeIndividualChromosomePlots, "wrap");
		bind(includeIndividualChromosomePlots, model.includeIndividualChromosomePlots,
				new Property<Boolean>(true));
		// Grouping makes the two chromosome choices exclusive, and bind then keeps their two model
		// properties in line with the group.
		bg.add(allChromosomes);
		bg.add(onlyChromosomesWithSelectedEvents);
		bind(new JRadioButton[] {
				allChromosomes, onlyChromosomesWithSelectedEvents
		},
				new Property[] {
						model.allChromosomes, model.onlyChromosomesWithSelectedEvents
				}, new Property<Boolean>(true));
		right.add(allChromosomes, "gapLeft 20, wrap");
		MultiselectionBox box0 = new MultiselectionBox();
		box0.setConjunction(true);
		// The radio button's label is taken from the property name and shown on the box, and the
		// button's own text is blanked below.
		box0.setText(model.onlyChromosomesWithSelectedEvents.getName());
		box0.setProperties(model.chromClassifiers);
		onlyChromosomesWithSelectedEvents.setText("");
		right.add(onlyChromosomesWithSelectedEvents, "gapLeft 20, split");
		right.add(box0, "gap 0, align left, wrap");
		bind(eventInformationWithEachChromosome, model.eventInformationWithEachChromosome);
		bind(chromTableClassifiers, model.chromTableClassifiers, new Property<Boolean>(true));
		bind(chromEventTableColumns, model.chromEventTableColumns, new Property<Boolean>(true));
		for (int i = 0; i < model.includedChromColumns.length; ++i) {
			model.includedChromColumns[i].addWeakListener(mainListener);
		}
		{
			bind(includeSelectedChromTracks, model.includeSelectedChromTracks);
			box1 = new MultiselectionBox();
			box1.setText("Include Selected Tracks");
			box1.setConjunction(true);
			includeSelectedChromTracks.setText("");
			right.add(box1, "gapLeft 20, align left, wrap");
			// Forced to true while enableMainListener is still false, so this default does not
			// mark the report dirty.
			model.includeSelectedChromTracks.set(true);
			box1.setProperties(model.includedChromTracks);
			for (int i = 0; i < model.includedChromTracks.length; ++i) {
				model.includedChromTracks[i].addWeakListener(mainListener);
			}
		}
		content.add(left);
		content.add(mid);
		content.add(right);
		this.setLayout(new BorderLayout());
		add(new JScrollPane(content), BorderLayout.CENTER);
		// Dirty tracking starts only now, after all initial values have been synced.
		enableMainListener = true;
		// Newly built controls start enabled, so the current editable flag is reapplied to them.
		updateEditable();
	}

	/**
	 * Pre-order depth-first walk: f runs on comp, then on each descendant in child order. The
	 * return value of f is ignored.
	 */
	private void visit(Component comp, Fun<Component, Void> f) {
		f.eval(comp);
		if (comp instanceof Container) {
			Container c = (Container) comp;
			for (int i = 0; i < c.getComponentCount(); ++i) {
				visit(c.getComponent(i), f);
			}
		}
	}

	private void updateEditable() {
		visit(this, component -> {
			// Buttons are enabled or disabled, while multiselection boxes get setEditable instead.
			if (component instanceof JCheckBox || component instanceof JRadioButton) {
				component.setEnabled(editable);
			} else if (component instanceof MultiselectionBox) {
				MultiselectionBox box = (MultiselectionBox) component;
				box.setEditable(editable);
			}
			return null;
		});
	}

	/**
	 * Controls whether changes to settings are allowed
	 * 
	 * @param editable
	 *            true if settings should be editable, false if they should be read-only, disabled
	 *            fields.
	 */
	void setEditable(boolean editable) {
		// Skips the tree walk when the flag is unchanged.
		if (this.editable != editable) {
			this.editable = editable;
			updateEditable();
		}
	}
}
