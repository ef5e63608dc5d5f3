package bd.nexus.view.cn.drilldown.lockedit;

import bd.common.util.FileUtil;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.NxClinicalAppInfo;
import bd.nexus.SampleInfoPreload;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.admin.vardetail.VariantDetailsRegionSelectionData;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.uiutil.I18nNavigationBarLabels;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.bd.util.CompletionException;

import scala.Function0;
import scala.collection.JavaConversions;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

public class SampleLockAction extends AbstractLockEditAction {
	
	public static final String NAME = I18nNavigationBarLabels.translate("Lock sample");
	
	/**
	 * Convenient way to access the panel selection state.
	 */
	private GenePanelsSidePanel panelSidePanel;
	
	/**
	 * The central place where filter state from panels and graphs resides for a review session.
	 */
	private BuiltinFilter builtinFilter;
	
	/**
	 * Gates access to Gene Panel privileges.
	 */
	private GenePanelController panelController;
	
	/**
	 * So I can easily update the object state.
	 */
	private SampleReviewPrivilegesState privilegesState;
  
  private Project project;
  
  /**
   * UI form of important identification information for the sample.
   */
  private SampleInfo sampleInfo;
  
  private SampleTypeModel sampleTypeModel;
	
	/**
	 * Gene Panel selection state data.
	 */
	private GenePanel panelData;
	
	/**
	 * Selection state data for Region+ tracks and columns.
	 */
	private PrefTree prefs;
	
	/**
	 * Selection state data for CNV regions of various types.
	 */
	private VariantDetailsRegionSelectionData variantDetailsRegions;
	
	private FileUtil.AutoDeleteTempFile exportTemp;
	
	private final HPOAccessor hpoAccessor;
	
	private final MarkedClassificationSummaryProducer markedClassificationSummaryProducer;
	
  /**
   * ctor.
   * 
   * Subclass instantiation declares a Privileges state field to avoid putting it in this ctor.
   * 
   * @param controller Controlling facade to Sample data and UI actions (prevents leaking
   * to other uses).
   * @param s Sample to edit.
   * @param reloadSampleAction Action implementation that performs the sample reload operation.
   * @param parentComp Parent Component this associated with user-visible components.  Used for positioning.
   */
	SampleLockAction(SampleReviewController controller,
	    SampleReviewPrivilegesState privState,
	    GenePanelsSidePanel panelSP, 
	    BuiltinFilter biFi,
			GenePanelController panContro,
			Sample s, 
	    Component parentComp,
	    Project project,
	    SampleInfo sampleInfo,
	    SampleTypeModel stm,
	    HPOAccessor hpoAccessor,
			PrefTree prefs,
			VariantDetailsRegionSelectionData vdrsd, 
	    Action reloadSampleAction,
			MarkedClassificationSummaryProducer markedClsSum) {
		super(NAME, controller, s, reloadSampleAction, parentComp);
		this.panelSidePanel = panelSP;
		builtinFilter = biFi;
		this.panelController = panContro;
    privilegesState = privState;
    this.project = project;
    this.prefs = prefs;
    this.variantDetailsRegions = vdrsd;
    this.sampleTypeModel = stm;
    this.hpoAccessor = hpoAccessor;
    this.sampleInfo = sampleInfo;
    this.markedClassificationSummaryProducer = markedClsSum;
	}
	
	/**
	 * Perform operations done while the Sample is locked as a Scala thunk.
	 */
	private Function0<BoxedUnit> 	performDuringLocking = new AbstractFunction0<BoxedUnit>() {
		public BoxedUnit apply() {
			Set<String> usedRegions = extractRegionsFromPrefs(prefs, variantDetailsRegions);
			sample.saveRegionsForLocking(JavaConversions.asScalaSet(usedRegions));
			
	    // A custom panel is saved only if the user accepted the save prompt.
	    if (panelData != null) {
	    	panelController.performSaveCustomPanel(panelData);
	    }
	    
			sample.dnaData().storeLockedExport(exportTemp.file);
			String clientVersion = "7.2 " + NxClinicalAppInfo.getInstance().buildVersion();
			String serverVersion = NexusUser.user().serverVersion();
			sample.storeLockedClientVersion(clientVersion);
			sample.storeLockedServerVersion(serverVersion);
			sample.dnaData().storeMarkedClassificationSummary(markedClassificationSummaryProducer.call());
			// The ontology release is recorded only when the sample has phenotypes and an accessor
			// was supplied.
			if (!sample.factorValue(Sample.PHENOTYPES()).isEmpty() && hpoAccessor != null) {
	      sample.storeLockedPhenotypeOntologyRelease(hpoAccessor.getOntologyRelease());
			}
			
			return BoxedUnit.UNIT;
		}
	};

	/**
	 * Extract regions from prefTree
	 */
  private Set<String> extractRegionsFromPrefs(PrefTree prefTree, VariantDetailsRegionSelectionData variantDetailsRegions) {
    Set<String> result = new HashSet<>();
    
    // All names are sanitized into one set, so a region selected as track, column and CNV region
    // is stored once.
    result.addAll(prefTree.getSelectedRegionTrackPreferenceNames(prefTree.getCurrentStorageIdentifier()).stream().map(p -> sanitizeRegionPath(p)).collect(Collectors.toSet()));
    result.addAll(prefTree.getSelectedRegionColumnPreferenceNames(prefTree.getCurrentStorageIdentifier()).stream().map(p -> sanitizeRegionPath(p)).collect(Collectors.toSet()));
    
    // CNV region selections count only for CNV sample types, using the region types of the current
    // test type.
    if (sampleTypeModel.getHasCNV()) {
      Set<String> regTypes = VariantDetailsRegionSelectionData.getRegionTypes(sampleTypeModel.getTestType()); // Maybe get this from jBrowse panel?
      for (String t : regTypes) {
        result.addAll(variantDetailsRegions.getSelection(t).stream().map(p -> sanitizeRegionPath(p)).collect(Collectors.toSet()));
      }
    }
    return result;
  }

  private String removePrefix(String text,  String prefix) { 
    if (text.startsWith(prefix)) {
      return text.substring(prefix.length());
    }
    return text;
  }
  
  /**
   * For example, "/Regions/Custom Regions/Genes Count" becomes "Genes". Each prefix is removed at
   * most once, in this order. " Count" is stripped only if it is not followed by a trailing slash.
   */
  private String sanitizeRegionPath(String path) {
    path = removePrefix(path, "/");
    path = removePrefix(path, "Regions/");
    path = removePrefix(path, "BioDiscovery Provided Regions/");
    path = removePrefix(path, "Custom Regions/");
    String countSuffix = " Count";
    if (path.endsWith(countSuffix)) {
      path = path.substring(0, path.length() - countSuffix.length());
    }
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  /** 
   * Keep current panel if and only if warning message accepted.
   */
	@Override public void actionPerformed(ActionEvent actionEvent) {
		// Reset on every run so a panel accepted on an earlier attempt is not saved again.
		panelData = null;

    // The panel prompt is skipped when the version differs. panelData then stays null, so no panel
    // is saved.
    if (!privilegesState.isVersionDifferent(sample.getVersion())) {
      // Check for panel filter state
      if (!panelSidePanel.hasSaved() && builtinFilter.isFilteringByPanel()) {
        int choice = JOptionPane.showConfirmDialog(
            SwingUtilities.getWindowAncestor(parentComp), 
            "The panel used to filter events here has not been saved for this sample.\nWould you like to save and associate it with this sample?", 
            "Confirm Save", 
            JOptionPane.YES_NO_OPTION);
        if (choice == JOptionPane.YES_OPTION) {
          panelData = panelController.getCurrentSavablePanel();
        }
      }
    }
    
    try { 
      // The export is written before the worker starts. The lock thunk, doServerOp and failed()
      // all rely on this file existing.
      exportTemp = new FileUtil.AutoDeleteTempFile("lock_export", ".txt");
      controller.writeTable(exportTemp.file);
    } catch (IOException ioe) {
      // If writing fails, the action stops here. Actions are not yet disabled and no worker has
      // started.
      if (exportTemp != null) {
        exportTemp.close();
      }
      throw new CompletionException(ioe);
    }
		
		super.actionPerformed(actionEvent);
	}
	
	protected LockEditActionResult doServerOp(Sample s) {
	  LockEditActionResult workingResult = performPreOpVersionCheck(s, privilegesState.getVersionNumber(), getPotentialVersionMessage());
	  if (workingResult.type == LockEditResultType.VERSION_MISMATCH) {
	    // Returning here leaves the export file open. The failure path in use() then calls
	    // failed(), which closes it.
	    return workingResult;
	  }
		s.lock(NexusUser.user().name(), performDuringLocking);
		// The file is closed only after locking, because the locking thunk reads exportTemp.file.
		exportTemp.close();
		// This reloads from the store so the version read with false below reflects the lock.
		Sample.updateFromStore(s, project.data());
		// Post-op step
		workingResult.postVersion = getCurrentVersion(s, false);
		workingResult.type = LockEditResultType.SUCCESS;
		workingResult.sampleInfoPreload = SampleInfoPreload.load(s);
    return workingResult;
	}
	
	protected void failed() {
    exportTemp.close();
	}
	
	/**
	 * If successful:
	 * <ol>
	 * <li>Mark the review privilege state as locked.</li>
	 * <li>Update the sample info from the reloaded data.</li>
	 * <li>If a Panel was saved with the sample, notify the panel controller.</li>
	 * </ol>
	 */
	protected void commitToReviewState(LockEditActionResult result) {
		privilegesState.updateLocked(true);
		sampleInfo.update(result.sampleInfoPreload);
		// Panel listeners are notified only when a panel was saved during locking.
		if (panelData != null) {
		  panelController.savedPanelUpdated();
		  panelController.firePanelSelectionChanged();
		}
	}
	
	private String getPotentialVersionMessage() {
    StringBuilder b = new StringBuilder("Sample has been updated and must be reloaded to allow locking.\n ");
    // The panel warning depends on panelData having been set in actionPerformed, which runs before
    // doServerOp.
    if (panelData != null) {
      b.append("This will clear your current panel selection. ");
    }
    b.append("Would you like to reload");
    
    return b.toString();
  }
}
