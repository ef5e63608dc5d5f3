/*
 * Loads one sample's structural variant events. isDataMissing reports whether there is no DNA data
 * or its SV data has not been processed. call decodes the events stream with SvEventsCodec for the
 * organism, gathers them into a list and logs the count. An IOException is rethrown as a
 * CompletionException.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.domainentities.core.DNASampleData;
import bd.nexus.io.bionano.SvEventsCodec;
import bd.nexus.io.sv.SvEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

/**
 * Loads the structural variant events.
 */
public class LoadSampleSvEventsCallable extends AbstractLoadSampleEventsCallable<List<SvEvent>> {

    public LoadSampleSvEventsCallable(String sampleName,
                                      DNASampleData dnaData,
                                      OrganismInfo organism) {
        super(sampleName, "Sv events", dnaData, organism);
    }

    @Override
    public boolean isDataMissing() {
        // A null dnaData short-circuits before svData() is touched; otherwise an unprocessed SV
        // state counts as missing.
        return (dnaData == null) || !(dnaData.svData().isSvProcessed());
    }

    @Override
    public List<SvEvent> call() {
        try {
            try (InputStream eventJsonStream = dnaData.svData().eventsStream()) {
                Iterable<SvEvent> eventsIterable = SvEventsCodec.readOgm(organism, eventJsonStream);
                // The lazy iterable is fully drained inside the try block, so decoding ends before
                // the stream closes.
                List<SvEvent> eventsList = StreamSupport
                        .stream(eventsIterable.spliterator(), false)
                        .collect(Collectors.toList());
                logLoad(eventsList.size());
                return eventsList;
            }
        }
        catch(IOException e) {

            throw new CompletionException(e,
                "Could not load sv event data.");
        }
    }
}
