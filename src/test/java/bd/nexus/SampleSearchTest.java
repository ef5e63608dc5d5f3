package bd.nexus;

import bd.dataaccess.standin.StandInServer;
import bd.dbentities.query.QueryClient;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import legacy.bd.util.Pair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SampleSearchTest {

    /**
     * Empty include and exclude sets, which narrow nothing: the unfiltered search that uses them
     * returns all seven seed samples.
     */
    private static final Pair<Set<String>, Set<String>> ANY = Pair.create(Collections.emptySet(), Collections.emptySet());

    @TempDir
    Path dataDir;

    /**
     * Given to retrieveProjectSamples; shut down after each test.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    @BeforeEach
    void logIn() {
        System.setProperty(StandInServer.DATA_DIR_PROPERTY, dataDir.toString());
        NexusUser.login("user", "user123".toCharArray());
    }

    @AfterEach
    void logOut() {
        executor.shutdown();
        NexusUser.logout();
    }

    private SampleSearch.Result search(String text, Pair<Set<String>, Set<String>> status, String attributes,
                                       Map<String, String> sampleTypeToBuild, boolean descending) {
        // The 0 and 2 give a first page of two samples, as the descending search shows; the text,
        // filters, attributes and the build of each sample type come from the arguments.
        return new SampleSearch(NexusUser.user().systemProject(), 0, 2, text, ANY, ANY, status, attributes, "", "",
                sampleTypeToBuild, false,
                new QueryClient.SampleSortCriteria(QueryClient.SampleSortKey.SAMPLE_NAME, descending))
                .retrieveProjectSamples(executor);
    }

    @Test
    void searchByTextAndFiltersPagesSortedResults() {
        SampleSearch.Result byText = search("proband", ANY, "", Map.of(), false);
        // The text matches the sample name regardless of case.
        assertEquals(List.of("Proband-01"), byText.getTotalResults());
        assertEquals("Proband-01", byText.getSamples().get(0).name());

        SampleSearch.Result all = search("", ANY, "", Map.of(), true);
        // getTotalResults lists every match in sort order, while getSamples holds only the page:
        // the first two.
        assertEquals(List.of("Tumor-01", "Proband-01", "OGM-01", "NGS-01", "Mother-01", "Meth-01", "Father-01"), all.getTotalResults());
        assertEquals(List.of("Tumor-01", "Proband-01"),
                all.getSamples().stream().map(Sample::name).collect(Collectors.toList()));

        // The first set is the status to include and the second the status to exclude; together
        // with Oncology Array on GRCh38, only Tumor-01 is left.
        Pair<Set<String>, Set<String>> processed = Pair.create(Set.of(DNASampleData.PROCESSED()), Set.of(DNASampleData.UNPROCESSED()));
        SampleSearch.Result oncology = search("", processed, "", Map.of("Oncology Array", "GRCh38"), false);
        assertEquals(List.of("Tumor-01"), oncology.getTotalResults());

        Pair<Set<String>, Set<String>> unprocessed = Pair.create(Set.of(DNASampleData.UNPROCESSED()), Set.of(DNASampleData.PROCESSED()));
        // Unprocessed samples in ascending name order.
        assertEquals(List.of("Meth-01", "NGS-01", "OGM-01"), search("", unprocessed, "", Map.of(), false).getTotalResults());
    }
}
