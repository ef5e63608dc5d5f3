/*
 * Turns the Circos chromosome visibility preference into the set of chromosome short names to
 * draw, plus a restrictToAvailableChroms flag. interpret picks one of three paths from the
 * preference's mode. Custom range expands comma-separated names and dash-joined pairs into every
 * chromosome between them. SV mode gathers the chromosomes touched by break ends of fusions in
 * included SV events. Every other mode takes the whole chromosome array. The preference starts as
 * a default CircosChromVisPref until setChromVisPref replaces it, so interpret reflects whatever
 * was set last.
 */
package bd.nexus.view.cn.preftree.circos;

import bd.nexus.view.cn.drilldown.table.TableSvEvents;
import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.ChromosomeInfo;

import lombok.Value;

public class CircosChromVisPrefInterp extends ChromVisPrefChroms {
    public final static String MSG_NO_CHROMS_WITH_SV_WHEN_FILTERED =
            "No chromosomes available for display in the Circos plot. Review SV event filters.";
    public final static String MSG_NO_CHROMS_WITH_SV_IN_SAMPLE =
            "No chromosomes available for display in the Circos plot. This sample does not contain structural" +
                    " variants.";
    private final TableSvEvents tableSvEvents;
    private final boolean isFemaleSample;
    private CircosChromVisPref chromVisPref;

    public CircosChromVisPrefInterp(ChromosomeInfo[] chromosomes, TableSvEvents tableSvEvents,
            boolean isFemaleSample) {
        super(chromosomes);
        this.tableSvEvents = tableSvEvents;
        this.isFemaleSample = isFemaleSample;
        this.chromVisPref = new CircosChromVisPref();
    }

    public void setChromVisPref(CircosChromVisPref chromVisPref) {
        this.chromVisPref = chromVisPref;
    }

    @Value
    public static class ChromVisInterpResult {
        Set<String> visChromShortNames;
        boolean restrictToAvailableChroms;
    }

    public ChromVisInterpResult interpret() {
        // Only CUSTOM_RANGE and CHROMS_WITH_SV get their own handling; any other mode, present or
        // added later, falls through to showing all chromosomes.
        switch (chromVisPref.getVisMode()) {
            case CUSTOM_RANGE:
                return interpretCustomRange();
            case CHROMS_WITH_SV:
                return interpretChromsWithSv();
            default:
                return interpretAllChromosomes();
        }
    }

    private ChromVisInterpResult interpretCustomRange() {
        // Sized to the chromosome count, since the result can never hold more names than the array
        // has.
        Set<String> visChromShortNames = new HashSet<>(chromosomes.length);
        String customRangeText = chromVisPref.getCustomRangeWithSymInterp(isFemaleSample);
        String[] chromRanges = customRangeText.split(",");
        for (String chromRange : chromRanges) {
            // An entry such as "3" gives one part and "3-5" gives two; anything with more dashes,
            // like "1-2-3", ends up with both indices null and is dropped without error.
            String[] splitRange = chromRange.split("-");
            Integer chromIndexA;
            Integer chromIndexB;
            if (splitRange.length == 1) {
                chromIndexA = findChromIndex(splitRange[0]);
                chromIndexB = chromIndexA;
            } else if (splitRange.length == 2) {
                chromIndexA = findChromIndex(splitRange[0]);
                chromIndexB = findChromIndex(splitRange[1]);
            } else {
                chromIndexA = null;
                chromIndexB = null;
            }
            // An entry whose ends do not resolve through findChromIndex adds nothing, so one bad
            // entry does not stop the rest of the list from being applied.
            if (chromIndexA != null && chromIndexB != null) {
                // Ordering the two indices lets a reversed range such as "5-3" cover the same
                // chromosomes as "3-5", inclusive at both ends.
                int startChromIndex = Math.min(chromIndexA, chromIndexB);
                int endChromIndex = Math.max(chromIndexA, chromIndexB);
                for (int chromIndex = startChromIndex; chromIndex <= endChromIndex; chromIndex++) {
                    visChromShortNames.add(chromosomes[chromIndex].shortName());
                }
            }
        }
        // Custom ranges are the only mode reported with restrictToAvailableChroms false; the other
        // two modes return true.
        return new ChromVisInterpResult(visChromShortNames, false);
    }

    private ChromVisInterpResult interpretChromsWithSv() {
        // Being a set, it keeps a chromosome once however many break ends land on it; with no
        // included events or no fusions it stays empty.
        Set<String> visChromShortNames = new HashSet<>();
        // Iterate over all the fusions in the included SVs and collect the chromosomes of their break ends.
        for (SvEventDetails svEvent : tableSvEvents.getIncludedSvEvents().values()) {
            for (FusionDetails fusion : svEvent.getFusions()) {
                for (SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
                    String chromShortName = breakEnd.getConfidenceRegion().getChromInfo().shortName();
                    visChromShortNames.add(chromShortName);
                }
            }
        }
        return new ChromVisInterpResult(visChromShortNames, true);
    }

    private ChromVisInterpResult interpretAllChromosomes() {
        // Every entry of the chromosome array is included, regardless of sex or SV content.
        final Set<String> visibleChromosomes = Arrays.stream(chromosomes)
                .map(ChromosomeInfo::shortName)
                .collect(Collectors.toSet());
        return new ChromVisInterpResult(visibleChromosomes, true);
    }
}
