/*
 * Runs a background update over a list of resource tree items: selected regions are reloaded from
 * a RegionsUpdateStore into their RegionList, and selected annotations are marked accepted in the
 * user's annotation update state. Unselected regions that are not new downloads only get their
 * reviewed version recorded. build() walks the list once and sends progress messages and
 * region-tree refreshes to the Swing event thread through the coordinator, then saves the
 * annotation state unless the run was cancelled. Region errors are collected instead of stopping
 * the loop, and they are thrown together at the end. setCoordinator must be called before the
 * worker runs, because build, use and failed all dereference the coordinator.
 */
package bd.nexus.admin.region;

import bd.dbentities.io.UserInputException;
import bd.dbentities.support.AnnotationsUpdateState;
import bd.domainentities.core.NexusUser;
import bd.domainentities.regions.RegionList;
import bd.domainentities.regions.RegionList$;
import bd.nexus.admin.ResourceTreeItem;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.RestrictedTextField;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

public class ResourceUpdateWorker extends BdProgresslessWorker<ResourceUpdateWorker.UpdateCounts> {

    /**
     * Key in a bucket's meta map that names the data format; it is removed from the map before the
     * remaining entries are copied into the region attributes.
     */
    private static final String FORMAT_PARAMETER = "format";
    
    private final List<ResourceTreeItem> resourceList;
    private final RegionsUpdateStore regionsUpdateStore;
    private final NexusUser user;

    /**
     * Loaded on the first selected annotation; it stays null when no annotation is selected, and
     * then updateAnnotations does nothing.
     */
    private AnnotationsUpdateState annotationsState = null;
    private ResourceUpdateDialog.ResourceUpdateCoordinator coordinator;
    
    ResourceUpdateWorker(List<ResourceTreeItem> resourceList, RegionsUpdateStore regionsUpdateStore, NexusUser user) {
        this.resourceList = resourceList;
        this.regionsUpdateStore = regionsUpdateStore;
        this.user = user;
    }
    
    @Override
    protected UpdateCounts build() {
        showProgress("Started", 0d);
        List<String> errorMessages = new ArrayList<>();
        int annotCount = 0;
        int regionCount = 0;

        // Only selected regions count toward progress, so annotation items never advance the
        // percentage.
        int totalRegionsToUpdate = 0;
        for (ResourceTreeItem item : resourceList) {
            if (item.isSelected() && item.isRegion()) {
                totalRegionsToUpdate++;
            }
        }
        
        for (ResourceTreeItem resourceItem : resourceList) {

            // After a cancel the loop still iterates but skips every remaining item, so work
            // already done is kept.
            if (coordinator.isCancelled()) {
                continue;
            }

            if (resourceItem.isSelected()) {
                String pubMessage = (resourceItem.isRegion() ? "Uploading " : "Approving ") + resourceItem.getLabel();
                downloadResource(resourceItem, errorMessages);
                if (resourceItem.isRegion()) {
                    regionCount++;
                } else {
                    annotCount++;
                }
                // Example: with 4 selected regions, progress is 50.0 after the second region; with
                // no selected regions every annotation step reports 50.
                double pubProgress = totalRegionsToUpdate == 0 ? 50d : 100.0 * regionCount / totalRegionsToUpdate;
                showProgress(pubMessage, pubProgress);
            } else if(resourceItem.isRegion() && !resourceItem.isNewDownload() && !coordinator.isCancelled()){
                recordRegionReviewedVersion(resourceItem);
            }
        }

        // On cancel the annotation count drops to 0 and the annotation state is not saved, while
        // regionCount still reports the regions already loaded.
        if (coordinator.isCancelled()) {
            annotCount = 0;
        } else {
            updateAnnotations(annotationsState);
            showProgress("Complete", 100d);
        }
        
        // One error gives a single-line message, and several are listed one per line under a
        // heading; this happens after annotations were saved, so those changes persist even when
        // an exception is thrown.
        if (errorMessages.size() == 1) {
            throw new CompletionException("Error while downloading " + errorMessages.get(0));
        } else if (errorMessages.size() > 1) {

            StringBuilder summaryMessage = new StringBuilder("Error while downloading resources:");
            for (String message : errorMessages) {
                summaryMessage.append("\n- ").append(message);
            }

            throw new CompletionException(summaryMessage.toString());
        }
        return new UpdateCounts(annotCount, regionCount);
    }
    
    private void showProgress(final String message, final double progress) {
        SwingUtilities.invokeLater(() -> coordinator.showProgress(message, progress));
    }
    
    @Override
    protected void use(UpdateCounts updateCounts) {
        coordinator.updateSucceeded(updateCounts);
    }
    
    @Override
    public void failed(RuntimeException rte) {
        coordinator.updateFailed(rte);
    }
    
    /**
     * Downloads a region resource, or marks an annotation resource as accepted.
     */
    private void downloadResource(ResourceTreeItem resourceItem, List<String> errorMessages) {
        if (resourceItem.isRegion()) {
            downloadRegionData(resourceItem, errorMessages);
        } else {

            if (annotationsState == null) {
                annotationsState = user.resourceStore().getAnnotUpdateState();
            }

            String annotationPath = resourceItem.getPath();
            // Paths that are not in the update state are skipped without any message.
            if (annotationsState.hasPath(annotationPath)) {
                annotationsState.setAccepted(annotationPath);
            }
        }
    }

    /**
     * Updates the region list with the new data.
     */
    private void downloadRegionData(ResourceTreeItem resourceItem, List<String> errorMessages) {

        RegionList regionList = null;
        String regionPath = resourceItem.getPath();
        try {
            regionList = createRegionListFromPath(regionPath);
        } catch (UserInputException inputException) {
            errorMessages.add(inputException.getMessage());
        }
        
        // A rejected path adds its message and stops here; a null list from the factory also stops
        // here, but without a message.
        if (regionList == null) {
            return;
        }

        boolean errorEncountered = false;
        String version = resourceItem.getVersion();
        
        // Called before any new data is read.
        regionList.archiveExistingVersion();

        String bucketDir = regionPath + "/";
        // Example: path "a/b", list name "x", version "3" reads entry "a/b/x.3" and loads meta
        // data from "a/b/".
        String bucketPath = bucketDir + regionList.name() + "." + version;

        BufferedReader bufferedReader = regionsUpdateStore.getReader(bucketPath);
        Map<String, String> metaInformation = regionsUpdateStore.loadMetaFile(bucketDir);

        String fileFormat = metaInformation.remove(FORMAT_PARAMETER);
        File tmpFile = null;
        // BED data is first converted into a temporary file, the original reader is closed, and
        // the rest of the method reads from the temporary file instead.
        if ("bed".equals(fileFormat)) {
            try {
                tmpFile = RegionsCreateEditPanel.convertBedFile(bufferedReader);
                bufferedReader.close();
                bufferedReader = new BufferedReader(new FileReader(tmpFile));
            } catch (IOException ioException) {
                errorMessages.add(regionList.name() + ": Error while converting BED file");
                errorEncountered = true;
            }
        }

        if (!errorEncountered) {
            try {
                regionList.loadTabbedData(bufferedReader);
            } catch (DataCheckException | UserInputException exc) {
                errorMessages.add(regionList.name() + ": " + exc.getMessage());
                errorEncountered = true;
            }
        }

        // Closed whether loading succeeded or not; if BED conversion failed, this is still the
        // original store reader.
        try {
            bufferedReader.close();
        } catch (IOException ioException) {
            // This can be ignored.
        }

        if (tmpFile != null) {
            tmpFile.delete();
        }

        if (!errorEncountered) {

            // Attributes merge in order: the existing ones, then the meta entries, then version,
            // reviewed version (set to the same value) and timestamp, so each later step overrides
            // the earlier ones.
            Map<String, String> immutableAttributes = regionList.retrieveAttributes();
            Map<String, String> attributes = new HashMap<>(immutableAttributes);
            attributes.putAll(metaInformation);
            attributes.put(RegionList.VERSION(), version);
            attributes.put(RegionList.REVIEWED_VERSION(), version);
            attributes.put(RegionList.TIMESTAMP(), Long.toString(System.currentTimeMillis()));

            regionList.setAttributes(attributes);
            regionList.edit();
            refreshRegionTreeOnEdt(regionList, attributes);
        }
    }

    /**
     * Returns false for a null list or a path with restricted characters, and true after the
     * attribute edit.
     */
    private boolean recordRegionReviewedVersion(ResourceTreeItem resourceItem) {
        try {
            RegionList regionList = createRegionListFromPath(resourceItem.getPath());
            
            if (regionList == null) {
                return false;
            }
            
            Map<String, String> attributes = new HashMap<>(regionList.retrieveAttributes());
            attributes.put(RegionList.REVIEWED_VERSION(), resourceItem.getVersion());
            regionList.setAttributes(attributes);
            regionList.edit();
            return true;
        } catch (UserInputException exception) {
            // This can be ignored.
        }

        return false;
    }

    /**
     * Example: "root/a/b/name" gives nexus path ["a","b"] and list name "name", so the first
     * segment is always dropped; a path without "/" makes copyOfRange throw
     * IllegalArgumentException, because its start index 1 exceeds its end index 0.
     */
    private RegionList createRegionListFromPath(String filePath) {
        String[] elements = filePath.split("/");

        for (String element : elements) {
            // A single segment with restricted characters rejects the whole path.
            if (RestrictedTextField.containsRestrictedCharacters(element)) {
                throw new UserInputException("Path '" + filePath + "' contains restricted characters");
            }
        }

        int lastIdx = elements.length - 1;
        String[] nexusPath = Arrays.copyOfRange(elements, 1, lastIdx);
        return RegionList$.MODULE$.apply(RegionList.BDI_REGION(), nexusPath, elements[lastIdx]);
    }

    private void refreshRegionTreeOnEdt(RegionList regionList, Map<String, String> attributes) {
        SwingUtilities.invokeLater(() -> coordinator.refreshRegionTree(regionList, attributes));
    }
    
    /**
     * Saves only if at least one path was accepted, and then removes every unaccepted path first;
     * removal runs after the iteration so the state is not changed while its iterator is in use.
     */
    private void updateAnnotations(AnnotationsUpdateState annotationsState) {
        if (annotationsState != null) {

            List<String> rejectedDownloads = new ArrayList<>();
            boolean hasAccepted = false;
            for (Iterator<String> iterator = annotationsState.pathIterator(); iterator.hasNext(); ) {
                String path = iterator.next();
                if (annotationsState.isAccepted(path)) {
                    hasAccepted = true;
                } else {
                    rejectedDownloads.add(path);
                }
            }

            if (hasAccepted) {
                for (String path : rejectedDownloads) {
                    annotationsState.removePath(path);
                }

                user.resourceStore().saveAnnotationUpdateState(annotationsState);
            }
        }
    }
    
    void setCoordinator(ResourceUpdateDialog.ResourceUpdateCoordinator coordinator) {
        this.coordinator = coordinator;
    }
    
    /**
     * Result passed to use(); the annotations count is 0 after a cancel.
     */
    @Getter
    @ToString
    @EqualsAndHashCode
    protected static final class UpdateCounts {
        private final int annotations;
        private final int regions;
        
        public UpdateCounts(int annotations, int regions) {
            this.annotations = annotations;
            this.regions = regions;
        }
    }
}
