package bd.nexus;

import bd.nexus.eventautomaticclassification.api.SvDtEvent;
import bd.nexus.io.sv.SvEvent;

import legacy.bd.cgh.model.OrganismInfo;

/** Decision tree events of structural variants. */
public class SvDtUtil {

    public static SvDtEvent asDtSvEventDetails(OrganismInfo organism, SvEvent event) {
        return new SvDtEvent(organism, event);
    }
}
