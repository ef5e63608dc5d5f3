/*
 * Runs startProcess on the existing sample "Proband-01" in the logged-in user's system project and
 * checks three outcomes: unchanged settings, an unknown setting and a changed gender. startProcess
 * returns a pair whose first element says whether processing started and whose second is the
 * message shown to the user. Each test gets a fresh temporary data directory and logs in as an
 * ordinary user before reading the system project.
 */
package bd.nexus.process;

import bd.dataaccess.standin.StandInServer;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;

import java.nio.file.Path;

import legacy.bd.util.Pair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartProcessingModelTest {

    private static final String SETTING = "CytoScan HD Constitutional";

    @TempDir
    Path dataDir;

    private Project project;

    @BeforeEach
    void logIn() {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        NexusUser.login("user", "user123".toCharArray());
        project = NexusUser.user().systemProject();
    }

    @AfterEach
    void logOut() {
        NexusUser.logout();
    }

    /**
     * The sample's type model is looked up by the sample's own type name; only gender and setting
     * vary between calls.
     */
    private Pair<Boolean, String> process(String gender, String setting) {
        Sample sample = project.existingSample("Proband-01").get();
        SampleTypeModel type = SampleTypeModel.getLoadedSampleType(sample.sampleType());
        return new StartProcessingModel().startProcess(project, sample, type, gender, "", setting, "", "");
    }

    @Test
    void unchangedSettingsAreNotProcessedAndChangedOnesMeetTheExpiredLicence() {
        Pair<Boolean, String> same = process("Female", SETTING);
        assertFalse(same.first);
        assertEquals("Warning: Sample will not be processed. None of the settings were changed.", same.second);
        // Blank gender and setting give the same "nothing changed" message as restating Female
        // with SETTING, so blanks count as unchanged.
        assertEquals(same.second, process("", "").second);

        Pair<Boolean, String> unknown = process("Female", "No Such Setting");
        assertFalse(unknown.first);
        assertTrue(unknown.second.startsWith("Error: "), unknown.second);
        // The failed run with the unknown setting leaves the sample's existing processed data in
        // place.
        assertTrue(project.existingSample("Proband-01").get().dnaData().isProcessed());

        // A gender change passes the unchanged check but fails with a licence error. Rereading the
        // sample shows the new gender Male was still stored and nothing was left pending.
        Pair<Boolean, String> regendered = process("Male", SETTING);
        assertFalse(regendered.first);
        assertTrue(regendered.second.startsWith("Error: ") && regendered.second.toLowerCase().contains("licen"), regendered.second);
        Sample sample = project.existingSample("Proband-01").get();
        assertEquals("Male", sample.factorValue(Sample.GENDER()));
        assertFalse(sample.dnaData().isPending());
    }
}
