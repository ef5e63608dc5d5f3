/*
 * A mutable bean with getters, setters, a builder and both constructors; equality compares name
 * and note.
 */
package bd.kb.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sample that shows the event, with a note on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExampleCaseInfo {
    private String name;
    private String note;
}
