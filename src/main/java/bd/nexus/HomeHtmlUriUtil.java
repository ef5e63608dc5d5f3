/*
 * Builds the custom-scheme link URIs placed in the home panel HTML, one scheme per kind of action,
 * with the sample, sample-type or setting name as the scheme-specific part. The two-name builders
 * join their names with a NUL character before encoding. Every builder goes through
 * createSchemeUri, which lets java.net.URI quote illegal characters and returns the ASCII form.
 */
package bd.nexus;

import java.net.URI;
import java.net.URISyntaxException;

class HomeHtmlUriUtil {

    /**
     * Inline CSS for link text; this class does not use it itself.
     */
    static final String URI_STYLE = "color: #365f91; font-weight: bold;";

    static final String SAMPLE_URI_SCHEME = "sample";
    static final String EXPORT_URI_SCHEME = "export";
    static final String INFO_URI_SCHEME = "info";
    static final String ONC_PROFILE_URI_SCHEME = "oncProfile";
    static final String SAMPLE_TYPE_URI_SCHEME = "sampleType";
    static final String PROC_TYPE_URI_SCHEME = "processingType";
    static final String SEQ_VAR_PROC_TYPE_URI_SCHEME = "seqVarProcessingType";
    static final String DECISION_TREE_URI_SCHEME = "decisionTree";

    static String createSampleUri(String sampleName) {
        return createSchemeUri(SAMPLE_URI_SCHEME, sampleName);
    }

    static String createExportUri(String sampleName) {
        return createSchemeUri(EXPORT_URI_SCHEME, sampleName);
    }

    static String createInfoUri(String sampleName) {
        return createSchemeUri(INFO_URI_SCHEME, sampleName);
    }

    static String createOncProfileUri(String sampleName) {
        return createSchemeUri(ONC_PROFILE_URI_SCHEME, sampleName);
    }

    static String createSampleTypeUri(String sampleTypeName) {
        return createSchemeUri(SAMPLE_TYPE_URI_SCHEME, sampleTypeName);
    }

    static String createProcTypeUri(String sampleTypeName, String procTypeName) {
        // NUL is not a legal URI character, so the URI constructor quotes it; for example, sample
        // type Blood and processing type Default give processingType:Blood%00Default.
        String sampleTypeProcTypeConcat = sampleTypeName + '\0' + procTypeName;
        return createSchemeUri(PROC_TYPE_URI_SCHEME, sampleTypeProcTypeConcat);
    }

    static String createSeqVarProcTypeUri(String sampleTypeName, String seqVarSettingName) {
        String sampleTypeSeqVarSettingConcat = sampleTypeName + '\0' + seqVarSettingName;
        return createSchemeUri(SEQ_VAR_PROC_TYPE_URI_SCHEME, sampleTypeSeqVarSettingConcat);
    }

    static String createDecisionTreeUri(String sampleTypeName, String decisionTreeName) {
        String sampleDtConcat = sampleTypeName + '\0' + decisionTreeName;
        return createSchemeUri(DECISION_TREE_URI_SCHEME, sampleDtConcat);
    }

    private static String createSchemeUri(String scheme, String schemeSpecificPart) {
        URI schemeUri;
        try {
            // The three-argument constructor with a null fragment builds an opaque URI and quotes
            // characters that are illegal in it, so a space becomes %20.
            schemeUri = new URI(scheme, schemeSpecificPart, null);
        } catch (URISyntaxException e) {
            String msg = "Unable to create URI (" + scheme + ":" + schemeSpecificPart + "): " + e.getMessage();
            // The checked exception becomes unchecked; the message keeps the scheme, the part and
            // the original message, but the original exception is not attached as the cause.
            throw new RuntimeException(msg);
        }
        // toASCIIString also percent-encodes non-ASCII characters as UTF-8 bytes, so the result is
        // pure ASCII.
        return schemeUri.toASCIIString();
    }
}
