/*
 * An immutable pair; @Value gives getters, equality and hashing on both fields.
 */
package bd.kb.domain;

import lombok.Value;

/**
 * One ACMG evidence category chosen for an event: its score and the reviewer's notes.
 */
@Value
public class AcmgEvidenceCategory {
    double score;
    String notes;
}
