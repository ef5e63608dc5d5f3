/*
 * Reads and queries a project's samples through its store. Each sample is a folder under
 * samples/<name>/ holding sample.json, and lookups load Sample objects from there each time, with
 * no caching. Staging calls are handed on to Sample; transactSample turns thrown RuntimeExceptions
 * into a Scala Failure instead of letting them escape.
 */
package bd.domainentities.core;

import bd.dbentities.core.DataStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import com.google.gson.reflect.TypeToken;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.Seq;
import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;

/**
 * A project of the server: its samples live in samples/<name>/ of the store it was read from.
 */
public class Project {

    private static final String PROJECTS = "projects.json";

    private final DataStore store;
    private final String name;
    private final String owner;

    private Project(DataStore store, String name, String owner) {
        this.store = store;
        this.name = name;
        this.owner = owner;
    }

    /** The system's project: the first one the store lists in projects.json. */
    public static Project systemProject(DataStore store) {
        // Assumes projects.json exists and lists at least one project; an empty list makes get(0)
        // throw.
        List<Map<String, String>> projects = store.read(PROJECTS, new TypeToken<List<Map<String, String>>>() { }.getType());
        Map<String, String> project = projects.get(0);
        return new Project(store, project.get("name"), project.get("owner"));
    }

    public String name() {
        return name;
    }

    /** The user that processing runs for. */
    public Option<String> owner() {
        return Option.apply(owner);
    }

    /** The store of the project's samples, one folder per sample. */
    public DataStore data() {
        return store.sub("samples/" + name);
    }

    public Option<Sample> existingSample(String sampleName) {
        // Checks for sample.json rather than the folder, so a folder without its document does not
        // count as a sample.
        if (!data().exists(sampleName + "/sample.json")) {
            return Option.empty();
        }
        return Option.apply(Sample.loadSample(data(), sampleName));
    }

    /** Each named sample's display name; a name without a stored sample maps to itself. */
    public scala.collection.Map<String, Object> sampleNamesWithDisplayName(Seq<String> sampleNames) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String sampleName : JavaConversions.seqAsJavaList(sampleNames)) {
            Option<Sample> sample = existingSample(sampleName);
            // Values are typed Object only to fit the Scala map type; each one is a String.
            result.put(sampleName, sample.isDefined() ? sample.get().getDisplayName() : sampleName);
        }
        return JavaConversions.mapAsScalaMap(result);
    }

    public Seq<String> samplesWithSampleType(Seq<String> sampleTypes) {
        // A HashSet makes each sample's type check constant time.
        Set<String> types = new HashSet<>(JavaConversions.seqAsJavaList(sampleTypes));
        return sampleNames(sample -> types.contains(sample.sampleType()));
    }

    public Seq<String> duplicateSamples() {
        return sampleNames(Sample::isDuplicate);
    }

    /** Whether the sample is locked as the server has it now. */
    public boolean isSampleLocked(Sample sample) {
        // Loads a fresh copy by name rather than reading the given instance, whose document may be
        // out of date.
        return Sample.loadSample(data(), sample.name()).isLocked();
    }

    /**
     * Runs the body with the sample staged for that user and host; its changes are kept when it
     * succeeds and dropped when it fails. A refused stage or a throw comes back as the Failure.
     */
    public <T> Try<T> transactSample(Sample sample, Callable<T> body, String user, String host) {
        try {
            // Checked exceptions from the body arrive already wrapped as CompletionException, so
            // this catch sees every exception the body raises; Errors still escape.
            return new Success<>(Sample.transactSampleWithThrowRuntime(sample, body, user, host));
        } catch (RuntimeException e) {
            return new Failure<>(e);
        }
    }

    /** Gives back the stage of a sample staged here, keeping its changes. */
    public void unStageSample(Sample sample) {
        sample.unStage(false);
    }

    /** When that user holds the sample's stage, this instance becomes its holder. */
    public void setStagedSampleIfExistsForSample(Sample sample, String user) {
        Option<Tuple2<String, String>> holder = sample.isStagedBySomebody();
        // Only the user is compared; the host is taken from the stored holder, so stage() sees the
        // same user and host and this instance takes the stage over.
        if (holder.isDefined() && holder.get()._1().equals(user)) {
            sample.stage(user, holder.get()._2());
        }
    }

    private Seq<String> sampleNames(Predicate<Sample> filter) {
        List<String> result = new ArrayList<>();
        // Lists every entry of the project folder and keeps those that have sample.json and pass
        // the filter; each sample is loaded once per listing.
        for (String sampleName : data().list("")) {
            Option<Sample> sample = existingSample(sampleName);
            if (sample.isDefined() && filter.test(sample.get())) {
                result.add(sampleName);
            }
        }
        return JavaConversions.asScalaBuffer(result);
    }
}
