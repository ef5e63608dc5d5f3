/*
 * Pairs a sample name with an EventLink, a strategy that moves a SampleDrillDownWindow to an
 * event, and Handler receives the pair when a link is clicked. Lombok @Value gives each class
 * final fields, getters and value-based equality.
 */
package bd.nexus.view.cn.drilldown;

import java.util.UUID;

import legacy.bd.cgh.ChromosomeRegion;
import lombok.Value;

@Value
public class SampleEventLink {

    private final String sampleName;
    private final EventLink eventLink;

    public interface Handler {
        void onLinkClicked(SampleEventLink event);
    }

    public interface EventLink {
        /**
         * Shared instance for links that point nowhere, so callers need no new object for that
         * case.
         */
        NoEventLink NO_EVENT_LINK = new NoEventLink();
        /**
         * @return <code>true</code> if an event matching some criteria was found, <code>false</code> otherwise
         */
        boolean goToEvent(SampleDrillDownWindow ddWindow);
    }

    @Value
    public static class RegionEventLink implements EventLink {

        ChromosomeRegion region;
        CallDetails.CallType callType;

        @Override
        public boolean goToEvent(SampleDrillDownWindow ddWindow) {
            ddWindow.gotoEvent(region, callType);
            // Returns true without checking whether the window found a matching event.
            return true;
        }
    }

    @Value
    public static class SvEventLink implements EventLink {

        UUID svEventId;
        String chromName;

        @Override
        public boolean goToEvent(SampleDrillDownWindow ddWindow) {
            ddWindow.goToSvEvent(svEventId, chromName);
            return true;
        }
    }

    @Value
    public static class NoEventLink implements EventLink {

        @Override
        public boolean goToEvent(SampleDrillDownWindow ddWindow) {
            // False tells the caller that no navigation took place.
            return false;
        }
    }
}
