/*
 * Background loader that turns the chosen samples into aggregate-view samples for a tab.
 * doInBackground rejects an empty list, checks that every sample shares the first sample's
 * organism and build, loads organism info once, and then loads calls for each sample in turn. It
 * publishes one value per sample so process can move the tab's progress bar, and it stops early
 * once the tab is closed. done passes the result to the tab unless the tab is closed, shows a
 * build mismatch as an HTML message in the tab, and rethrows any other failure as an unchecked
 * exception.
 */
package bd.nexus.view.cn.aggview;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SimpleOrganismInfo;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.SwingWorker;
import legacy.bd.util.CompletionException;

public class AggViewSampleLoader
        extends SwingWorker<AggViewSampleLoader.LoadedSamples, Boolean> {

    private final AggViewTabPanel avTabPanel;
    private final List<Sample> samples;

    /**
     * Pairs the shared organism info with the loaded samples so doInBackground can return both to
     * done in one value.
     */
    static class LoadedSamples {

        private final OrganismInfo organismInfo;
        private final List<AggViewSample> avSamples;

        LoadedSamples(OrganismInfo organismInfo, List<AggViewSample> avSamples) {
            this.organismInfo = organismInfo;
            this.avSamples = avSamples;
        }
    }

    public AggViewSampleLoader(AggViewTabPanel avTabPanel, List<Sample> samples) {
        this.avTabPanel = avTabPanel;
        this.samples = samples;
    }

    /**
     * Marks failures whose message is user-facing HTML; done shows these in the tab instead of
     * rethrowing them.
     */
    private static class MsgException extends Exception {

        MsgException(String message) {
            super(message);
        }
    }

    @Override
    protected LoadedSamples doInBackground() throws MsgException {

        PrintStream out = System.out;

        if (samples.isEmpty()) {
            String msg = "No samples for aggregate view (shouldn't be possible to get here).";
            throw new IllegalStateException(msg);
        }

        // Ensure all samples have the same organism and build.
        DNASampleData firstData = samples.get(0).dnaData();
        String organismName = firstData.getOrganism();
        String buildName = firstData.getBuild();

        // Starts at 1 because sample 0 supplies the reference; one sample differing in organism or
        // build fails the whole load.
        for (int s = 1; s < samples.size(); ++s) {
            DNASampleData data = samples.get(s).dnaData();
            if (!data.getOrganism().equals(organismName) || !data.getBuild().equals(buildName)) {
                throw new MsgException(makeBuildMismatchMessage());
            }
        }

        ResourceStore resourceStore = NexusUser.user().resourceStore();

        // Load OrganismInfo.
        OrganismInfo organismInfo = SimpleOrganismInfo.getOrganismInfo(
                organismName, buildName, resourceStore, true, true
        );

        out.println("AggViewSampleLoader: loaded organismInfo (" + organismName + ", "
                + buildName + ")");

        // Load DNA data for each sample.
        ArrayList<AggViewSample> avSamples = new ArrayList<>(samples.size());
        for (Sample sample : samples) {
            // Checked before each sample; after a break the partial list is still returned, and
            // done drops it because the same flag is set.
            if (avTabPanel.isAlreadyClosed) {
                break;
            }
            AggViewSample avSample = new AggViewSample(organismInfo, sample);
            avSample.loadProcessingTypes();
            avSample.loadCopyNumberCalls();
            avSample.loadZygosityCalls();
            avSample.finalizeCalls();

            avSamples.add(avSample);
            // One true value per finished sample; the values carry no data beyond their count.
            publish(true); // Update progress bar.
        }

        return new LoadedSamples(organismInfo, avSamples);
    }

    protected void process(List<Boolean> chunks) {

        // Several published values can reach one process call, so progress grows by the batch
        // size: three samples done before it runs give one call of 3.
        avTabPanel.incrementProgress(chunks.size());
    }

    protected void done() {

        try {
            LoadedSamples loaded = get();
            if (!avTabPanel.isAlreadyClosed) {
                avTabPanel.setSamples(loaded.organismInfo, loaded.avSamples);
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException("Unexpected InterruptedException");
        } catch (ExecutionException e) {
            // The cause is unwrapped so a MsgException can be told apart from other failures; any
            // other Exception goes out as CompletionException, and a non-Exception Throwable as
            // RuntimeException.
            Throwable cause = e.getCause();
            if (!(cause instanceof MsgException)) {
                if (cause instanceof Exception) {
                    throw new CompletionException((Exception) cause);
                } else {
                    throw new RuntimeException(cause);
                }
            }
            // Only reached for MsgException, whose message is the HTML built by
            // makeBuildMismatchMessage.
            avTabPanel.setMessage("text/html", cause.getMessage());
        }
    }

    /**
     * Lists every sample's organism, build, type, display name and name in a table, so the user
     * can see which samples differ; the values are inserted into the HTML unescaped.
     */
    private String makeBuildMismatchMessage() {
        StringBuilder sb = new StringBuilder();

        sb.append("<html>\n");
        sb.append("<p><b>All samples for the aggregate view must have the same organism and genome build.</b></p>\n");
        sb.append("<p><i>To proceed, close this tab, adjust the query on the Home tab, and launch a new aggregate view.</i><p>\n");
        sb.append("\n");
        sb.append("<table>\n");
        sb.append("<tr><th>Organism</th><th>Build</th><th>Sample Type</th><th>Display Name</th><th>Sample Name</th></tr>\n");
        for (Sample sample : samples) {
            DNASampleData data = sample.dnaData();
            sb.append("<tr><td>");
            sb.append(data.getOrganism());
            sb.append("</td><td>");
            sb.append(data.getBuild());
            sb.append("</td><td>");
            sb.append(sample.sampleType());
            sb.append("</td><td>");
            sb.append(sample.getDisplayName());
            sb.append("</td><td>");
            sb.append(sample.name());
            sb.append("</td></tr>\n");
        }
        sb.append("</table>\n");
        sb.append("</html>\n");
        return sb.toString();
    }

    /**
     * A sample qualifies if it has either copy-number calls or SNP calls; one of the two is
     * enough.
     */
    public static boolean sampleHasDataForAggView(Sample s) {

        DNASampleData dnaSampleData = s.dnaData();

        return (dnaSampleData.hasCNCalls() || dnaSampleData.hasSNPCalls());
    }
}
