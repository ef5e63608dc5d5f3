package bd.nexus;

import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.drilldown.OgmQualityRenderer;
import bd.uiutil.I18nSampleAttributeLabels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Renders the sample's visible factors as a label/value grid, with long or linked values on rows
 * of their own.
 */
class HomeHtmlForSampleFactors {

    /**
     * Normal factors go into the five-per-row grid; long factors each get a full row.
     */
    @AllArgsConstructor
    @Data
    private static final class SeparatedFactors {

        private final List<Factor> normalFactors;
        private final List<Factor> longFactors;
    }

    /**
     * Creates the html table of the visible sample factors.
     *
     * @param sample      the sample whose factor values are shown
     * @param sampleType  the sample type, or null if unknown
     * @param displayInfo the sample display model
     * @return the html table, or an empty string if no factor is shown
     */
    String createSampleFactorsHtml(Sample sample, SampleTypeModel sampleType, SampleDisplayInfo displayInfo) {

        StringBuilder factorsHtml = new StringBuilder();
        int nFactorsAdded = 0;

        // Without a sample type, no factors are shown and the result is "".
        if (sampleType != null) {
            SeparatedFactors factors = procurePolishedSampleFactors(sample, sampleType);

            factorsHtml.append("<table><tr>");
            factorsHtml.append(createNormalFactorsHtml(factors.getNormalFactors()));
            factorsHtml.append(createLongFactorsHtml(displayInfo, factors));
            factorsHtml.append("</tr></table>");

            nFactorsAdded = factors.getNormalFactors().size() + factors.getLongFactors().size();
        }

        // The table is built even when it has no factors, but only returned when at least one
        // factor is shown.
        return nFactorsAdded > 0 ? factorsHtml.toString() : "";
    }

    @Data
    @AllArgsConstructor
    private static final class Factor {

        private final String name;
        private final String value;
    }

    private SeparatedFactors procurePolishedSampleFactors(Sample sample, SampleTypeModel sampleType) {

        // collect factor values
        Map<String, String> attributeMap = new HashMap<>();
        // All factor values are collected first because the OGM quality renderer reads the whole
        // map.
        for (String attribute : sampleType.getFactorNames()) {
            attributeMap.put(attribute, sample.factorValue(attribute));
        }

        List<Factor> normalFactors = new ArrayList<>(attributeMap.size());

        // factors which are long or contain a url or nested factor values (like phenotypes)
        List<Factor> longFactors = new ArrayList<>();

        OgmQualityRenderer ogmQualityRenderer = new OgmQualityRenderer(attributeMap);

        // Factor values "processed" before display:
        // - OGM Quality attributes are rendered human friendly
        // - Phenotype and reference factor values
        for (String facName : sampleType.getFactorNames()) {
            // The display name factor is never listed among the factors.
            if (facName.equals(SampleTypeModel.DISPLAY_NAME_FACTOR)) {
                continue;
            }

            String facValue;
            if (ogmQualityRenderer.isOgmQualityAttributeFound(facName)) {
                facValue = ogmQualityRenderer.getOgmQualityValue(facName);
            } else {
                facValue = attributeMap.get(facName);
            }

            // ignore blank factors
            if (facValue != null && facValue.trim().length() > 0) {

                // don't display factors that are hidden on the home panel
                if (sampleType.getFactorHomeVisibility(facName)) {

                    Factor factor = new Factor(facName, facValue);

                    // Values over 160 chars, and web-linked factors of any length, go on rows of
                    // their own.
                    if (facValue.length() > 160 || HomePanelWebLinks.isWebLinkedFactor(facName)) {
                        longFactors.add(factor);
                    } else {
                        normalFactors.add(factor);
                    }
                }
            }
        }


        return new SeparatedFactors(normalFactors, longFactors);
    }

    private String createNormalFactorsHtml(List<Factor> normalFactors) {

        StringBuilder normalFactorsHtml = new StringBuilder();

        // add normal factors to a grid
        for (int factorIndex = 0; factorIndex < normalFactors.size(); factorIndex++) {

            Factor factor = normalFactors.get(factorIndex);

            // A new row starts before indexes 5, 10, 15 and so on. Each factor uses two cells, so
            // a full row has ten.
            boolean shouldStartNewRow = factorIndex > 0 && factorIndex % 5 == 0;
            if (shouldStartNewRow) {
                normalFactorsHtml.append("</tr><tr>");
            }
            normalFactorsHtml.append("<td valign='top'>");
            normalFactorsHtml.append(I18nSampleAttributeLabels.translate(factor.getName()));
            normalFactorsHtml.append(":</td>");
            normalFactorsHtml.append("<td valign='top'><i>");
            normalFactorsHtml.append(HomeHtmlForSample.escapeHtml(I18nSampleAttributeLabels.translate(factor.getValue())));
            normalFactorsHtml.append("</i></td>");
        }

        return normalFactorsHtml.toString();
    }


    private String createLongFactorsHtml(SampleDisplayInfo displayInfo, SeparatedFactors factors) {

        StringBuilder longFactorsHtml = new StringBuilder();

        // The count starts at the grid size, so a row break comes before every long factor except
        // when nothing precedes it.
        int nFactorsAdded = factors.getNormalFactors().size();

        // add factors that are long or contain a url to their own table row
        for (Factor factor : factors.getLongFactors()) {

            String factorName = factor.getName();
            String factorValue = factor.getValue();

            // Phenotypes and references are rendered as HTML links and appended unescaped below;
            // all other values are escaped.
            if (factorName.equals(Sample.PHENOTYPES())) {
                factorValue = HomePanelWebLinks.renderPhenotypes(displayInfo.getPhenotypeInfos(factorValue));
            } else if (factorName.equals(Sample.REFERENCES())) {
                factorValue = HomePanelWebLinks.renderReferenceLinks(factorValue);
            } else {
                factorValue = HomeHtmlForSample.escapeHtml(factorValue);
            }

            if (nFactorsAdded > 0) {
                longFactorsHtml.append("</tr><tr>");
            }
            longFactorsHtml.append("<td valign='top'>");
            longFactorsHtml.append(I18nSampleAttributeLabels.translate(factorName));
            longFactorsHtml.append(":</td>");
            // The colspan of 9 plus the label cell spans a full ten-cell grid row.
            longFactorsHtml.append("<td valign='top', colspan='9'><i>");
            // allow html links
            longFactorsHtml.append(factorValue);
            longFactorsHtml.append("</i></td>");

            nFactorsAdded++;
        }

        return longFactorsHtml.toString();
    }
}
