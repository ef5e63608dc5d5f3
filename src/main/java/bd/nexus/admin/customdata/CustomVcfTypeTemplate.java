/*
 * Reads and writes the custom field list of an SNV data type as one file in the given data store,
 * named after the data type.
 */
package bd.nexus.admin.customdata;

import bd.dbentities.core.DataStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.reflect.TypeToken;

/**
 * The custom INFO fields that the VCF files of one SNV data type carry, kept in the system data
 * under customvcf/.
 */
public class CustomVcfTypeTemplate {
    /**
     * The generic list type, built once and passed to every read so the store can rebuild the
     * list.
     */
    private static final Type FIELDS_TYPE = new TypeToken<List<CustomVcfTypeField>>() { }.getType();

    private CustomVcfTypeTemplate() {
    }

    /** The fields of that data type; none when the data type has no template. */
    public static List<CustomVcfTypeField> loadFieldParams(String snvDataType, DataStore store) {
        // A null data type gives an empty list without reading the store.
        if (snvDataType == null) {
            return new ArrayList<>();
        }
        List<CustomVcfTypeField> fields = store.read(fileName(snvDataType), FIELDS_TYPE);
        // A missing file reads as null and becomes a new empty list, so callers can always iterate
        // or add.
        return fields == null ? new ArrayList<>() : fields;
    }

    static void storeFieldParams(String snvDataType, List<CustomVcfTypeField> fields, DataStore store) {
        store.write(fileName(snvDataType), fields);
    }

    private static String fileName(String snvDataType) {
        // The data type goes in unchanged: "SNV1" gives "customvcf/SNV1.json", and a slash in the
        // type would make a deeper path.
        return "customvcf/" + snvDataType + ".json";
    }
}
