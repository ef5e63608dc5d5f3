/*
 * @Value makes both fields final, with getters and value equality; toIdString joins them with a
 * dot, revision last.
 */
package bd.kb.cache;

import java.util.UUID;

import lombok.Value;

/**
 * Identifies one revision of a KB entry: the entry's UUID and the revision number.
 */
@Value
public class KbId {
    UUID uuid;
    int revision;

    public String toIdString() {
        return uuid + "." + revision;
    }
}
