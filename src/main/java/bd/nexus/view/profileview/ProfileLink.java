/*
 * Immutable label-and-build pair, compared by value, that a profile link hands to its handler.
 */
package bd.nexus.view.profileview;

import lombok.Value;

/**
 * A link to a KB profile, by its label and genome build.
 */
@Value
public class ProfileLink {
    String profileLabel;
    String build;
}
