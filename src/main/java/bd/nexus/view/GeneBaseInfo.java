/*
 * Holds only the organism reference. The constitutional and oncology subclasses share it and
 * differ by type alone.
 */
package bd.nexus.view;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * What the gene displays of a sample review know about genes: the build's genes, seen the way the
 * sample's test type (constitutional or oncology) looks at them.
 */
public abstract class GeneBaseInfo {

    protected final OrganismInfo organism;

    protected GeneBaseInfo(OrganismInfo organism) {
        this.organism = organism;
    }
}
