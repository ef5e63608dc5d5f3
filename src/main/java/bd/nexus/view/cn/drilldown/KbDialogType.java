/*
 * Which KB dialog is open: one value per dialog kind, plus NONE.
 */
package bd.nexus.view.cn.drilldown;

/**
 * The kinds of KB dialog a user can have open; NONE when no dialog is open.
 */
public enum KbDialogType {
    NONE,
    VIEW,
    EDIT,
    REVIEW,
    DELETE,
    SUBMIT
}
