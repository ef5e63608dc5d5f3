/*
 * Immutable value holding a merge field's full text, its prefix and the bare tag.
 */
package bd.nexus.admin.templateReport;

import lombok.Value;

/**
 * A merge field split into its prefix and tag, for example «S:Name» into "S:" and "Name".
 */
@Value
class TemplateTag {
    String tagWithPrefix;
    String prefix;
    String tag;
}
