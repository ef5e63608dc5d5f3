/*
 * A GeneBaseInfo for one organism that adds no state or behaviour of its own.
 */
package bd.nexus.view;

import legacy.bd.cgh.model.OrganismInfo;

public class OncologyGeneBaseInfo extends GeneBaseInfo {

    public OncologyGeneBaseInfo(OrganismInfo organism) {
        super(organism);
    }
}
