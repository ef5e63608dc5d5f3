/*
 * Gene information for constitutional samples. It adds nothing to GeneBaseInfo except its type.
 */
package bd.nexus.view;

import legacy.bd.cgh.model.OrganismInfo;

public class ConstitutionalGeneBaseInfo extends GeneBaseInfo {

    public ConstitutionalGeneBaseInfo(OrganismInfo organism) {
        super(organism);
    }
}
