/*
 * Value key for an open KB dialog. Lombok-generated equals and hashCode compare both fields, so it
 * can serve as a map key in the review controller's table of open dialogs.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.view.cn.drilldown.KbDialogType;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Names one open KB dialog: its type and the KB id of the entry it shows. A new submission has no
 * id yet, so all SUBMIT keys without one are equal.
 */
@EqualsAndHashCode
@ToString
public class KbProgressObserverKey {
    private final KbDialogType dialogType;
    private final String kbId;

    /**
     * Leaves kbId null, so two keys built this way with the same type are equal, and the later one
     * replaces the earlier one in a map.
     */
    public KbProgressObserverKey(KbDialogType dialogType) {
        this(dialogType, null);
    }

    public KbProgressObserverKey(KbDialogType dialogType, String kbId) {
        this.dialogType = dialogType;
        this.kbId = kbId;
    }

    public KbDialogType getDialogType() {
        return dialogType;
    }
}
