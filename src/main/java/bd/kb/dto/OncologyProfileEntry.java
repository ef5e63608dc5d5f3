/*
 * A mutable bean with no builder: made with the three-argument constructor in field order, or made
 * empty and set field by field.
 */
package bd.kb.dto;

import bd.kb.cache.KbId;
import bd.kb.domain.Audit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A profile as the KB holds it: its id, its audit and the profile.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OncologyProfileEntry {
    private KbId kbId;
    private Audit audit;
    private OncologyProfile profile;
}
