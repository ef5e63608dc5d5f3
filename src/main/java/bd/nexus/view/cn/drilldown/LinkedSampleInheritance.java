/*
 * Declares the inheritance values of a proband's event; UNSPECIFIED is the only one declared.
 */
package bd.nexus.view.cn.drilldown;

/**
 * How a proband's event is inherited according to its linked samples.
 */
public enum LinkedSampleInheritance {
    UNSPECIFIED
}
