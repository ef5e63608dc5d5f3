/*
 * Callback that receives the events-table model row of the event an edit in the variant details
 * changed.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

/**
 * Told on the Swing thread after an edit made in the variant details changed an event.
 */
interface VariantDetailsEditListener {
    void eventEdited(int modelIndex);
}
