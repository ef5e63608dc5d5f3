/*
 * Immutable, with getters from @Value. KbRegionsLoader places each one by chr, start and end and
 * keeps it as that region's value.
 */
package bd.kb.dto;

import bd.kb.cache.KbId;
import bd.kb.domain.ExampleCaseInfo;

import java.util.List;

import lombok.Value;

/**
 * The part of a KB entry that a KB track shows: where its event is, the event, label and
 * classification, and its example cases.
 */
@Value
public class BasicRegionInfo {
    KbId regionId;
    String chr;
    int start;
    int end;
    String event;
    String label;
    String classification;
    List<ExampleCaseInfo> exampleCases;
}
