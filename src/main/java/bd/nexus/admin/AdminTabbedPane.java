/*
 * Builds the admin tab strip: the constructor creates or receives one panel per admin area, and
 * initComponents adds them as tabs, with some tabs shown only for some users. A change listener
 * sends each tab selection to a refresh method on the newly selected panel. A tab cannot be left
 * while it reports unsaved changes, and checkDeselect asks the user before logging out when
 * certain panels are dirty. Subclasses supply updateHomePanel, which touchSampleType calls once
 * platforms and sample types have been refreshed.
 */
package bd.nexus.admin;

import bd.common.util.Fun;
import bd.domainentities.core.BamReference;
import bd.domainentities.core.BamReferenceLoader;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.ProcessingUsageConfig;
import bd.nexus.admin.bam.BamRefManagerPanel;
import bd.nexus.admin.customdata.CustomDataPanel;
import bd.nexus.admin.linkedsamples.LinkLabelsAdminForm;
import bd.nexus.admin.meth.MethCnRefManagerPanel;
import bd.nexus.admin.region.NewRegionsPanel;
import bd.nexus.admin.sampleImport.ImportTab;
import bd.nexus.admin.vardetail.VariantDetailsRegionChooserPanel;
import bd.uiutil.components.Tabview;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public abstract class AdminTabbedPane extends JTabbedPane implements Tabview.NeedsToSaveChecker {
	private final Window parent;
	/**
	 * Not final because initComponents assigns it; it is created for every user, even when its tab
	 * is not added.
	 */
	private UsersPanel usersPanel;
	private final NewRegionsPanel newRegionsPanel;
	private final VariantDetailsRegionChooserPanel varDetPanel;
	private final BamRefManagerPanel msRefPanel;
	private final MethCnRefManagerPanel methRefPanel;
	private final BamRefManagerPanel ogmBamRefPanel;
	private final CustomDataPanel customDataPanel;
	private final MainPlatformsPanel mainPlatformsPanel;
	private final ArrayPlatformsPanel arrayPlatformsPanel;
	private final SNVPlatformsPanel snvPlatformsPanel;
	private final SampleTypePanel sampleTypePanel;
	private final TaskQueuesPanel taskQueuesPanel;
	private final ProcessingUsagePanel processingUsagePanel;

	private final LinkLabelsAdminForm linkLabelsAdminForm;
	/**
	 * Stays null unless the user is isBiodiscovery, because the Import tab is the only place it is
	 * created.
	 */
	private ImportTab importTab;

	protected AdminTabbedPane(Window parent, NexusUser user, ProcessingUsageConfig usageConfig,
									  SampleTypePanel st,
									  ArrayPlatformsPanel platPanel,
									  SNVPlatformsPanel snvPlatPanel,
									  MainPlatformsPanel mainPlatformsPanel,
									  LinkLabelsAdminForm linkLabelsAdminForm) {

        this.parent = parent;
		newRegionsPanel = new NewRegionsPanel();
		varDetPanel = new VariantDetailsRegionChooserPanel(user.systemDataStore(), user.resourceStore());
		msRefPanel = new BamRefManagerPanel(user.name(), user.systemProject(), user.systemDataStore(), new BamReferenceLoader(BamReference.ENTITY_TYPE()));
		methRefPanel = new MethCnRefManagerPanel(user.name(), user.systemProject(), user.systemDataStore());
		ogmBamRefPanel = new BamRefManagerPanel(user.name(), user.systemProject(), user.systemDataStore(), new BamReferenceLoader(BamReference.OGM_BAM_ENTITY_TYPE()));
		customDataPanel = new CustomDataPanel(user.systemProject());
		this.mainPlatformsPanel = mainPlatformsPanel;
		this.arrayPlatformsPanel = platPanel;
		this.snvPlatformsPanel = snvPlatPanel;
		this.sampleTypePanel = st;

        this.taskQueuesPanel = new TaskQueuesPanel();
		this.processingUsagePanel = new ProcessingUsagePanel(user.usage(), usageConfig);

        this.linkLabelsAdminForm = linkLabelsAdminForm;

		// Must run last: it adds the fields assigned above as tabs, and calling it earlier would
		// add null panels.
		initComponents(user);
	}

    /**
     * The callback links the sample type panel to the queue panel and only then loads sample types
     * into the queue panel.
     */
    public void populateTaskQueuePanel() {
        taskQueuesPanel.populateTasks(() -> {
            sampleTypePanel.setTaskQueuesPanel(taskQueuesPanel);
            taskQueuesPanel.populateSampleTypes();
        });
    }

	@Override
	public void setSelectedIndex(int index) {
		// JTabbedPane sends setSelectedComponent through this method as well. If the current tab
		// still needs saving, the request is dropped without a message and the selection stays
		// where it is.
		Component comp = getSelectedComponent();
		if (comp instanceof NeedsToSaveChecker && ((NeedsToSaveChecker)comp).needsSave())
			return;
		super.setSelectedIndex(index);
	}

	/**
	 * Covers only these four panels; checkDeselect tests isDirty on a different set.
	 */
	@Override public boolean needsSave() {
        return mainPlatformsPanel.needsSave() || sampleTypePanel.needsSave()
            || customDataPanel.needsSave() || varDetPanel.needsSave();
    }

	public NewRegionsPanel getRegionsPanel() {
		return newRegionsPanel;
	}

	public VariantDetailsRegionChooserPanel getVariantDetailsRegionPanel() {
		return varDetPanel;
	}

	private void doSelection() {
		// A no-op continuation, so a plain tab switch to Platforms runs nothing after its
		// onSelect, unlike touchSampleType.
		Fun<Void,Void> emptyFun = (ignored) -> null;
		// The branches compare references, so at most one panel refreshes per change. Tabs with no
		// branch, such as Task Queues or Linked Samples, get no refresh.
		if (getSelectedComponent() == usersPanel)
			usersPanel.populate();
		else if (getSelectedComponent() == newRegionsPanel)
			newRegionsPanel.onSelect();
		else if (getSelectedComponent() == varDetPanel)
			varDetPanel.onSelect();
		else if (getSelectedComponent() == msRefPanel)
			msRefPanel.onSelect();
		else if (getSelectedComponent() == methRefPanel)
			methRefPanel.onSelect();
		else if (getSelectedComponent() == ogmBamRefPanel)
			ogmBamRefPanel.onSelect();
		else if (getSelectedComponent() == mainPlatformsPanel)
			mainPlatformsPanel.onSelect(emptyFun);
		else if (getSelectedComponent() == customDataPanel)
			customDataPanel.onSelect(sampleTypePanel, arrayPlatformsPanel, snvPlatformsPanel);
		else if (getSelectedComponent() == sampleTypePanel)
			sampleTypePanel.onSelect();
		else if (getSelectedComponent() == importTab)
			importTab.onSelect();
		else if (getSelectedComponent() == processingUsagePanel)
			processingUsagePanel.refresh();
	}

	private void initComponents(NexusUser user) {
		// Built before any tab is added so getUsersPanel does not return null, even for users who
		// never see the tab.
		usersPanel = new UsersPanel(this.parent);
		this.add("Regions", newRegionsPanel);

        // The order of adds fixes the tab order; the first tab added, Regions, becomes the initial
        // selection.
        if (!user.isBiodiscovery())
		    this.add("Users", usersPanel);

		this.add("Platforms", mainPlatformsPanel);
        this.add("Sample Types", sampleTypePanel);

		this.add(BamRefManagerPanel.TABNAME, msRefPanel);
		this.add("Methylation References", methRefPanel);
		this.add(BamRefManagerPanel.OGM_TABNAME, ogmBamRefPanel);
		this.add("Variant Details", varDetPanel);

		// The tab holds the form's root component rather than the form itself, so doSelection and
		// needsSave never consult it.
		this.add("Linked Samples", linkLabelsAdminForm.$$$getRootComponent$$$());

        if (!user.isBiodiscovery())
		    this.add("Custom Files", customDataPanel);

		this.add("Task Queues", taskQueuesPanel);
		this.add("Processing Usage", processingUsagePanel);
		// Only isBiodiscovery users get Import, and they are the same users who do not see Users
		// or Custom Files.
		if (user.isBiodiscovery())
			this.add("Import", importTab = new ImportTab(sampleTypePanel));

		// Registered after every add, so the change fired when the first tab is added does not
		// reach doSelection; populateUI triggers that first refresh.
		addChangeListener(changeEvent -> doSelection());
	}

	public abstract void updateHomePanel();

	/**
	 * Refreshes whichever tab is currently selected, for when the pane is first shown.
	 */
	public void populateUI() {
		doSelection();
	}

	/**
	 * Returns true when nothing is dirty or the user picks "Log Out", which is option index 0 and
	 * so equals YES_OPTION. "Cancel" returns 1 and closing the dialog returns CLOSED_OPTION, and
	 * both give false. Only the first dirty panel in this order is named: with sample types and
	 * variant details both dirty, the message says "Sample Types".
	 */
	public boolean checkDeselect() {
		String dirtyTabName = null;
		if (sampleTypePanel.isDirty()) {
			dirtyTabName = "Sample Types";
		} else if (arrayPlatformsPanel.isDirty() || snvPlatformsPanel.isDirty()) {
			dirtyTabName = "Platform";
		} else if (varDetPanel.isDirty()) {
			dirtyTabName = "Variant Details";
		}

		if (dirtyTabName != null) {
			String[] options = {"Log Out", "Cancel"};
			int option = JOptionPane.showOptionDialog(SwingUtilities.getWindowAncestor(this), dirtyTabName + " tab contains unsaved changes.\nDo you want to discard all changes and log out?", "Admin Modifications", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			return (option == JOptionPane.YES_OPTION);
		} else {
			return true;
		}
	}

	/**
	 * Passes follow-up work to the platforms refresh, so sample types reload and the home panel
	 * updates after platforms.
	 */
	public void touchSampleType() {
		mainPlatformsPanel.onSelect((Void) -> {
			sampleTypePanel.onSelect();
			updateHomePanel();
			return null;
		});
	}

	/**
	 * Selects the Sample Types tab, then asks that panel to show the given model.
	 */
	public void go(SampleTypeModel st) {
		this.setSelectedComponent(sampleTypePanel);
		sampleTypePanel.go(st);
	}

	public void showArrayPlatforms() {
		this.setSelectedComponent(mainPlatformsPanel);
		mainPlatformsPanel.selectArrayPlatformsPanel();
	}

	public void showSeqVarPlatforms() {
		this.setSelectedComponent(mainPlatformsPanel);
		mainPlatformsPanel.selectSeqVarPlatformsPanel();
	}

	public UsersPanel getUsersPanel() { return usersPanel; }

}
