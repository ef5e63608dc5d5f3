package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.testutil.DialogAnswerer;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.bd.util.Pair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AllSamplesResetHelperTest {

    @TempDir
    Path dataDir;

    private Project project;

    @BeforeEach
    void logIn() {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        NexusUser.login("admin", "admin123".toCharArray());
        project = NexusUser.user().systemProject();
    }

    @AfterEach
    void logOut() {
        NexusUser.logout();
    }

    private Sample load(String name) {
        // Loads the sample again from the project each time, so the state read reflects the latest
        // staging.
        return project.existingSample(name).get();
    }

    @Test
    void resetSkipsSamplesEditedElsewhereAndReportsOnesTakenMeanwhile() throws Exception {
        // Father-01 is staged for another user before the helper checks, so the check shows
        // exactly one warning.
        load("Father-01").stage("user", "elsewhere");
        Sample mother = load("Mother-01");
        AllSamplesResetHelper helper = new AllSamplesResetHelper(List.of(load("Proband-01"), load("Father-01"), mother));

        try (DialogAnswerer dialogs = new DialogAnswerer("OK")) {
            SwingUtilities.invokeAndWait(() -> helper.checkSamplesAndWarn(new JPanel()));
            assertEquals(1, dialogs.messages().size());
        }
        // Proband-01 and Mother-01 are still free, so the helper keeps samples to reset after the
        // warning.
        assertFalse(helper.isEmpty());

        // Mother-01 is staged only after the check, so the reset itself must fail on her and
        // report her display name.
        load("Mother-01").stage("user", "elsewhere");
        List<Pair<String, Exception>> errors = helper.performReset("admin", NexusUser.host());

        assertEquals(1, errors.size());
        assertEquals(mother.getDisplayName(), errors.get(0).first);
        // Only Proband-01 loses its processed state; Father-01 and Mother-01 stay processed.
        assertFalse(load("Proband-01").dnaData().isProcessed());
        assertTrue(load("Father-01").dnaData().isProcessed());
        assertTrue(load("Mother-01").dnaData().isProcessed());
    }
}
