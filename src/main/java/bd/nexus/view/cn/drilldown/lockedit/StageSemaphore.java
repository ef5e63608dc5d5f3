/*
 * A counting semaphore that lets many stage writes run together but makes a stage change wait for
 * all of them and exclude them until it ends.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import java.util.concurrent.Semaphore;

/**
 * Guards the sample's stage. Every write of in-memory review data to the staged sample holds one
 * permit while it runs; giving the stage back (stop editing) takes all permits, so it waits for
 * the writes in flight and no new write starts until the stage has changed hands.
 */
public class StageSemaphore {
    private static final int PERMITS = 64;

    /**
     * Fair, so a waiting stage change is not starved by writes that keep arriving after it.
     */
    private final Semaphore semaphore = new Semaphore(PERMITS, true);

    /** Blocks until no stage change is running, then holds one permit. */
    public void acquire() {
        semaphore.acquireUninterruptibly();
    }

    public void release() {
        semaphore.release();
    }

    void acquireForStageChange() {
        // Must be paired with releaseAfterStageChange, which returns exactly the PERMITS permits
        // taken here.
        semaphore.acquireUninterruptibly(PERMITS);
    }

    void releaseAfterStageChange() {
        semaphore.release(PERMITS);
    }
}
