/*
 * Column preference for one custom VCF annotation field: its header is the field name, while its
 * full name, used for stored preferences, is derived from the field id by
 * PrefTree.getCustomVcfPrefId.
 */
package bd.nexus.view.cn.preftree;

/**
 * Column of one custom VCF annotation field, identified by the field id.
 */
class CustomVcfAnnoColumnPreference extends ColumnPreferenceValue {

    private final String fieldId;

    CustomVcfAnnoColumnPreference(String fieldName, String fieldId, PrefTree prefTree) {
        super(fieldName, prefTree);
        this.fieldId = fieldId;
    }

    @Override
    public String getFullName() {
        return PrefTree.getCustomVcfPrefId(fieldId);
    }
}
