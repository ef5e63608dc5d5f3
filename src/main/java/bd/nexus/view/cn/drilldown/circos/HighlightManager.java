/*
 * Tracks which plot element is highlighted, so that at most one element of one entity type is
 * highlighted at a time. Callers hand a painted entity to the visitor from
 * getSingleEntityHighlighter. Its visit method first empties the store of every other entity type,
 * then makes the given element the only entry in the store for its own type. Each store that
 * actually changes runs every registered listener, so one visit can fire listeners several times:
 * once per non-empty store cleared, and once more when the new highlight differs. The is/get
 * methods are read-only lookups.
 */
package bd.nexus.view.cn.drilldown.circos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Maintains mutually exclusive semantic highlighting on the chromosomal plot data elements, for use in the
 * interactive data visualization.
 */
class HighlightManager {

    /**
     * Shared empty defaults returned for chromosome indexes or event ids that have no entry, so
     * lookups never see null and allocate nothing.
     */
    private static final Set<Integer> EMPTY_INDEXES = Collections.emptySet();

    private static final EnumSet<TranslocHalfSide> NO_TRANSLOC_HALVES = EnumSet.noneOf(TranslocHalfSide.class);

    private static final Set<CircosAnnotation> NO_ANNOTATIONS = Collections.emptySet();

    /**
     * The one visitor instance handed out by getSingleEntityHighlighter; as an inner class it
     * writes straight into this manager's stores.
     */
    private final SingleEntityHighlighter singleEntityHighlighter = new SingleEntityHighlighter();

    /**
     * Listeners run synchronously in registration order on every change that takes effect; there
     * is no removal, and a listener added twice runs twice.
     */
    private final ArrayList<Runnable> changeListeners = new ArrayList<>();

    private final HashSet<Integer> highlightedChromosomes = new HashSet<>();

    /**
     * Keyed by visible chromosome index, holding call indexes. After any highlight it holds at
     * most one key with a one-element immutable set, and the SNP and sequence-variant maps below
     * have the same shape.
     */
    private final HashMap<Integer, Set<Integer>> highlightedCnEvents = new HashMap<>();

    private final HashMap<Integer, Set<Integer>> highlightedSnpEvents = new HashMap<>();

    private final HashMap<Integer, Set<Integer>> highlightedSeqVarEvents = new HashMap<>();

    /**
     * Breakends are matched by their own id, so no per-chromosome map is needed.
     */
    private final HashSet<BreakendId> highlightedBreakends = new HashSet<>();

    // support for highlighting one or both ends of a translocation
    private final HashMap<UUID, EnumSet<TranslocHalfSide>> highlightedTranslocHalves = new HashMap<>();

    /**
     * Keyed by visible chromosome index; contains checks match annotations by CircosAnnotation
     * equality.
     */
    private final HashMap<Integer, Set<CircosAnnotation>> highlightedAnnotations = new HashMap<>();

    // annotated deletions get highlighted separately, as elements of the annotation and deletion ring segments
    private final HashMap<Integer, Set<CircosAnnotation>> highlightedAnnotDelXs = new HashMap<>();

    /**
     * Listeners run on the calling thread, inside whichever visit or clear caused the change.
     */
    void addChangeListener(Runnable changeListener) {
        changeListeners.add(changeListener);
    }

    boolean isChromosomeHighlighted(Integer visChromIndex) {
        return highlightedChromosomes.contains(visChromIndex);
    }

    /**
     * An index with no entry falls back to the empty default, so an unknown chromosome or call
     * simply reads as not highlighted.
     */
    boolean isCnEventHighlighted(Integer visChromIndex, Integer callIndex) {
        return highlightedCnEvents.getOrDefault(visChromIndex, EMPTY_INDEXES).contains(callIndex);
    }

    boolean isSnpEventHighlighted(Integer visChromIndex, Integer snpCallIndex) {
        return highlightedSnpEvents.getOrDefault(visChromIndex, EMPTY_INDEXES).contains(snpCallIndex);
    }

    boolean isSeqVarEventHighlighted(Integer visChromIndex, Integer callIndex) {
        return highlightedSeqVarEvents.getOrDefault(visChromIndex, EMPTY_INDEXES).contains(callIndex);
    }

    boolean isBreakendHighlighted(BreakendId breakendId) {
        return highlightedBreakends.contains(breakendId);
    }

    /**
     * Returns the stored EnumSet itself or the shared empty constant, so modifying the result
     * would alter the highlight state or the constant; an id that is not highlighted gives an
     * empty set, never null.
     */
    EnumSet<TranslocHalfSide> getHighlightedTranslocHalves(UUID svEventId) {
        return highlightedTranslocHalves.getOrDefault(svEventId, NO_TRANSLOC_HALVES);
    }

    boolean isAnnotationHighlighted(Integer visChromIndex, CircosAnnotation annotation) {
        return highlightedAnnotations.getOrDefault(visChromIndex, NO_ANNOTATIONS).contains(annotation);
    }

    boolean isAnnotDelXHighlighted(Integer visChromIndex, CircosAnnotation annotation) {
        return highlightedAnnotDelXs.getOrDefault(visChromIndex, NO_ANNOTATIONS).contains(annotation);
    }

    /**
     * Visiting a painted entity with this visitor replaces whatever is highlighted with that one
     * entity.
     */
    PaintedEntityVisitor getSingleEntityHighlighter() {
        return singleEntityHighlighter;
    }

    /**
     * Highlights a single entity, based on coverage of all {@link PaintedEntityVisitor} methods.
     * The implementation ensures all previous highlights on all entity types other
     * than the current one are cleared.
     */
    private class SingleEntityHighlighter extends PaintedEntityVisitorAdapter {

        /**
         * Every visit follows the same order: read the ids, clear the other seven types, then set
         * this type. The own-type store is left for the highlight step to compare against, so
         * selecting the element that is already highlighted fires no listener for that type.
         */
        @Override
        public void visit(PaintedChromosome paintedChromosome) {
            Integer visChromIndex = paintedChromosome.getVisChromIndex();
            // mutually exclusive selection only implemented on the current selection type
            clearHighlightsExcept(EntityType.CHROMOSOME);
            highlightSingleChromosome(visChromIndex);
        }

        @Override
        public void visit(PaintedCnEvent paintedCnEvent) {
            Integer visChromIndex = paintedCnEvent.getVisChromIndex();
            Integer callIndex = paintedCnEvent.getCallIndex();
            // mutually exclusive selection only implemented on the current selection type
            clearHighlightsExcept(EntityType.CN_EVENT);
            highlightSingleCnEvent(visChromIndex, callIndex);
        }

        @Override
        public void visit(PaintedSnpEvent paintedSnpEvent) {
            Integer visChromIndex = paintedSnpEvent.getVisChromIndex();
            Integer snpCallIndex = paintedSnpEvent.getSnpCallIndex();
            // mutually exclusive selection only implemented on the current selection type
            clearHighlightsExcept(EntityType.SNP_EVENT);
            highlightSingleSnpEvent(visChromIndex, snpCallIndex);
        }

        @Override
        public void visit(PaintedSeqVarEvent paintedSeqVarEvent) {
            Integer visChromIndex = paintedSeqVarEvent.getVisChromIndex();
            Integer callIndex = paintedSeqVarEvent.getCallIndex();
            // mutually exclusive selection only implemented on the current selection type
            clearHighlightsExcept(EntityType.SEQ_VAR_EVENT);
            highlightSingleSeqVarEvent(visChromIndex, callIndex);
        }

        @Override
        public void visit(PaintedBreakend paintedBreakend) {
            BreakendId breakendId = paintedBreakend.getBreakendId();
            // mutually exclusive selection only implemented on the current selection type
            clearHighlightsExcept(EntityType.BREAKEND);
            highlightSingleBreakend(breakendId);
        }

        @Override
        public void visit(PaintedTranslocHalf paintedTranslocHalf) {
            UUID svEventId = paintedTranslocHalf.getSvEventId();
            TranslocHalfSide halfSide = paintedTranslocHalf.getHalfSide();
            // mutually exclusive selection only implemented on the current selection type
            clearHighlightsExcept(EntityType.TRANSLOC_HALF);
            highlightSingleTranslocHalf(svEventId, halfSide);
        }

        @Override
        public void visit(PaintedAnnotation paintedAnnotation) {
            Integer visChromIndex = paintedAnnotation.getVisChromIndex();
            CircosAnnotation annotation = paintedAnnotation.getAnnotation();
            // mutually exclusive selection only implemented on the current selection type
            clearHighlightsExcept(EntityType.ANNOTATION);
            highlightSingleAnnotation(visChromIndex, annotation);
        }

        @Override
        public void visit(PaintedAnnotDelX paintedAnnotDelX) {
            Integer visChromIndex = paintedAnnotDelX.getVisChromIndex();
            CircosAnnotation annotation = paintedAnnotDelX.getAnnotation();
            // mutually exclusive selection only implemented on the current selection type
            clearHighlightsExcept(EntityType.ANNOT_DEL_X);
            highlightSingleAnnotDelX(visChromIndex, annotation);
        }
    }

    /**
     * Empties all eight stores; listeners run once per store that had entries, so nothing fires
     * when nothing was highlighted.
     */
    void clearHighlights() {
        clearHighlights(EnumSet.allOf(EntityType.class));
    }

    private void clearHighlightsExcept(EntityType doNotClearType) {
        // complementOf yields every constant except the one passed; for example, CN_EVENT gives
        // the other seven types.
        EnumSet<EntityType> typesToClear = EnumSet.complementOf(EnumSet.of(doNotClearType));
        clearHighlights(typesToClear);
    }

    /**
     * Iterates in enum declaration order, so when several stores are cleared their listener calls
     * come chromosome first, then CN, SNP and so on.
     */
    private void clearHighlights(Set<EntityType> entityTypes) {
        for (EntityType entityType: entityTypes) {
            entityType.clearHighlights(this);
        }
    }

    /**
     * Maps each entity type to the clear method for its store. A new highlightable type needs a
     * constant here, a store, a clear method and a visit override, otherwise clearHighlights() and
     * the mutual exclusion would skip it.
     */
    private enum EntityType {

        CHROMOSOME {
            @Override
            void clearHighlights(HighlightManager highlightManager) {
                highlightManager.clearChromosomeHighlights();
            }
        },

        CN_EVENT  {
            @Override
            void clearHighlights(HighlightManager highlightManager) {
                highlightManager.clearCnEventHighlights();
            }
        },

        SNP_EVENT {
            @Override
            void clearHighlights(HighlightManager highlightManager) {
                highlightManager.clearSnpEventHighlights();
            }
        },

        SEQ_VAR_EVENT {
            @Override
            void clearHighlights(HighlightManager highlightManager) {
                highlightManager.clearSeqVarEventHighlights();
            }
        },

        BREAKEND {
            @Override
            void clearHighlights(HighlightManager highlightManager) {
                highlightManager.clearBreakendHighlights();
            }
        },

        TRANSLOC_HALF {
            @Override
            void clearHighlights(HighlightManager highlightManager) {
                highlightManager.clearTranslocHalfHighlights();
            }
        },

        ANNOTATION {
            @Override
            void clearHighlights(HighlightManager highlightManager) {
                highlightManager.clearAnnotationHighlights();
            }
        },

        ANNOT_DEL_X {
            @Override
            void clearHighlights(HighlightManager highlightManager) {
                highlightManager.clearAnnotDelXHighlights();
            }
        };

        abstract void clearHighlights(HighlightManager highlightManager);
    }

    /**
     * Each clear method notifies only when its store had entries, so clearing an empty store runs
     * no listener.
     */
    private void clearChromosomeHighlights() {
        if (!highlightedChromosomes.isEmpty()) {
            highlightedChromosomes.clear();
            notifyChangeListeners();
        }
    }

    private void clearCnEventHighlights() {
        if (!highlightedCnEvents.isEmpty()) {
            highlightedCnEvents.clear();
            notifyChangeListeners();
        }
    }

    private void clearSnpEventHighlights() {
        if (!highlightedSnpEvents.isEmpty()) {
            highlightedSnpEvents.clear();
            notifyChangeListeners();
        }
    }

    private void clearSeqVarEventHighlights() {
        if (!highlightedSeqVarEvents.isEmpty()) {
            highlightedSeqVarEvents.clear();
            notifyChangeListeners();
        }
    }

    private void clearBreakendHighlights() {
        if (!highlightedBreakends.isEmpty()) {
            highlightedBreakends.clear();
            notifyChangeListeners();
        }
    }

    private void clearTranslocHalfHighlights() {
        if (!highlightedTranslocHalves.isEmpty()) {
            highlightedTranslocHalves.clear();
            notifyChangeListeners();
        }
    }

    private void clearAnnotationHighlights() {
        if (!highlightedAnnotations.isEmpty()) {
            highlightedAnnotations.clear();
            notifyChangeListeners();
        }
    }

    private void clearAnnotDelXHighlights() {
        if (!highlightedAnnotDelXs.isEmpty()) {
            highlightedAnnotDelXs.clear();
            notifyChangeListeners();
        }
    }

    /**
     * Takes a primitive int, so the Integer from the visitor is unboxed here and a null index
     * would throw NullPointerException.
     */
    private void highlightSingleChromosome(int visChromIndex) {
        // With {4} stored, visiting index 4 changes nothing and fires no listener, while visiting
        // 5 clears the set, stores {5} and notifies.
        if (highlightedChromosomes.size() != 1 || !highlightedChromosomes.contains(visChromIndex)) {
            highlightedChromosomes.clear();
            highlightedChromosomes.add(visChromIndex);
            notifyChangeListeners();
        }
    }

    /**
     * Listeners run in order on this thread; an exception from one skips the rest and propagates
     * out of the visit call.
     */
    private void notifyChangeListeners() {
        for (Runnable changeListener: changeListeners) {
            changeListener.run();
        }
    }

    private void highlightSingleCnEvent(Integer visChromIndex, Integer callIndex) {
        highlightSingleCallIndex(highlightedCnEvents, visChromIndex, callIndex);
    }

    private void highlightSingleSnpEvent(Integer visChromIndex, Integer snpCallIndex) {
        highlightSingleCallIndex(highlightedSnpEvents, visChromIndex, snpCallIndex);
    }

    private void highlightSingleSeqVarEvent(Integer visChromIndex, Integer seqVarCallIndex) {
        highlightSingleCallIndex(highlightedSeqVarEvents, visChromIndex, seqVarCallIndex);
    }

    /**
     * Shared by the CN, SNP and sequence-variant paths; the map argument selects which store is
     * replaced.
     */
    private void highlightSingleCallIndex(HashMap<Integer, Set<Integer>> highlightedCallIndexes,
                                          Integer visChromIndex, Integer callIndex) {
        if (!isOnlyCallIndexHighlighted(highlightedCallIndexes, visChromIndex, callIndex)) {
            highlightedCallIndexes.clear();  // clear previous highlights from other chromosomes and other callIndexes
            // The stored set is an immutable singleton, and adding to it would throw
            // UnsupportedOperationException, so every change replaces the whole entry.
            highlightedCallIndexes.put(visChromIndex, Collections.singleton(callIndex));
            notifyChangeListeners();
        }
    }

    /**
     * True only when the map has one chromosome and that chromosome's set is exactly {callIndex}.
     * For example, {3: {7}} with (3, 7) gives true; (3, 8) or (2, 7) gives false, and an empty map
     * gives false.
     */
    private boolean isOnlyCallIndexHighlighted(HashMap<Integer, Set<Integer>> highlightedCallIndexes,
                                               Integer visChromIndex, Integer callIndex) {
        boolean isOnlyCallIndexHighlighted = false;
        // With more than one chromosome in the map the answer is false, even if this chromosome's
        // entry matches.
        if (highlightedCallIndexes.size() == 1) {
            Set<Integer> highlightedCalls = highlightedCallIndexes.getOrDefault(visChromIndex, EMPTY_INDEXES);
            isOnlyCallIndexHighlighted = (highlightedCalls.size() == 1 && highlightedCalls.contains(callIndex));
        }
        return isOnlyCallIndexHighlighted;
    }

    private void highlightSingleBreakend(BreakendId breakendId) {
        if (highlightedBreakends.size() != 1 || !highlightedBreakends.contains(breakendId)) {
            highlightedBreakends.clear();
            highlightedBreakends.add(breakendId);
            notifyChangeListeners();
        }
    }

    /**
     * Replacing the map with one entry for one side means selecting the other half of the same
     * translocation drops the first. Through this path at most one half is highlighted, although
     * the EnumSet could hold both.
     */
    private void highlightSingleTranslocHalf(UUID svEventId, TranslocHalfSide halfSide) {
        if (!isOnlyTranslocHalfHighlighted(svEventId, halfSide)) {
            highlightedTranslocHalves.clear();  // clear previous highlights on other elements
            highlightedTranslocHalves.put(svEventId, EnumSet.of(halfSide));
            notifyChangeListeners();
        }
    }

    /**
     * Same test as for call indexes: one event id in the map, and its set holds exactly this side.
     */
    private boolean isOnlyTranslocHalfHighlighted(UUID svEventId, TranslocHalfSide halfSide) {
        boolean isOnlyHighlighted = false;
        if (highlightedTranslocHalves.size() == 1) {
            EnumSet<TranslocHalfSide> highlightedHalves = highlightedTranslocHalves.getOrDefault(svEventId,
                                                                                                 NO_TRANSLOC_HALVES);
            if (highlightedHalves.size() == 1) {
                isOnlyHighlighted = highlightedHalves.contains(halfSide);
            }
        }
        return isOnlyHighlighted;
    }

    private void highlightSingleAnnotation(Integer visChromIndex, CircosAnnotation annotation) {
        highlightSingleAnnotEntity(visChromIndex, annotation, highlightedAnnotations);
    }

    private void highlightSingleAnnotDelX(Integer visChromIndex, CircosAnnotation annotation) {
        highlightSingleAnnotEntity(visChromIndex, annotation, highlightedAnnotDelXs);
    }

    /**
     * Shared by the annotation and annotated-deletion paths. They use separate maps and separate
     * entity types, so selecting one clears the other through the visitor.
     */
    private void highlightSingleAnnotEntity(Integer visChromIndex, CircosAnnotation annotation,
                                            Map<Integer, Set<CircosAnnotation>> highlightedAnnotEntities) {
        if (!isOnlyAnnotEntityHighlighted(visChromIndex, annotation, highlightedAnnotEntities)) {
            highlightedAnnotEntities.clear();  // clear previous highlights from other chromosomes+entities
            highlightedAnnotEntities.put(visChromIndex, Collections.singleton(annotation));
            notifyChangeListeners();
        }
    }
    /**
     * True only when the map holds a single chromosome whose set is exactly this annotation; an
     * empty map, another chromosome or another annotation gives false.
     */
    private boolean isOnlyAnnotEntityHighlighted(Integer visChromIndex, CircosAnnotation annotation,
                                                 Map<Integer, Set<CircosAnnotation>> highlightedAnnotEntities) {
        boolean isOnlyHighlighted = false;
        if (highlightedAnnotEntities.size() == 1) {
            Set<CircosAnnotation> highlightedOnChrom = highlightedAnnotEntities.getOrDefault(visChromIndex,
                                                                                             NO_ANNOTATIONS);
            if (highlightedOnChrom.size() == 1) {
                isOnlyHighlighted = highlightedOnChrom.contains(annotation);
            }
        }
        return isOnlyHighlighted;
    }
}
