/*
 * Callback through which a track view tells its observers that its layout changed or that its
 * content needs repainting.
 */
package bd.nexus.view.track;

public interface TrackViewListener {
    /**
     * The track view was opened, closed or resized.
     */
    void trackViewChanged(TrackView trackView);

    /**
     * The track view asks its content to be drawn again.
     */
    void refresh();
}
