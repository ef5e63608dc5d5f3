/*
 * Pairs a sample with its plot color and gives the name used to restore the selection and the name
 * shown in the tooltip.
 */
package bd.nexus.view.cn.aggview;

import java.awt.Color;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
class MovAvgProbeSample {
    private final AggViewSample avSample;
    private final Color sampleColor;

    String getSampleName() {
        return avSample.sample.name();
    }

    String getSampleDisplayName() {
        return avSample.sample.getDisplayName();
    }
}
