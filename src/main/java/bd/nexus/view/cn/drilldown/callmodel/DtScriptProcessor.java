package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.admin.SampleTypeModel;

import java.util.List;
import java.util.UUID;

/**
 * Contract for running a DtScript over a sample's call model and reading per-row and per-SV
 * classifications and notes.
 */
public interface DtScriptProcessor {

    /**
     * @return The DtScript used to generate the classifications.
     */
    SampleTypeModel.DtScript getDtScript();

    /**
     * Pass a new call model to the processor. This will be used to evaluate the script, if required.
     * @param sampleCallModel The new {@link SampleCallModel}
     */
    void setSampleCallModel(SampleCallModel sampleCallModel);

    /**
     * Evaluate the DtScript for the provided SampleCallModel.
     */
    void evaluateDtScript();

    /**
     * @return the List of Classification results for every row in the data set provided to the processor
     */
    List<String> getClassifications();

    /**
     * @return The list of Notes that was collected during evaluation of the Dt Script
     */
    List<String> getNotes();

    /**
     * @return The classification of the structural variant with the given uuid
     */
    String getSvClassification(UUID uuidSv);

    /**
     * @return The note of the structural variant with the given uuid
     */
    String getSvNotes(UUID uuidSv);

    /**
     * The flag is passed through to whatever data request the implementation makes.
     */
    void requestData(boolean calculateSimilarCases);

    void addColumn(AbstractRuleDataColumn column);

    /**
     * Allows for deferred calculations of DT script classification and notes data.
     */
    interface Notifier {
        /**
         * Called once the deferred classification and notes data is ready.
         */
        void done();
    }

}
