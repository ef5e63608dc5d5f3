/*
 * Keeps the user's Circos annotations grouped by chromosome name and converts them to and from
 * their stored database form. create deserializes stored entries into per-chromosome sets;
 * addAnnotation and removeAnnotation change those sets and then run each registered change
 * listener, while extractAnnotationsDbData flattens them back into a sorted list for saving.
 * Chromosome visibility is checked through the supplied function only when adding, so stored
 * annotations load whatever their chromosome's visibility.
 */
package bd.nexus.view.cn.drilldown.circos;

import bd.domainentities.core.CircosAnnotEntry;
import bd.domainentities.core.CircosAnnotationsDbData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import scala.collection.JavaConversions;
import scala.collection.Seq;

class CircosAnnotManager {
  private final List<Runnable> changeListeners = new ArrayList<>();
  /**
   * Called with an annotation's chromosome name on each add; a false result rejects the add.
   */
  private final Function<String, Boolean> isChromVisFunction;
  /**
   * This map collects annotations according to their associated chromosome.
   */
  private final Map<String, Set<CircosAnnotation>> annotByChrom;
  
  
  /**
   * Starts with no annotations; the map is owned by this manager and changed in place.
   */
  CircosAnnotManager(Function<String, Boolean> isChromVisFunction) {
    this(isChromVisFunction, new HashMap<>());
  }
  
  
  private CircosAnnotManager(
      Function<String, Boolean> isChromVisFunction,
      Map<String, Set<CircosAnnotation>> annotByChrom) {
    this.isChromVisFunction = isChromVisFunction;
    this.annotByChrom = annotByChrom;
  }
  
  
  static CircosAnnotManager create(
      OrganismInfo organism,
      Function<String, Boolean> isChromVisFunction,
      CircosAnnotationsDbData annotationData) {
    return new CircosAnnotManager(isChromVisFunction, createAnnotationsFromDbData(organism, annotationData));
  }
  
  
  void addChangeListener(Runnable listener) {
    changeListeners.add(listener);
  }
  
  
  private void notifyChangeListeners() {
    for (var listener: changeListeners) {
      listener.run();
    }
  }
  
  
  /**
   * Wraps the region and its text value into a CircosAnnotation, so the text is what duplicates
   * and error messages are judged by.
   */
  void addAnnotation(ValuedRegion<String> annotVr) {
    ChromosomeRegion region = annotVr.getRegion();
    addAnnotation(new CircosAnnotation(region, annotVr.getValue()));
  }
  

  /**
   * Add an annotation to the Circos plot.  Fails if the annotation already exists or if its
   * associated chromosome is not visible.
   * @param annotation New annotation to add.
   */
  private void addAnnotation(CircosAnnotation annotation) {
    String chromName = annotation.getChromRegion().chromName();
    boolean isChromVis = isChromVisFunction.apply(chromName);
    
    // The set is created before either check, so a rejected add can leave an empty set under that
    // chromosome; getChromAnnot and extraction treat it the same as no annotations.
    var chromAnnot = annotByChrom.computeIfAbsent(chromName, k -> new HashSet<>());
    // Duplicates are decided by CircosAnnotation's equals and hashCode, as the set's contains uses
    // them. This check runs first, so a duplicate on a hidden chromosome reports the duplicate
    // message.
    if (chromAnnot.contains(annotation)) {
      throw new CompletionException(annotation.getText() + " gene has already been annotated.");
    }
    
    if (!isChromVis) {
      String msg = "Unable to annotate the " + annotation.getText() + " gene, because it maps to"
          + " a chromosome not displayed in the Circos plot. Review the Circos plot preferences.";
      throw new CompletionException(msg);
    }
    
    chromAnnot.add(annotation);
    // Listeners run in registration order and only after a successful add.
    notifyChangeListeners();
  }
  
  
  /**
   * Remove an annotation from the Circos plot.
   * @param annotation Annotation to remove.
   */
  void removeAnnotation(CircosAnnotation annotation) {
    String chromName = annotation.getChromRegion().chromName();
    // Listeners fire only when something was actually removed; removing an unknown annotation is
    // silent and never consults the visibility function.
    if (annotByChrom.containsKey(chromName) && annotByChrom.get(chromName).remove(annotation)) {
      notifyChangeListeners();
    }
  }
  
  
  Set<CircosAnnotation> getChromAnnot(String chromName) {
    // Returns the stored set itself, so changes made through it skip the listeners; a chromosome
    // with no entry gets an unmodifiable empty set.
    return annotByChrom.getOrDefault(chromName, Collections.emptySet());
  }
  
  
  private static Map<String, Set<CircosAnnotation>> createAnnotationsFromDbData(
      final OrganismInfo organism, CircosAnnotationsDbData annotationData) {
    List<CircosAnnotEntry> annotationsFromDb =
        JavaConversions.seqAsJavaList(annotationData.annotations());
    
    var annotByChrom = new HashMap<String, Set<CircosAnnotation>>();
    
    // Entries are added without a visibility check or listener call, and an entry equal to an
    // earlier one collapses into it.
    for (var dbAnnotation: annotationsFromDb) {
      ChromosomeRegion chromRegion =
          ChromosomeRegion.deserialize(organism, dbAnnotation.chromRegion());

      String chromName = chromRegion.chromName();
      var chromAnnotSet = annotByChrom.computeIfAbsent(chromName, k -> new HashSet<>());
      
      chromAnnotSet.add(new CircosAnnotation(chromRegion, dbAnnotation.text()));
    }
    
    return annotByChrom;
  }
  
  
  /**
   * Relies on CircosAnnotation's natural ordering, so the saved order does not depend on HashMap
   * iteration order.
   */
  CircosAnnotationsDbData extractAnnotationsDbData() {
    // Transform the annotations into a flat, sorted list of annotation database entries.
    List<CircosAnnotEntry> annotEntryList = annotByChrom.values().stream()
        .flatMap(Collection::stream)
        .sorted()
        .map(annot -> new CircosAnnotEntry(
            annot.getChromRegion().serialize(),
            annot.getText()))
        .collect(Collectors.toList());
    
    // Wraps the Java list as a Scala buffer because the database data class takes a Scala Seq.
    Seq<CircosAnnotEntry> annotEntrySeq = JavaConversions.asScalaBuffer(annotEntryList);
    return new CircosAnnotationsDbData(annotEntrySeq);
  }
  
}
