/*
 * A mutable bean: build, chr, start and end place the event, and eventKind and event give its kind
 * and text. data holds the constitutional content, and audit holds the revision's history and
 * state token.
 */
package bd.kb.dto;

import bd.kb.cache.KbId;
import bd.kb.domain.Audit;
import bd.kb.domain.ConstitutionalData;
import bd.kb.domain.EventKind;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A revision of a constitutional KB entry: its event and region, what it says, and its audit. A
 * new entry has no id and no audit until the KB stores it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConstitutionalDto {
    private KbId regionId;
    private String build;
    private String chr;
    private int start;
    private int end;
    private EventKind eventKind;
    private String event;
    private ConstitutionalData data;
    private Audit audit;
}
