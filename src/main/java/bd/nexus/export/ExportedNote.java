/*
 * One user's note with its author and time, written to JSON for export.
 */
package bd.nexus.export;

import lombok.AllArgsConstructor;

/**
 * Gson writes these field names as JSON keys.
 */
@AllArgsConstructor
class ExportedNote {
    String userId;
    String timestamp;
    String note;
}
