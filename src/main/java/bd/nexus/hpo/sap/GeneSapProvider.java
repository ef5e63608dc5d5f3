package bd.nexus.hpo.sap;

/** The SAP of single genes: how well a gene's phenotypes match the sample's. */
public interface GeneSapProvider {

    /**
     * The chance that a gene taken at random matches the sample's phenotypes as closely as this
     * one; null when the sample has no phenotypes.
     */
    Double getGeneSap(String gene);
}
