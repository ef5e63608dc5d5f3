/*
 * Oncology case of KbReviewer, in which the remote approval is an oncology event approval for the
 * stored region id and revision token.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.EventKind;

public class OncologyKbReviewer extends KbReviewer {

    public OncologyKbReviewer(KbProgressObserver tracksController, EventKind eventKind, KbId regionId, RevToken revToken, RemoteKb remoteKb) {
        super(tracksController, eventKind, regionId, revToken, remoteKb);
    }

    @Override
    void approveInKb() {
        // Blocks until the remote KB answers, as approve expects; a refusal propagates out of
        // approve.
        remoteKb.approveOncologyEvent(regionId, revToken);
    }
}
