package bd.nexus.admin.region;

import bd.dbentities.support.AnnotationsUpdateState;
import bd.domainentities.core.NexusUser;
import bd.domainentities.regions.RegionList;
import bd.nexus.NexusMainFrame;
import bd.nexus.admin.ResourceTreeItem;
import bd.nexus.resource.NexusResources;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Frame;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

import legacy.bd.util.CompletionException;

import lombok.Data;

import org.jetbrains.annotations.Nullable;

public class ResourceUpdateCheck extends BdProgresslessWorker<ResourceUpdateCheck.Result> {
    private final NexusUser user;

    private final Frame parentFrame;

    private final JComponent triggerButton;

    private final Map<String, RegionsTree> regionsTreeMap;
    private final Map<String, RegionsTree> varDetRegionsTreeMap;
    private final boolean isAdmin;
    private final int checkFrequency;
    private Runnable kont = null;

    private final RegionsUpdateStore regionsUpdateStore;

    private final boolean isAutomaticUpdate;

    private boolean updateAnnotations;

    public ResourceUpdateCheck(Frame parentFrame,
                               JComponent triggerButton,
                               Map<String, RegionsTree> regionsTreeMap,
                               Map<String, RegionsTree> varDetTree,
                               NexusUser user,
                               boolean isAdmin,
                               int checkFrequency,
                               RegionsUpdateStore regionsUpdateStore) {
        this.parentFrame = parentFrame;
        this.triggerButton = triggerButton;
        this.regionsTreeMap = regionsTreeMap;
        this.varDetRegionsTreeMap = varDetTree;
        this.user = user;
        this.isAdmin = isAdmin;
        this.checkFrequency = checkFrequency;
        // The shorter constructor passes a null button, which makes that check automatic.
        // Automatic checks never report "up to date" and never offer new annotations.
        isAutomaticUpdate = triggerButton == null;
        this.regionsUpdateStore = regionsUpdateStore;
    }

    public ResourceUpdateCheck(Frame parentFrame, Map<String, RegionsTree> regionsTreeMap, Map<String, RegionsTree> varDetTree, NexusUser user, boolean isAdmin, int checkFrequency, RegionsUpdateStore regionsUpdateStore) {
        this(parentFrame, null, regionsTreeMap, varDetTree, user, isAdmin, checkFrequency, regionsUpdateStore);
    }

    private void setTriggerButtonEnabled(boolean enabled) {
        if(triggerButton != null) {
            triggerButton.setEnabled(enabled);
        }
    }

    public void start(boolean updateAnnotations) {
        // The button stays disabled until use() or failed() re-enables it.
        setTriggerButtonEnabled(false);
        showProgress("Checking for updates...");
        // This must be set before super.start() so that build() sees the requested value.
        this.updateAnnotations = updateAnnotations;
        super.start();
    }

    public void assignKont(Runnable kont) {
        this.kont = kont;
    }

    protected void showProgress(String text) {
        if(parentFrame instanceof NexusMainFrame) {
            NexusMainFrame nexusFrame = (NexusMainFrame) parentFrame;
            nexusFrame.showStatusBar(text);
        }
    }

    void hideProgress() {
        if(parentFrame instanceof NexusMainFrame) {
            NexusMainFrame nexusFrame = (NexusMainFrame) parentFrame;
            nexusFrame.hideStatusBar();
        }
    }

    @Override
    protected void failed(RuntimeException ex) {
        hideProgress();
        setTriggerButtonEnabled(true);
        super.failed(ex);
    }

    @Override
    protected Result build() {
        if (regionsUpdateStore.isAccessible()) {
            Result downloads = regionsUpdateStore.getRegionDownloadList(RegionList.BDI_REGION());
            List<ResourceTreeItem> filteredResources = new BuildFilter(NexusResources.getInstance().getOrganismBuildMap()).
                    installedBuildsOnly(downloads.resources);
            if (updateAnnotations) {
                // Annotation items are appended to the list after filtering, so BuildFilter
                // does not apply to them. A null list adds nothing.
                addAnnotationDownloadList(filteredResources, isAutomaticUpdate);
            }
            return new Result(filteredResources, downloads.releaseNotes);
        } else {
            // Throwing here ends the check without a result, so use() and kont do not run.
            throw new CompletionException("Unable to access updated resources.");
        }
    }

    // Auto update doesn't allow the user to choose whether to download updated annotations. It downloads all
    // updates except new downloads of annotations (so -- APOLLO_docker/ will be excluded but APOLLO_docker/*/anyFile
    // i.e. annotation exists but some of the files need updating will be included).
    // New annotation downloads are allowed on click of the update button.
    private void addAnnotationDownloadList(List<ResourceTreeItem> resourceList, boolean isAutomaticUpdate) {
        // A null list leaves nothing to append to, so annotations are skipped.
        if (resourceList == null) return;
        AnnotationsUpdateState annotationsState = user.resourceStore().getAnnotUpdateState();
        Iterator<String> iterator = annotationsState.pathIterator();
        while (iterator.hasNext()) {
            String path = iterator.next();
            // A path is kept if it has an update. On a manual check, a path that is new is also
            // kept even without an update. On an automatic check, new paths with no update are
            // skipped.
            if (!annotationsState.hasUpdate(path) && (isAutomaticUpdate || !annotationsState.isNew(path))) continue;
            String[] elements = path.split("/");
            // Only paths of up to three segments are listed. For example, "a/b/c" is kept and
            // "a/b/c/d" is skipped.
            if (elements.length > 3) continue;
            ResourceTreeItem resourceItem = new ResourceTreeItem(elements[elements.length - 1], path);
            resourceItem.setNewDownload(annotationsState.isNew(path));
            resourceList.add(resourceItem);
        }
    }

    /**
     * By default resource update returns updates for all organisms and builds.
     * Filter these to keep only installed builds (If a new build is installed we ought to have downloaded it fully)
     * However no new organisms (should be handled by new installation)
     */
    private static class BuildFilter {
        final Map<String, List<String>> organismBuildsMap;
        private BuildFilter(Map<String, List<String>> organismBuildsMap) {
            this.organismBuildsMap = organismBuildsMap;
        }

        private List<ResourceTreeItem> installedBuildsOnly(List<ResourceTreeItem> toBeFiltered) {
            return toBeFiltered.stream().filter(this::accept).collect(Collectors.toList());
        }

        private boolean accept(ResourceTreeItem treeItem) {
            String organism = null;
            String build = null;
            String[] pathElems = treeItem.getPath().split("/");
            // A BDI-prefixed path needs at least four segments. For "BDI/org/build/file", the
            // organism is "org" and the build is "build".
            if (pathElems.length > 3 && pathElems[0].equals(RegionList.BDI_REGION())) {
                // accept genome build specific files
                organism = pathElems[1];
                build = pathElems[2];
            } else if (pathElems.length == 2 && organismBuildsMap.containsKey(pathElems[0])) {
                // organism files -- newly installed organism should be already handled by installation
                // only accept organism already installed
                // avoid downloading new organism files even if they have changed by the server
                return true;
            } else if (pathElems.length > 2 && organismBuildsMap.containsKey(pathElems[0]))  {
                // accept genome build specific files
                organism = pathElems[0];
                build = pathElems[1];
            }
            // Unknown organisms, one-segment paths and builds not listed for the organism are all
            // rejected.
            return organism != null && build != null && organismBuildsMap.getOrDefault(organism, Collections.emptyList()).contains(build);
        }
    }

    @Override
    protected void use(Result resources) {
        List<ResourceTreeItem> resourceList = resources.getResources();
        URI relNotes = resources.getReleaseNotes();
        hideProgress();
        boolean downloadStarted = false;
        if (resourceList != null && !resourceList.isEmpty()) {
            ResourceUpdateDialog.showDialog(parentFrame, resourceList, relNotes, !isAdmin, checkFrequency, regionsUpdateStore, this, user);
            downloadStarted = true;
        }
        // Only a manual check reports that nothing needs updating.
        if (!downloadStarted && !isAutomaticUpdate) {
            JOptionPane.showMessageDialog(parentFrame, "Resource files are up to date");
        }
        setTriggerButtonEnabled(true);
        // The continuation runs after every successful check, whether or not updates were found.
        // It does not run on failure.
        if (kont != null) kont.run();

    }

    @Data
    protected static final class Result {
        private final List<ResourceTreeItem> resources;
        @Nullable
        private final URI releaseNotes;
    }

    /**
     * Refresh the respective user region tree if downloaded list contains parent directory of annotations
     * @param regionList {@link RegionList} object containing path array of the region
     */
    void refreshRegionTree(RegionList regionList, Map<String, String> attributes) {
        refreshRegionTree(regionsTreeMap, regionList, attributes);
    }

    /**
     * Refresh VarDet region tree if downloaded list contains parent directory of annotations
     * @param regionList regionList containing path array ..
     */
    void refreshVarDetRegionTree(RegionList regionList, Map<String, String> attributes) {
        refreshRegionTree(varDetRegionsTreeMap, regionList, attributes);
    }

    private void refreshRegionTree(Map<String, RegionsTree> treeMap, RegionList regionList, Map<String, String> attributes) {
        if (treeMap == null) return;
        List<String> pathList = regionList.pathList();
        int lastIdx = pathList.size() - 1;
        // At least three path elements are needed. The first two form the tree key, so ["org",
        // "build", "x"] looks up "org/build".
        if (lastIdx > 1) {
            String buildKey = pathList.get(0) + "/" + pathList.get(1);
            if (treeMap.containsKey(buildKey)) {
                refreshTree(regionList, attributes, pathList, treeMap.get(buildKey));
            }
        }
    }

    private void refreshTree(RegionList regionList, Map<String, String> attributes, List<String> pathList, RegionsTree buildTree) {
        RegionsTreeNode regionNode = buildTree.root.getBdiRoot();
        int lastIdx = pathList.size() - 1;
        RegionsTreeNode nextNode;
        // The walk starts below the organism/build pair. It stops without change at the first node
        // that is not a folder or is not expanded.
        for (int idx = 2; idx <= lastIdx && regionNode.isFolder() && regionNode.isExpanded(); idx++, regionNode = nextNode) {
            String elementName = pathList.get(idx);
            nextNode = null;
            Enumeration<RegionsTreeNode> childEnumeration = regionNode.children();
            while (childEnumeration.hasMoreElements()) {
                RegionsTreeNode childNode = childEnumeration.nextElement();
                if (elementName.equals(childNode.getLabel())) {
                    nextNode = childNode;
                    break;
                }
            }
            if (nextNode == null) {
                // When an intermediate folder is missing, only that folder is added and the walk
                // ends. Deeper elements are not created here.
                if (idx < lastIdx) {
                    regionNode.addFolder(elementName);
                    // No need to refresh if node created
                    return;
                } else {
                    regionNode.addRegionList(regionList, attributes);
                    //No need to update children for leaf node that already has parent refreshed
                    return;
                }
            } else if (idx == lastIdx) {
                // An existing leaf is updated in place. The path change is then fired so the tree
                // model reports the node as changed.
                nextNode.setRegionList(regionList, attributes);
                TreePath treePath = new TreePath(nextNode.getPathToRoot());
                buildTree.model.getSupport().firePathChanged(treePath);
            }
        }
    }
}
