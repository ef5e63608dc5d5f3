/*
 * Takes the same two optical-mapping caches as the depth track but builds a reads element from
 * them. The two tracks of a sample can therefore be given one pair of caches.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.elements.BAMFileElement;
import bd.nexus.view.cn.drilldown.elements.OgmBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.OgmBamSimpleReadCache;

/**
 * The molecules of an optical-mapping sample aligned to the chromosome, stacked.
 */
public class OgmBamReadsTrack extends BAMFileTrack {

    public OgmBamReadsTrack(OgmBamSimpleReadCache simpleReadCache, OgmBamDetailedReadCache detailedReadCache) {
        setElement(BAMFileElement.createOgmReadsElement(this, simpleReadCache, detailedReadCache));
    }
}
