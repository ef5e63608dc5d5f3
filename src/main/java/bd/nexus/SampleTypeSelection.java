/*
 * Keeps one boolean property per test type and one per server sample type, and works out which
 * sample types are offered and which are searched. getSampleTypeProps filters sample types by the
 * checked test types through isOffered. The model methods map the offered properties to
 * SampleTypeModel objects. getSelectedSampleTypeNames decides whether any sample type filter
 * applies. setAllSampleTypeProps must be called before sample types can be offered.
 */
package bd.nexus;

import bd.dbentities.SampleTestType;
import bd.nexus.admin.SampleTypeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page's Test Type and Sample Type choices. The sample types offered are those of the
 * checked test types, or all of them when no test type is checked.
 */
class SampleTypeSelection {

    /**
     * Fixed at construction: one unchecked property per SampleTestType, named by its stringValue.
     */
    private final NamedProperty<Boolean>[] testTypeProps;
    private NamedProperty<Boolean>[] allSampleTypeProps;

    @SuppressWarnings("unchecked")
    SampleTypeSelection() {
        SampleTestType[] testTypes = SampleTestType.values();
        testTypeProps = new NamedProperty[testTypes.length];
        for (int i = 0; i < testTypes.length; i++) {
            testTypeProps[i] = new NamedProperty<>(testTypes[i].stringValue, false);
        }
        // Empty until setAllSampleTypeProps, so hasSampleTypes is false and nothing is offered.
        allSampleTypeProps = new NamedProperty[0];
    }

    NamedProperty<Boolean>[] getTestTypeProps() {
        return testTypeProps;
    }

    /** The listener is held weakly by the test type properties. */
    void setTestTypeListener(Property.Listener<Boolean> listener) {
        for (NamedProperty<Boolean> prop : testTypeProps) {
            prop.addWeakListener(listener);
        }
    }

    boolean isAnyTestTypeSelected() {
        for (NamedProperty<Boolean> prop : testTypeProps) {
            if (prop.get()) {
                return true;
            }
        }
        return false;
    }

    /** One property per sample type name on the server. */
    void setAllSampleTypeProps(NamedProperty<Boolean>[] props) {
        allSampleTypeProps = props;
    }

    boolean hasSampleTypes() {
        return allSampleTypeProps.length > 0;
    }

    /** The properties of the sample types offered under the test type choice. */
    @SuppressWarnings("unchecked")
    NamedProperty<Boolean>[] getSampleTypeProps() {
        List<NamedProperty<Boolean>> offered = new ArrayList<>();
        for (NamedProperty<Boolean> prop : allSampleTypeProps) {
            // A new array is built on each call, so it follows the current test type checks.
            if (isOffered(prop.getName())) {
                offered.add(prop);
            }
        }
        return offered.toArray(new NamedProperty[0]);
    }

    /** The models of the offered sample types. */
    List<SampleTypeModel> getSampleTypeModels() {
        List<SampleTypeModel> models = new ArrayList<>();
        for (NamedProperty<Boolean> prop : getSampleTypeProps()) {
            // Names with no model are left out instead of adding null.
            SampleTypeModel model = SampleTypeModel.getSampleType(prop.getName());
            if (model != null) {
                models.add(model);
            }
        }
        return models;
    }

    /** Those of the models whose sample type is checked. */
    List<SampleTypeModel> getSelectedSampleTypes(List<SampleTypeModel> models) {
        List<SampleTypeModel> selected = new ArrayList<>();
        for (SampleTypeModel model : models) {
            // Matches by comparing the property name with the model's label; each model is added
            // at most once because of the break.
            for (NamedProperty<Boolean> prop : allSampleTypeProps) {
                if (prop.get() && prop.getName().equals(model.getLabel())) {
                    selected.add(model);
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * The names of the sample types to search: those of the current sample types (the checked
     * ones, or all offered ones) when a test type or sample type is checked, none (no sample type
     * filter) otherwise.
     */
    String[] getSelectedSampleTypeNames(List<SampleTypeModel> currentSampleTypes) {
        // Example: with no test type checked and none of the current types checked, the result is
        // empty, meaning no filter. With any test type checked, every label in currentSampleTypes
        // is returned, whether or not it is checked.
        if (!isAnyTestTypeSelected() && getSelectedSampleTypes(currentSampleTypes).isEmpty()) {
            return new String[0];
        }
        return currentSampleTypes.stream().map(SampleTypeModel::getLabel).toArray(String[]::new);
    }

    private boolean isOffered(String sampleTypeName) {
        // Without a test type filter every sample type is offered.
        if (!isAnyTestTypeSelected()) {
            return true;
        }
        SampleTypeModel model = SampleTypeModel.getSampleType(sampleTypeName);
        if (model == null) {
            // When filtering by test type, a name with no model cannot be matched, so it is
            // hidden.
            return false;
        }
        for (NamedProperty<Boolean> prop : testTypeProps) {
            // A sample type is offered when its model's test type stringValue equals the name of a
            // checked test type property.
            if (prop.get() && prop.getName().equals(model.getTestType().stringValue)) {
                return true;
            }
        }
        return false;
    }
}
