/*
 * Finds the home panel icon images on the class path once, at construction, and keeps their URL
 * strings for the HTML that the sample cells build. Each name is looked up through the class
 * loader, so it is resolved from the class path root, not from this class's package. A missing
 * image yields an empty string instead of null.
 */
package bd.nexus;

import java.net.URL;

class HomeHtmlImgSrcUrls {

    private final String infoImgSrcUrl;
    private final String lockImgSrcUrl;
    private final String circosImgSrcUrl;
    private final String sampleNotesImgSrcUrl;
    private final String editImgSrcUrl;
    private final String oncProfImgSrcUrl;

    HomeHtmlImgSrcUrls() {
        infoImgSrcUrl = getImageSourceUrl("info6.png"); // NOI18N
        lockImgSrcUrl = getImageSourceUrl("lock.png"); // NOI18N
        circosImgSrcUrl = getImageSourceUrl("Circos-Plot.png"); // NOI18N
        sampleNotesImgSrcUrl = getImageSourceUrl("SampleNotes.png"); // NOI18N
        editImgSrcUrl = getImageSourceUrl("edit.png"); // NOI18N
        oncProfImgSrcUrl = getImageSourceUrl("aggregate_profile.png"); // NOI18N
    }

    private String getImageSourceUrl(String imageName) {
        URL imageUrl = getClass().getClassLoader().getResource(imageName);
        // Returns the URL's string form, for example a file or jar URL, or an empty string when
        // the resource is not found.
        return imageUrl == null ? "" : imageUrl.toString();
    }

    public String getInfoImgSrcUrl() {
        return infoImgSrcUrl;
    }

    public String getLockImgSrcUrl() {
        return lockImgSrcUrl;
    }

    public String getCircosImgSrcUrl() {
        return circosImgSrcUrl;
    }

    public String getSampleNotesImgSrcUrl() {
        return sampleNotesImgSrcUrl;
    }

    public String getEditImgSrcUrl() {
        return editImgSrcUrl;
    }

    public String getOncProfImgSrcUrl() {
        return oncProfImgSrcUrl;
    }
}
