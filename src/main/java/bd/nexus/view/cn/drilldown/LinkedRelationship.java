/*
 * The three roles a linked sample can have; findLinkedSamples sorts linked samples by their
 * declaration order.
 */
package bd.nexus.view.cn.drilldown;

/**
 * What a linked sample is to the proband.
 */
public enum LinkedRelationship {
    PROBAND, FATHER, MOTHER
}
