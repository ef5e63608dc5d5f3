/*
 * Decides which BAM or CRAM file the read tracks of one sample read, and opens inputs over it. The
 * sample's file on the data provider is probed once, trying index names beside it. If none opens,
 * the first caller of isLocalBamFileSelecting queues a file chooser on the Swing event thread, and
 * the answer is stored and announced to the waiting CacheListeners. getBamInput then prefers the
 * local file, and getBamFileChromIndex reads the header once to map the organism's chromosomes to
 * header sequences. Shared state is guarded by the instance lock, but the dialogs run outside it.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.domainentities.core.BAMData;
import bd.domainentities.core.Sample;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.seekablestream.SeekableStream;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * The BAM or CRAM file whose reads the tracks of a sample show. It is the sample's own file,
 * read through the data provider, when that file and its index can be opened; otherwise the user
 * is asked once for a local copy of it (with its .bai or .crai index beside it).
 */
public class BAMLocalFileSelector {
    /**
     * Tried in this order, each suffix both appended to the full name and put in place of its last
     * extension.
     */
    private static final String[] INDEX_SUFFIXES = {".bai", ".crai"};

    private final Component parentComponent;
    private final ChromosomeInfo[] chromosomes;
    private final Sample sample;
    private final NgsDataProvider ngsDataProvider;
    /**
     * Listeners waiting for the question to be answered; each is told once and then dropped.
     */
    private final List<CacheListener> selectionListeners = new ArrayList<>();

    /**
     * Set on the first probe, so the provider is asked at most once, even when it finds nothing.
     */
    private boolean serverFileChecked;
    private String serverBamUri;
    private String serverIndexUri;
    private File localBamFile;
    private File localIndexFile;
    /**
     * selecting is true from queuing the dialog until it is answered; selectionDone then stays
     * true, so a cancelled or index-less choice is never asked again.
     */
    private boolean selecting;
    private boolean selectionDone;
    /**
     * Cached mapping from chromosome index to header sequence index; null until read, and reset
     * when a new local file is chosen.
     */
    private int[] chromMapping;

    public BAMLocalFileSelector(Component parentComponent, ChromosomeInfo[] chromosomes, Sample sample,
                                NgsDataProvider ngsDataProvider, SampleReviewPrivilegesState lockEditPrivs) {
        this.parentComponent = parentComponent;
        this.chromosomes = chromosomes;
        this.sample = sample;
        this.ngsDataProvider = ngsDataProvider;
    }

    /**
     * True while the user is being asked for a local file. The first call without any file starts
     * the question; the listener is told when it has been answered.
     */
    synchronized boolean isLocalBamFileSelecting(CacheListener listener) {
        // Nothing is asked when a file is already available or the question was answered; in both
        // cases selecting is already false.
        if (!isLocalBamFileAvailable() && !selectionDone) {
            // A listener registered twice is still told only once.
            if (listener != null && !selectionListeners.contains(listener)) {
                selectionListeners.add(listener);
            }
            if (!selecting) {
                selecting = true;
                // Queued rather than shown here, so the caller returns at once and the lock is not
                // held while the dialog is open; the selecting flag keeps a second call from
                // queuing another dialog.
                SwingUtilities.invokeLater(this::askForLocalFile);
            }
        }
        return selecting;
    }

    synchronized boolean isLocalBamFileAvailable() {
        // A chosen local file counts first, so the server probe is skipped once a file was chosen.
        return localBamFile != null || hasServerFile();
    }

    /**
     * The index of the BAM header's sequence for the organism's chromosome, or -1 when the file
     * has none (or there is no file).
     */
    synchronized int getBamFileChromIndex(int nxChromIndex) {
        if (chromMapping == null) {
            // A failure here or while reading the header leaves chromMapping null, so the next
            // call tries again.
            SamInputResource input = getBamInput();
            if (input == null) {
                return -1;
            }
            try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(input)) {
                chromMapping = mapChromosomes(reader.getFileHeader().getSequenceDictionary(), chromosomes);
            } catch (IOException | RuntimeException e) {
                return -1;
            }
        }
        // An index beyond the organism's chromosome list, e.g. 30 with 25 chromosomes, gives -1,
        // as an unmapped chromosome does.
        return nxChromIndex < chromMapping.length ? chromMapping[nxChromIndex] : -1;
    }

    /**
     * A new input over the file and its index, or null when there is no file to read.
     */
    synchronized SamInputResource getBamInput() {
        try {
            // Each call opens fresh streams, so the caller owns and closes what it gets; a chosen
            // local file wins over the server file.
            if (localBamFile != null) {
                SamInputResource input = SamInputResource.of(localBamFile);
                return localIndexFile == null ? input : input.index(localIndexFile);
            }
            if (hasServerFile()) {
                // If either open throws, the whole call yields null.
                SeekableStream bam = ngsDataProvider.open(serverBamUri);
                return SamInputResource.of(bam).index(ngsDataProvider.open(serverIndexUri));
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Whether the sample's own file and its index can be opened; found out once.
     */
    private boolean hasServerFile() {
        // Called only from synchronized methods, so the flag and both URIs are set under the lock.
        if (!serverFileChecked) {
            serverFileChecked = true;
            BAMData bamData = sample.dnaData().bamData();
            // Without a provider, or without a file URI for the sample, there is no server file.
            if (ngsDataProvider != null && bamData.fileDbURI().isDefined()) {
                String bamUri = bamData.fileDbURI().get();
                for (String indexUri : indexUrisOf(bamUri)) {
                    // The first candidate index that opens beside an openable file wins; later
                    // candidates are not probed.
                    if (canOpen(bamUri) && canOpen(indexUri)) {
                        serverBamUri = bamUri;
                        serverIndexUri = indexUri;
                        break;
                    }
                }
            }
        }
        return serverBamUri != null;
    }

    private static List<String> indexUrisOf(String bamUri) {
        List<String> uris = new ArrayList<>();
        // Example: dir/x.bam gives dir/x.bam.bai, dir/x.bai, dir/x.bam.crai and dir/x.crai; for
        // dir.v2/x the last dot comes before the last slash, so only the appended names are tried.
        int dot = bamUri.lastIndexOf('.');
        for (String suffix : INDEX_SUFFIXES) {
            uris.add(bamUri + suffix);
            if (dot > bamUri.lastIndexOf('/')) {
                uris.add(bamUri.substring(0, dot) + suffix);
            }
        }
        return uris;
    }

    private boolean canOpen(String uri) {
        try (SeekableStream stream = ngsDataProvider.open(uri)) {
            // An empty resource counts as missing, a failing open or length read gives false, and
            // the stream is closed either way.
            return stream.length() != 0;
        } catch (IOException e) {
            return false;
        }
    }

    private void askForLocalFile() {
        // chosen stays null when the dialog is cancelled or closed.
        File chosen = null;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select the BAM/CRAM file of " + sample.name());
        chooser.setFileFilter(new FileNameExtensionFilter("BAM/CRAM files", "bam", "cram"));
        if (chooser.showOpenDialog(parentComponent) == JFileChooser.APPROVE_OPTION) {
            chosen = chooser.getSelectedFile();
        }
        File index = chosen == null ? null : findIndex(chosen);
        if (chosen != null && index == null) {
            JOptionPane.showMessageDialog(parentComponent,
                    "No index (.bai or .crai) was found beside " + chosen.getName() + ".",
                    "BAM/CRAM file", JOptionPane.WARNING_MESSAGE);
        }
        List<CacheListener> listeners;
        // State changes under the lock only after both dialogs have closed, so other threads are
        // never blocked by a modal dialog.
        synchronized (this) {
            if (chosen != null && index != null) {
                localBamFile = chosen;
                localIndexFile = index;
                // Dropped so that the next getBamFileChromIndex reads the new file's header.
                chromMapping = null;
            }
            selecting = false;
            selectionDone = true;
            listeners = new ArrayList<>(selectionListeners);
            selectionListeners.clear();
        }
        // Listeners run outside the lock, on the event thread, and get true only if a local file
        // is now set.
        for (CacheListener listener : listeners) {
            listener.onQueryFinished(localBamFile != null);
        }
    }

    private static File findIndex(File bamFile) {
        // Same candidate order as indexUrisOf, checked on the local disk with the platform's
        // separator; the first existing regular file is returned.
        String path = bamFile.getPath();
        int dot = path.lastIndexOf('.');
        for (String suffix : INDEX_SUFFIXES) {
            File beside = new File(path + suffix);
            if (beside.isFile()) {
                return beside;
            }
            if (dot > path.lastIndexOf(File.separatorChar)) {
                File replaced = new File(path.substring(0, dot) + suffix);
                if (replaced.isFile()) {
                    return replaced;
                }
            }
        }
        return null;
    }

    /**
     * For each chromosome, the index of the sequence of the same name, with or without a "chr"
     * prefix (and M or MT for the mitochondrion); -1 when there is none.
     */
    static int[] mapChromosomes(SAMSequenceDictionary dictionary, ChromosomeInfo[] chromosomes) {
        // Each chromosome takes the first header sequence whose canonical name matches; e.g.
        // chromosome X matches chrX, and a chromosome named MT matches chrM.
        int[] mapping = new int[chromosomes.length];
        for (int c = 0; c < chromosomes.length; c++) {
            mapping[c] = -1;
            String name = canonicalName(chromosomes[c].name);
            for (SAMSequenceRecord sequence : dictionary.getSequences()) {
                if (canonicalName(sequence.getSequenceName()).equals(name)) {
                    mapping[c] = sequence.getSequenceIndex();
                    break;
                }
            }
        }
        return mapping;
    }

    private static String canonicalName(String name) {
        // Case is ignored: chrx, CHRX and x all become X, and MT, chrMT and chrM all become M.
        String upper = name.toUpperCase();
        String stripped = upper.startsWith("CHR") ? upper.substring(3) : upper;
        return stripped.equals("MT") ? "M" : stripped;
    }
}
