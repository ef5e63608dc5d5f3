/*
 * A mutable bean: @Data gives getters, setters and value equality, and @Builder a builder. The
 * constructor annotations allow an empty instance or one built from all eight fields in
 * declaration order.
 */
package bd.kb.domain;

import bd.kb.cache.RevToken;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Who submitted, last modified and approved a revision of a KB entry and when, its approval
 * status, and the token of its current state.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Audit {
    private String submittedBy;
    private Date submittedOn;
    private String modifiedBy;
    private Date modifiedOn;
    private String approvedBy;
    private Date approvedOn;
    private ApprovalStatus approvalStatus;
    private RevToken revToken;
}
