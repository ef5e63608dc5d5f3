/*
 * A pair of callbacks that bracket a background worker's run, start before its work and done after
 * it.
 */
package bd.nexus.view.cn.drilldown.lockedit;

/**
 * Told when a background worker that changes the sample's events starts and when it is done, so
 * that actions which must not overlap it can be held back meanwhile.
 */
public interface WorkerStartAndDoneListener {
    void signalWorkerStart();

    void signalWorkerDone();
}
