/*
 * Callback that folds one track view into a running value and returns the value handed to the next
 * view.
 */
package bd.nexus.view.track;

/**
 * Folds a value over a tree of track views, see {@link TrackView#accumulate}.
 */
public interface TrackViewAccumulator<T> {
    T accumulate(T acc, TrackView trackView);
}
