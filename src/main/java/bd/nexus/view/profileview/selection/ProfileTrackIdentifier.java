/*
 * Lombok makes this immutable with equality over both fields, so a track can serve as a map key.
 */
package bd.nexus.view.profileview.selection;

import bd.nexus.view.profileview.ProfileEventType;

import lombok.Value;

/**
 * One track of the aggregate view: a profile and the kind of calls shown of it.
 */
@Value
public class ProfileTrackIdentifier {
    ProfileIdentifier profileIdentifier;
    ProfileEventType type;
}
