/*
 * Builds an optical-mapping depth element from the simple and detailed molecule caches and sets it
 * as the track's only element. No reference sequence cache is involved.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.elements.BAMFileElement;
import bd.nexus.view.cn.drilldown.elements.OgmBamDetailedReadCache;
import bd.nexus.view.cn.drilldown.elements.OgmBamSimpleReadCache;

/**
 * The coverage of an optical-mapping sample by its molecules.
 */
public class OgmBamDepthTrack extends BAMFileTrack {

    public OgmBamDepthTrack(OgmBamSimpleReadCache simpleReadCache, OgmBamDetailedReadCache detailedReadCache) {
        setElement(BAMFileElement.createOgmDepthElement(this, simpleReadCache, detailedReadCache));
    }
}
