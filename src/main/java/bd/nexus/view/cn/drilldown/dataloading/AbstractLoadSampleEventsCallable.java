/*
 * Base for background loaders of one kind of sample events. It holds the sample name, DNA data and
 * organism for the subclass's call() and logs how many events were loaded. Callers check
 * isDataMissing first and skip submitting when it is true, as LoadSampleDataFutures does with its
 * structural-variant loader.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.domainentities.core.DNASampleData;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Loads one kind of events of a sample in the background.
 */
public abstract class AbstractLoadSampleEventsCallable<T> implements Callable<T> {

    private static final Logger LOG = Logger.getLogger(AbstractLoadSampleEventsCallable.class.getName());

    protected final String sampleName;
    protected final String dataDescription;
    protected final DNASampleData dnaData;
    protected final OrganismInfo organism;

    protected AbstractLoadSampleEventsCallable(String sampleName, String dataDescription, DNASampleData dnaData,
                                               OrganismInfo organism) {
        this.sampleName = sampleName;
        this.dataDescription = dataDescription;
        this.dnaData = dnaData;
        this.organism = organism;
    }

    /** True when the sample has none of these events to load. */
    public abstract boolean isDataMissing();

    protected void logLoad(int count) {
        // The supplier defers building the message until INFO logging is enabled for this logger.
        LOG.info(() -> sampleName + ": loaded " + count + " " + dataDescription);
    }
}
