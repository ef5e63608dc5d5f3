/*
 * Checks the usage warning text built from the stored warning setting, in percentage mode and in
 * count mode. It also checks the per-sample-class usage taken from the logged-in admin's usage,
 * where the Array class has a maximum of zero. Each test uses its own temporary data directory and
 * an admin login.
 */
package bd.nexus.upload;

import bd.dataaccess.standin.StandInServer;
import bd.domainentities.core.LicenseWarningUsageApi;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.ProcessingUsageConfig;

import java.nio.file.Path;
import java.util.List;

import bd.nexus.upload.LoadingUsageWarnings.SampleClassUsage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadingUsageWarningsTest {

    @TempDir
    Path dataDir;

    @BeforeEach
    void logIn() {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        NexusUser.login("admin", "admin123".toCharArray());
    }

    @AfterEach
    void logOut() {
        NexusUser.logout();
    }

    @Test
    void warningsFollowTheStoredModeAndTheLicenceAllowsNothing() {
        ProcessingUsageConfig config = new ProcessingUsageConfig(NexusUser.user().systemDataStore());
        config.setUsageWarningAndThresholdSetting(LicenseWarningUsageApi.PERCENTAGE(), 90);
        // Rebuilt from the data store so the checks below read the saved setting rather than the
        // object it was set on.
        config = new ProcessingUsageConfig(NexusUser.user().systemDataStore());
        // With a percentage threshold of 90, 95 of 100 is 95 percent and warns, while 89 of 100
        // gives an empty message.
        assertEquals("Warning: Reached 95% of maximum allowed sample processing count.",
                LoadingUsageWarnings.generateWarningMsg(config, 95, 100));
        assertEquals("", LoadingUsageWarnings.generateWarningMsg(config, 89, 100));

        // With a count threshold of 10, 90 used of 100 leaves 10 to go and gives the count-style
        // message.
        config.setUsageWarningAndThresholdSetting(LicenseWarningUsageApi.COUNT_BASED(), 10);
        assertEquals("Warning: Your license allows a maximum of 100 processed samples and 90 samples have already been processed.",
                LoadingUsageWarnings.generateWarningMsg(config, 90, 100));

        List<SampleClassUsage> usage = LoadingUsageWarnings.fetchUsageBySampleClass(NexusUser.user().usage());
        SampleClassUsage array = usage.stream().filter(u -> u.getSampleClass().equals("Array")).findFirst().get();
        // Array reports 4 processed against a maximum of 0, and that zero maximum yields neither a
        // warning nor any table rows.
        assertEquals(4, array.getCurrentCount());
        assertEquals(0, array.getMaxCount());
        assertEquals("", LoadingUsageWarnings.generateWarningMsg(config, array.getCurrentCount(), array.getMaxCount()));
        assertTrue(LoadingUsageWarnings.generateUsageWarningTable(config, usage).isEmpty());
    }
}
