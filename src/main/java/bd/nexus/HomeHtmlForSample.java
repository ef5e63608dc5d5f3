/*
 * Builds the HTML shown for one sample in the home panel. createHtmlForValidSample resolves the
 * sample type, builds one shared display model and has the assorted and CNV-stats cell builders
 * fill their cells. It then stacks those cells as single-row tables, followed by the factors
 * table, one row per processing-info cell and, for processed DNA data, the classification table.
 * Rows whose cells are all empty are dropped, and a corrupt sample gets only its escaped name and
 * a fixed status line.
 */
package bd.nexus;

import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Main class to create HTML for a Sample
 */
class HomeHtmlForSample {

    /**
     * Image URLs are resolved once, here, and handed to every assorted-cell builder this instance
     * creates.
     */
    private final HomeHtmlImgSrcUrls imgSrcUrls;
    private final HomeHtmlForSampleFactors htmlForSampleFactors;
    /**
     * Not used directly here; it is passed through to the assorted-cell builder for each sample.
     */
    private final AccessConnectivityPreferences accessPrefs;
    /**
     * Passed to each SampleDisplayInfo that createHtmlForValidSample builds.
     */
    private final HPOAccessor hpoAccessor;

    HomeHtmlForSample(AccessConnectivityPreferences accessPrefs, HPOAccessor hpoAccessor) {
        imgSrcUrls = new HomeHtmlImgSrcUrls();
        htmlForSampleFactors = new HomeHtmlForSampleFactors();
        this.accessPrefs = accessPrefs;
        this.hpoAccessor = hpoAccessor;
    }

    /**
     * Encodes a string in such a way that HTML will not interpret it as HTML.
     * Specifically angled brackets and quotes.
     *
     * @param text the text to encode
     * @return the encoded string
     */
    static String escapeHtml(String text) {
        // Delegates to Apache Commons Text, which replaces markup characters such as less-than,
        // greater-than, ampersand and double quote with HTML entities.
        return StringEscapeUtils.escapeHtml4(text);
    }

    /**
     * Create the HTML representation of a Sample in the Home Panel
     *
     * @param sample the sample object
     * @return the HTML representation
     */
    String createHtmlForValidSample(Sample sample) {

        StringBuilder sampleHtml = new StringBuilder();

        SampleTypeModel sampleType = SampleTypeModel.getSampleType(sample.sampleType());
        if (sampleType == null) {
            // An unknown sample type is only logged; rendering goes on with a null sample type,
            // which the display model, cell builders, factors table and classification table then
            // receive.
            System.err.println("invalid sample type in sample: " + sample.name() + ": " + sample.sampleType()); // NOI18N
        }
        SampleDisplayInfo displayInfo = new SampleDisplayInfo(sample, sampleType, hpoAccessor);

        HomeSampleAssortedTd assortedTd = new HomeSampleAssortedTd(imgSrcUrls, accessPrefs, sample, sampleType,
                displayInfo);
        // The assorted cells must be populated before any of their getters are read below.
        assortedTd.populateTd();

        HomeSampleCnvStatsTd cnvStatsTd = new HomeSampleCnvStatsTd(sample, sampleType, displayInfo);
        // The CNV-stats cells are populated only when the builder reports at least one cell to
        // show.
        if (cnvStatsTd.hasAnyTd()) {
            cnvStatsTd.populateTd();
        }

        // top line
        String sampleLinksRowTable =
                createUniRowTable(assortedTd.getLockTd(), assortedTd.getDownloadTd(), assortedTd.getEditTd(),
                        assortedTd.getSampleUriTd(), assortedTd.getInfoTd(), assortedTd.getCircosTd(),
                        assortedTd.getOncProfileTd(), assortedTd.getStageTd());
        sampleHtml.append("<h3>"); // NOI18N
        sampleHtml.append(sampleLinksRowTable);
        sampleHtml.append("</h3>"); // NOI18N

        // cnv stats
        {
            String arrayStatusTd = cnvStatsTd.getArrayStatusTd();
            // With no array-status cell, the status cell opens the statistics row; otherwise the
            // status gets a row of its own and the array status leads the statistics row.
            if (arrayStatusTd.isEmpty()) {
                sampleHtml.append(createUniRowTableUnlessEmpty(cnvStatsTd.getStatusTd(),
                        cnvStatsTd.getPctCNVTd(),
                        cnvStatsTd.getPctAOHTd(),
                        cnvStatsTd.getPctGLOHTd(),
                        cnvStatsTd.getHrdLohTd(),
                        cnvStatsTd.getHrdTaiTd(),
                        cnvStatsTd.getHrdLstTd()
                ));
            } else {
                sampleHtml.append(createUniRowTableUnlessEmpty(cnvStatsTd.getStatusTd()));
                sampleHtml.append(createUniRowTableUnlessEmpty(arrayStatusTd,
                        cnvStatsTd.getPctCNVTd(),
                        cnvStatsTd.getPctAOHTd(),
                        cnvStatsTd.getPctGLOHTd(),
                        cnvStatsTd.getHrdLohTd(),
                        cnvStatsTd.getHrdTaiTd(),
                        cnvStatsTd.getHrdLstTd()
                ));
            }
        }

        // Each createUniRowTableUnlessEmpty call yields one table row, or nothing when all of its
        // cells are empty strings.
        sampleHtml.append(createUniRowTableUnlessEmpty(cnvStatsTd.getQualityTd(),
                cnvStatsTd.getSnpQualityTd(),
                cnvStatsTd.getDiscardedTd()));
        sampleHtml.append(createUniRowTableUnlessEmpty(cnvStatsTd.getPctNonusableTd(),
                cnvStatsTd.getPctInvalidTd(),
                cnvStatsTd.getPctMapqLt30Td(),
                cnvStatsTd.getPctBaseqLt30Td(),
                cnvStatsTd.getCaptureTd()));

        // assortedTd = Build, SampleType, DataType, MsrReference, ProcType, DecisionTree, DiploidRegions
        sampleHtml.append(createUniRowTableUnlessEmpty(assortedTd.getBuildTd(),
                assortedTd.getSampleTypeTd(),
                assortedTd.getDataTypeTd(),
                assortedTd.getMsrRefTd(),
                assortedTd.getProcTypeJoinedTd(),
                assortedTd.getDtPreClassJoinedTd(),
                assortedTd.getDiploidRegionsJoinedTd()
        ));

        // seqVar
        sampleHtml.append(createUniRowTableUnlessEmpty(assortedTd.getSeqVarTdList()));

        // sv
        sampleHtml.append(createUniRowTableUnlessEmpty(assortedTd.getSvTdList()));

        // factors
        String sampleFactorsTable = htmlForSampleFactors.createSampleFactorsHtml(sample, sampleType, displayInfo);
        sampleHtml.append(sampleFactorsTable);

        // proc info
        for (String procInfoTd : assortedTd.getProcInfoTdList()) {
            // Processing-info cells are not grouped: each goes into its own single-row table, and
            // createUniRowTable keeps it even when it is empty.
            sampleHtml.append(createUniRowTable(procInfoTd));
        }

        // The classification table is appended only when the sample's DNA data is processed.
        if (sample.dnaData().isProcessed()) {
            // center line
            String classificationsTable =
                    HomeHtmlForClassifications.createClassificationsTable(sampleType, displayInfo);
            sampleHtml.append(classificationsTable);
        }

        return sampleHtml.toString();
    }

    /**
     * creates html for invalid or corrupted sample
     *
     * @param sample the sample object
     * @return the html representation
     */
    String createHtmlForCorruptSample(Sample sample) {

        StringBuilder sampleHtml = new StringBuilder();

        sampleHtml.append("<h3>");
        // The name is escaped because it is inserted as markup; the status cells are fixed
        // literals.
        sampleHtml.append(createUniRowTable("<td><b>" + escapeHtml(sample.name()) + "</b></td>"));
        sampleHtml.append("</h3>");
        String statusTable =
                createUniRowTable("<td>Status:</td>", "<td><i>Sample is corrupted. Contact your administrator for " +
                        "support.</i></td>");
        sampleHtml.append(statusTable);

        return sampleHtml.toString();
    }

    /**
     * @see #createUniRowTable(java.lang.String...)
     */
    private String createUniRowTableUnlessEmpty(List<String> tdList) {
        // Converts the list to an array so that the same emptiness check and row building apply.
        return createUniRowTableUnlessEmpty(tdList.toArray(new String[0]));
    }

    /**
     * @see #createUniRowTable(java.lang.String...)
     */
    private String createUniRowTableUnlessEmpty(String... tdArray) {
        // Starts as true, so an array with no cells also counts as empty and yields an empty
        // string; one non-empty cell is enough to keep the whole row, empty cells included.
        boolean isEmpty = true;
        for (String td : tdArray) {
            if (!td.isEmpty()) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty ? "" : createUniRowTable(tdArray);
    }

    /**
     * create table with one row (that may contain multiple <td>)
     */
    private String createUniRowTable(String... tdArray) {
        String tableStart = "<table><tr>";
        String tableEnd = "</tr></table>";
        // Sizes the builder exactly so it never grows: the start tag is 11 characters and the end
        // tag 13, so two cells of 10 and 20 characters give 11 + 30 + 13 = 54.
        int allocSize = tableStart.length() + tdArrayTotalLength(tdArray) + tableEnd.length();
        StringBuilder tableHtml = new StringBuilder(allocSize);
        tableHtml.append(tableStart);
        for (String td : tdArray) {
            tableHtml.append(td);
        }
        tableHtml.append(tableEnd);
        return tableHtml.toString();
    }

    /**
     * Count the total length of all the string in the array (i.e. the sum of the length of each string).
     *
     * @return the total length
     */
    private int tdArrayTotalLength(String... tdArray) {
        // Sums the lengths only to presize the builder in createUniRowTable.
        int totalLength = 0;
        for (String td : tdArray) {
            totalLength += td.length();
        }
        return totalLength;
    }
}
