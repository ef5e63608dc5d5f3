/*
 * Narrows a linked relationship to the three roles parent of origin uses. Null and every other
 * link map to null, which callers must check before use.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

enum ParentOfOriginRelationship {
    PROBAND,
    MOTHER,
    FATHER;

    /**
     * Null for a relationship that has no part in parent of origin.
     */
    static ParentOfOriginRelationship valueOfLinkedRelationship(LinkedRelationship linkedRelationship) {
        if (linkedRelationship == null) {
            return null;
        }
        switch (linkedRelationship) {
            case PROBAND:
                return PROBAND;
            case MOTHER:
                return MOTHER;
            case FATHER:
                return FATHER;
            default:
                return null;
        }
    }
}
