/*
 * Holds one custom INFO field as four strings set by the constructor and read through getters;
 * CustomVcfTypeTemplate stores lists of them and CustomDataPanel turns them into table rows.
 */
package bd.nexus.admin.customdata;

/**
 * One INFO field of a custom VCF type, shown as a variant table column: its VCF id, the column
 * name, the VCF value type (Integer, Float, Flag, Character or String) and its description.
 */
public class CustomVcfTypeField {
    private String fieldID;
    private String fieldName;
    private String fieldType;
    private String desc;

    public CustomVcfTypeField(String fieldID, String fieldName, String fieldType, String desc) {
        this.fieldID = fieldID;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.desc = desc;
    }

    public String getFieldID() {
        return fieldID;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getDesc() {
        return desc;
    }
}
