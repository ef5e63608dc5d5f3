/*
 * Defines the hit targets on an SV track as SvMouseEntity objects. Each one maps mouse moves, left
 * clicks and right clicks onto one SvMouseBehaviors method. Two private base classes fix the
 * fallbacks for closed and open tracks, and each public subclass overrides only the actions it
 * handles, inheriting the rest. Subclasses carry the view or region they act on, passed in through
 * Lombok-generated constructors. A comparator orders entities by their Layer's position in the
 * enum, and shared default instances with no fields stand for empty track space.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.elements.sv.SvEventView;
import bd.nexus.view.cn.drilldown.elements.sv.SvMouseHoverView;
import bd.nexus.view.cn.drilldown.elements.sv.SvSimCaseEventView;

import java.util.Comparator;

import legacy.bd.cgh.ChromosomeRegion;
import lombok.RequiredArgsConstructor;

public class SvMouseEntities {
    /**
     * Sorts ascending by enum ordinal: DEFAULT is 0, EVENT_RECTANGLES 1, TEXT_LABELS 2 and
     * EXPANDER_ARROWS 3. So an expander arrow sorts after a label, which sorts after a rectangle.
     */
    private static final Comparator<SvMouseEntity> COMPARATOR = Comparator.comparing(entity -> entity.getLayer().ordinal());

    /**
     * These defaults have no fields, so every caller shares the one instance for each track state.
     */
    private static final ClosedTrackMouseEntity DEFAULT_CLOSED_TRACK_ENTITY = new ClosedTrackMouseEntity();
    private static final OpenTrackMouseEntity DEFAULT_OPEN_TRACK_ENTITY = new OpenTrackMouseEntity();

    public static Comparator<SvMouseEntity> getComparator() {
        return COMPARATOR;
    }

    public static SvMouseEntity getDefaultClosedTrackEntity() {
        return DEFAULT_CLOSED_TRACK_ENTITY;
    }

    public static SvMouseEntity getDefaultOpenTrackEntity() {
        return DEFAULT_OPEN_TRACK_ENTITY;
    }

    /**
     * Fallbacks for a collapsed track: default move handling, and no action on left or right
     * click.
     */
    private static class ClosedTrackMouseEntity implements SvMouseEntity {
        @Override
        public Layer getLayer() {
            return Layer.DEFAULT;
        }

        @Override
        public void mouseMoved(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.movedDefault();
        }

        @Override
        public void mouseLeftClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.leftClickedDefault();
        }

        @Override
        public void mouseRightClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.rightClickedOnClosedTrackDefault();
        }
    }

    /**
     * Fallbacks for an expanded track. They differ from the closed variant only by offering the
     * preferences menu on right click.
     */
    private static class OpenTrackMouseEntity implements SvMouseEntity {
        @Override
        public Layer getLayer() {
            return Layer.DEFAULT;
        }

        @Override
        public void mouseMoved(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.movedDefault();
        }

        @Override
        public void mouseLeftClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.leftClickedDefault();
        }

        @Override
        public void mouseRightClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.rightClickedOnOpenTrackDefault();
        }
    }

    /**
     * Inherits the open-track right click, so right-clicking a breakend link shows the preferences
     * menu.
     */
    @RequiredArgsConstructor
    public static class PairedBreakendLinkEntity extends OpenTrackMouseEntity {
        private final ChromosomeRegion pairedBreakendRegion;

        @Override
        public Layer getLayer() {
            return Layer.TEXT_LABELS;
        }

        @Override
        public void mouseMoved(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.movedOverPairedBreakendLink();
        }

        @Override
        public void mouseLeftClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.leftClickedOnPairedBreakendLink(pairedBreakendRegion);
        }
    }

    /**
     * Only the click is handled. Moving over an arrow falls back to movedDefault, which resets the
     * cursor, tooltip and hover view.
     */
    @RequiredArgsConstructor
    public static class ExpanderArrowEntity extends OpenTrackMouseEntity {
        private final SvEventView svEventView;

        @Override
        public Layer getLayer() {
            return Layer.EXPANDER_ARROWS;
        }

        @Override
        public void mouseLeftClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.leftClickedOnExpanderArrow(svEventView);
        }
    }

    /**
     * Hover and click both use the event view; the hover view is only needed while the mouse
     * moves.
     */
    @RequiredArgsConstructor
    public static class MainEventLabelEntity extends OpenTrackMouseEntity {
        private final SvEventView svEventView;
        private final SvMouseHoverView svMouseHoverView;

        @Override
        public Layer getLayer() {
            return Layer.TEXT_LABELS;
        }

        @Override
        public void mouseMoved(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.movedOverMainEventLabel(svEventView, svMouseHoverView);
        }

        @Override
        public void mouseLeftClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.leftClickedOnMainEventLabel(svEventView);
        }
    }

    /**
     * Hover uses only the overlay view, while the click uses the similar-case view.
     */
    @RequiredArgsConstructor
    public static class SimilarEventLabelEntity extends OpenTrackMouseEntity {
        private final SvSimCaseEventView svSimEventView;
        private final SvMouseHoverView svMouseHoverView;

        @Override
        public Layer getLayer() {
            return Layer.TEXT_LABELS;
        }

        @Override
        public void mouseMoved(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.movedOverSimilarEventLabel(svMouseHoverView);
        }

        @Override
        public void mouseLeftClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.leftClickedOnSimilarEventLabel(svSimEventView);
        }
    }

    /**
     * Unlike the open-track rectangle, this has no right-click menu, because right clicks fall
     * through to the closed-track no-op.
     */
    @RequiredArgsConstructor
    public static class ClosedTrackMainEventRectEntity extends ClosedTrackMouseEntity {
        private final SvEventView svEventView;

        @Override
        public Layer getLayer() {
            return Layer.EVENT_RECTANGLES;
        }

        @Override
        public void mouseMoved(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.movedOverClosedTrackMainEventRectangles(svEventView);
        }

        @Override
        public void mouseLeftClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.leftClickedOnMainEventRectangles(svEventView);
        }
    }

    /**
     * The only public entity with its own right-click action, which is the copy and browse popup.
     */
    @RequiredArgsConstructor
    public static class OpenTrackMainEventRectEntity extends OpenTrackMouseEntity {
        private final SvEventView svEventView;

        @Override
        public Layer getLayer() {
            return Layer.EVENT_RECTANGLES;
        }

        @Override
        public void mouseMoved(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.movedOverOpenTrackMainEventRectangles(svEventView);
        }

        @Override
        public void mouseLeftClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.leftClickedOnMainEventRectangles(svEventView);
        }

        @Override
        public void mouseRightClicked(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.rightClickedOnMainEventRectangles(svEventView);
        }
    }

    /**
     * Only hover is specific. Left click does nothing and right click shows the preferences menu,
     * both inherited.
     */
    @RequiredArgsConstructor
    public static class SimilarEventRectanglesEntity extends OpenTrackMouseEntity {
        private final SvSimCaseEventView svSimEventView;

        @Override
        public Layer getLayer() {
            return Layer.EVENT_RECTANGLES;
        }

        @Override
        public void mouseMoved(SvMouseBehaviors mouseBehaviors) {
            mouseBehaviors.movedOverSimilarEventRectangles(svSimEventView);
        }
    }
}
