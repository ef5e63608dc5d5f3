/*
 * Validates the text of a custom chromosome range. It returns an empty string when the text is
 * acceptable and otherwise a readable error message. The text is split on commas into items, each
 * item is split on a hyphen into one or two chromosome names, and each name is checked against the
 * names known to the superclass. Error messages are capped at 100 characters and echoed input at
 * 50, each followed by an ellipsis when cut.
 */
package bd.nexus.view.cn.preftree.circos;

import legacy.bd.cgh.model.ChromosomeInfo;

class ChromVisPrefCheck extends ChromVisPrefChroms {

    private static final int MAX_ERROR_MESSAGE_TEXT_LEN = 100;
    private static final int MAX_INVALID_TEXT_LEN = 50;

    ChromVisPrefCheck(ChromosomeInfo[] chromosomes) {
        super(chromosomes);
    }

    String checkCustomRange(String inputText) {
        String errorMessage;

        if (inputText.isEmpty()) {
            errorMessage = "Range may not be empty.";
        } else {
            errorMessage = checkNonEmptyRange(inputText);
        }

        errorMessage = truncateErrorMessage(errorMessage);
        return errorMessage;
    }

    private String checkNonEmptyRange(String inputText) {
        // split by finer-grained items, and check each for whether chromosome is valid

        String[] chromRanges = inputText.split(",", -1);
        for (String chromRange : chromRanges) {
            String[] splitRange = chromRange.split("-", -1);
            // For example, "1-5-8" splits into three names and is rejected here.
            if (splitRange.length == 0 || splitRange.length > 2) {
                return "Expected 1 or 2 chromosomes in range (" + truncateInvalidText(chromRange) + ").";
            }
            for (String anyNameForChrom : splitRange) {
                if (anyNameForChrom.trim().isEmpty()) {
                    return "Please add missing chromosome.";
                } else if (! isRecognizedChrom(anyNameForChrom)) {
                   return "Unrecognized chromosome (" + truncateInvalidText(anyNameForChrom) + ").";
                }
            }
        }

        return "";
    }

    private String truncateErrorMessage(String errorMessage) {
        if (errorMessage.length() > MAX_ERROR_MESSAGE_TEXT_LEN) {
            errorMessage = errorMessage.substring(0, MAX_ERROR_MESSAGE_TEXT_LEN) + "...";
        }
        return errorMessage;
    }

    private String truncateInvalidText(String inputText) {
        if (inputText.length() > MAX_INVALID_TEXT_LEN) {
            inputText = inputText.substring(0, MAX_INVALID_TEXT_LEN) + "...";
        }
        return inputText;
    }

}
