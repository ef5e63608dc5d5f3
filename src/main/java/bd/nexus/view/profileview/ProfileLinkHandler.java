/*
 * Callback for a clicked profile link, receiving the link's label and build.
 */
package bd.nexus.view.profileview;

/**
 * Opens the profile a link in a KB profile points to.
 */
public interface ProfileLinkHandler {
    void onProfileLinkClicked(ProfileLink profileLink);
}
