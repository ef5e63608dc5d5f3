/*
 * Works out the CRAM reference state for a BAM or CRAM input. updateRefState opens the input with
 * an htsjdk reader and answers a BAM state for non-CRAM files. For CRAM files it derives a
 * reference filename from the header and asks the cache, together with the resource and UI
 * collaborators, for a state. Absent results are remembered per manager instance by filename, and
 * read failures come back as unavailable states rather than exceptions.
 */
package bd.nexus.view.cn.drilldown.cram;

import bd.dbentities.core.ResourceStore;
import bd.nexus.msbam.CramRefUtil;
import bd.nexus.operations.cram.CramRefBamState;
import bd.nexus.operations.cram.CramRefResource;
import bd.nexus.operations.cram.CramRefResourceServer;
import bd.nexus.operations.cram.CramRefState;
import bd.nexus.operations.cram.CramRefUnavailableState;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JComponent;

import legacy.bd.util.CompletionException;

/**
 * Manages the CRAM reference information in a UI.
 * <p>Given a SamInputResource, checks the reference state of the associated CRAM file.
 * Queries the UiCramRefCache, the CramRefResourceServer and the UI via CramRefUi to
 * provide a suitable CRAM reference file to be applied to the CRAM file if possible.</p>
 */
public class UiCramRefManager {

    /**
     * SILENT stringency keeps htsjdk from reporting validation problems while only the header is
     * being read.
     */
    private static final ValidationStringency VALIDATION_STRINGENCY = ValidationStringency.SILENT;

    /**
     * Wires the shared cache singleton, a resource server scoped to the given species and build,
     * and dialog-based UI parented on the given component.
     */
    public static UiCramRefManager create(ResourceStore resourceStore, String speciesName, String buildName,
                                          JComponent dialogParent) {
        UiCramRefCache cramRefCache = UiCramRefCache.getSingletonInstance();
        CramRefResource cramRefResource = new CramRefResourceServer(resourceStore, speciesName, buildName);
        CramRefUi cramRefUi = new CramRefUiDialogs(dialogParent);
        return new UiCramRefManager(cramRefCache, cramRefResource, cramRefUi);
    }
    /**
     * Maps a reference filename to its absent state, and holds only absent states, so repeated
     * lookups of a missing reference skip the cache and UI.
     */
    private final HashMap<String, CramRefState> cramRefAlreadyAbsent = new HashMap<>();
    private final UiCramRefCache cramRefCache;
    private final CramRefResource cramRefResource;
    private final CramRefUi cramRefUi;

    /**
     * Always returns a state: IOException, SAMException and CompletionException each become a
     * CramRefUnavailableState. Try-with-resources closes the reader once the header has been used.
     */
    public CramRefState updateRefState(SamInputResource samInput) {
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault()
                                                         .validationStringency(VALIDATION_STRINGENCY);

        try (
                SamReader reader = readerFactory.open(samInput)
                ) {

            if (reader.type() == SamReader.Type.CRAM_TYPE) {
                return updateCramRefState(reader.getFileHeader());
            } else {
                return new CramRefBamState();
            }
        } catch (IOException e) {
            String message = "Unable to read CRAM file header: " + e.getMessage();
            return new CramRefUnavailableState(message);

        } catch (SAMException e) {
            // A wrapped FileNotFoundException gives the short text "Unable to read BAM/CRAM file
            // header (file not found)."; any other cause uses the exception's own message.
            String details = (e.getCause() instanceof FileNotFoundException) ? "file not found" : e.getMessage();
            String message = "Unable to read BAM/CRAM file header (" + details + ").";
            return new CramRefUnavailableState(message);

        } catch (CompletionException e) {
            return new CramRefUnavailableState(e.getMessage());
        }
    }

    /**
     * Checks the local absent map first and falls back to the shared cache only on a miss.
     */
    private CramRefState updateCramRefState(SAMFileHeader fHeader) {
        String filename = CramRefUtil.cramRefFilenameFromHeader(fHeader);
        CramRefState cramRefState = cramRefAlreadyAbsent.get(filename);
        if (cramRefState == null) {
            cramRefState = cramRefCache.updateCramRefState(cramRefResource, cramRefUi, filename);
            // Found or other non-absent states are not stored here, so later calls with the same
            // filename consult the cache again.
            if (cramRefState.isCramRefAbsent() ) {
                cramRefAlreadyAbsent.put(filename, cramRefState);
            }
        }
        return cramRefState;
    }

    public UiCramRefManager(UiCramRefCache cramRefCache, CramRefResource cramRefResource, CramRefUi cramRefUi) {
        this.cramRefCache = cramRefCache;
        this.cramRefResource = cramRefResource;
        this.cramRefUi = cramRefUi;
    }
}
