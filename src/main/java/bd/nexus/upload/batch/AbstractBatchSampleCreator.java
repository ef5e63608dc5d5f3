/*
 * Shared base for batch sample creation: it holds the project, file resolver, processing monitor
 * and cancel flag, and gives subclasses helpers for validating and creating samples. Validation
 * corrects the casing of factor names and values against the loaded sample type, rejects unknown
 * factors other than "Panel" and values outside a restricted list, and only then replaces the
 * model's factor values. Creation helpers stage the sample under the current user and host, apply
 * factors, phenotype expressivity, array and sequence-variant settings or a preselected gene
 * panel, and unstage in a finally block. Problems come back as strings, with empty meaning
 * success. overwriteExisting decides for each existing sample whether it may be replaced and
 * records a warning, skipped or overwritten status on the matching model.
 */
package bd.nexus.upload.batch;

import bd.dbentities.core.ResourceStore;
import bd.dbentities.core.Task;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPO;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.BypassPreference;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.GenePanelPrefValue;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.util.CompletionException;

import scala.Function1;
import scala.collection.JavaConversions;
import scala.runtime.AbstractFunction1;

/**
 * Base class for creating samples in batch based on user input.
 */
abstract class AbstractBatchSampleCreator {

  static final String NOT_EXISTING_FILE = "CN file doesn't exist",
      CALC_R_D = "Calculate read depth for processed sample ",
      SKIPPED_BAM_UPLOAD = "BAM upload skipped for sample";

  final Project project;
  final UploadFileResolver fileResolver;
  protected ProcessingMonitor processing;
  /**
   * Volatile so that a cancel written by one thread is visible to another thread running creation.
   */
  protected volatile boolean canceled;
  /** If true, on conflict with existing sample, we do not attempt to replace with modified model */
  private boolean skipExisting;

  AbstractBatchSampleCreator(Project project, UploadFileResolver fileResolver, ProcessingMonitor procMon, boolean skipExisting) {
    this.project = project;
    this.fileResolver = fileResolver;
    processing = procMon;
    this.skipExisting = skipExisting;
  }

  /**
   * Returns the mapped gender when present; if it is absent and the sample type declares a gender
   * factor, it returns the unspecified value; otherwise it returns null.
   */
  static String getGender(SampleTypeModel stm, Map<String, String> factorValues) {
    String fromMap = factorValues.get(Sample.GENDER());
    if (fromMap == null) {
      for (String fn : stm.getFactorNames()) {
        if (Sample.GENDER().equals(fn)) {
          return Sample.UNSPECIFIED();
        }
      }
    }
    return fromMap;
  }

  /**
   * Entries with null or empty values are dropped. Each key is matched case-insensitively against
   * the factor names, and its value against the labels of the corrected key, so "gender" becomes
   * the defined "Gender". Keys that differ only in case collapse, with the later entry winning.
   */
  private static Map<String, String> correctAttributeCapitalization(Map<String, String> attributes, SampleTypeModel stm) {
    Map<String, String> correctedAttributes = new HashMap<>();
    for (Map.Entry<String, String> entry : attributes.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (value != null && !value.isEmpty()) {
        String correctedKey = correctCase(key, stm.getFactorNames()),
            correctedValue = correctCase(value, stm.getFactorLabels(correctedKey));
        correctedAttributes.put(correctedKey, correctedValue);
      }

    }
    return correctedAttributes;
  }

  private static String correctCase(String value, String[] options) {
    // A null options array is treated as empty, so the value is returned unchanged.
    for (String option : options == null ? new String[0] : options) {
      if (option.equalsIgnoreCase(value)) {
        return option;
      }
    }
    return value;
  }

  /**
   * @return true, if {@code arr} contains {@code value} as-is (case-sensitively)
   */
  static boolean arrayContains(String[] arr, String value) {
    // Both arr and value must be non-null: value::equals throws NullPointerException at once on a
    // null value.
    return Arrays.stream(arr).anyMatch(value::equals);
  }

  /** @return the existing sample of the given name in the project */
  Sample loadExistingSample(String sampleName) {
    return Sample.loadSample(project.data(), sampleName);
  }

  /**
   * Checks that the {@code model} has parameters that are accepted by the sample type. Validates
   * that both factor names and factor values exist in the sample type,
   * and if so, has the {@code model} adjust itself to match the casing of the sample type definition.
   * If the test fails, sets the model's status.
   *
   * @return true if the factors are valid (or adjusted to)
   */
  static boolean factorsAreValid(BatchUploadModel model) {
    Map<String, String> attributes = model.factorValues;

    SampleTypeModel stm = SampleTypeModel.getLoadedSampleType(model.basicData.sampleType());
    Map<String, String> correctedAttributes = correctAttributeCapitalization(attributes, stm);

    String[] factorNames = stm.getFactorNames();
    for (Map.Entry<String, String> entry : correctedAttributes.entrySet()) {
      final String factorName = entry.getKey();
      final String factorValue = entry.getValue();

      // "Panel" is accepted even though it is not a factor of the type, because
      // performSpecialSetup consumes it.
      if (!arrayContains(factorNames, factorName) && !factorName.equals("Panel")) {
        model.setFailed("Unknown factor: " + factorName);
        return false;
      }

      String[] restrictedValues = stm.getFactorLabels(factorName);
      // A null or empty label list means the factor accepts any value.
      if (restrictedValues != null && restrictedValues.length > 0) { // there is a restriction
        if (!arrayContains(restrictedValues, factorValue)) {
          model.setFailed("Wrong value " + factorValue + " for " + factorName);
          return false;
        }
      }
    }
    // The model's values are replaced only on success, which also drops empty entries; on failure
    // the model keeps its original values and a failed status.
    model.factorValues.clear();
    model.factorValues.putAll(correctedAttributes);
    return true;
  }

  /**
   * Gathers up the errors from all the failed models so we can report them to the user, if necessary
   */
  abstract List<String> getErrorMessage();

  abstract boolean canCreate();

  protected abstract BatchUploadModel getModelByName(String sampleName);

  /**
   * Returns an empty string on success, otherwise the problem text.
   */
  private String setPreselectedGenePanel(String panelname, SampleTypeModel stm, Sample sample) {
    String problem = "";
    if (stm.isValidGenePanelIgnoreCase(panelname)) {
      Map<PrefSerializeCategory, String> base = stm.getSerializedPreferences();
      // Starts from the sample type's serialized defaults in a temporary tree, then enables the
      // chosen panel.
      PrefTree tmp = PrefTree.deserializeTemp(base, stm);
      GenePanelPrefValue panelpref = tmp.getPanelSelectionListPref();
      panelpref.setValue(panelname);
      panelpref.setEnabled(true);
      // When a "Node Bypass" filter exists, the first match is cast to BypassPreference and bypass
      // is turned off for the CN, SNP and sequence-variant panel nodes.
      List<EventFilterPreference> bypassQuery = tmp.getNamedFilterPreferences(Collections.singletonList("Node Bypass"));
      if (bypassQuery.size() != 0) {
        BypassPreference bypass = (BypassPreference) bypassQuery.get(0);
        bypass.setBypass(BuiltinFilter.NodeIdentifier.CN_PANEL, false);
        bypass.setBypass(BuiltinFilter.NodeIdentifier.SNP_PANEL, false);
        bypass.setBypass(BuiltinFilter.NodeIdentifier.SEQVAR_PANEL, false);
      }
      Map<PrefSerializeCategory, String> ser = tmp.serializeAll();
      // Every category except FILTERS is removed, so only filter preferences are stored on the
      // sample.
      for (PrefSerializeCategory cat : EnumSet.allOf(PrefSerializeCategory.class)) {
        if (cat != PrefSerializeCategory.FILTERS) {
          ser.remove(cat);
        }
      }
      Map<String, String> storableMap = PrefSerializeCategory.serializeKeys(ser);
      try {
        sample.stage(NexusUser.user().name(), NexusUser.host());
        sample.dnaData().storeReviewPreferences(JavaConversions.asScalaMap(storableMap));
      } catch (CompletionException ce) {
        problem = "Failed to modify (All users) preferences of sample:\n" + ce.getMessage();
      } finally {
        // Unstages on success and after a CompletionException alike, but only if staging took
        // effect.
        if (sample.isStaged()) {
          sample.unStage(false);
        }
      }
    } else {
      problem = panelname + " is not defined for the sample type.";
    }
    return problem;
  }

  String performSpecialSetup(Sample sample, SampleTypeModel stm, Map<String, String> specialValues) {
    String problem = "";
    // Only the "Panel" key triggers setup; without it the result is an empty string.
    if (specialValues.containsKey("Panel")) {
      //Set the selected gene panel.
      String panelName = specialValues.get("Panel");
      problem = setPreselectedGenePanel(panelName, stm, sample);
    }
    return problem;
  }

  String populateFactorsAndSettings(Sample sample, Map<String, String> factorValues, ProcessingType arrayPt, String snvDataType, String seqVarProcSetting, String svDataType) {
    String problem = "";
    // With nothing to apply, the sample is never staged and an empty string is returned.
    if (!factorValues.isEmpty() || !seqVarProcSetting.isEmpty() || arrayPt != null) {
      boolean staged = false;
      try {
        sample.stage(NexusUser.user().name(), NexusUser.host());
        staged = true;
        // Resetting a processed sample discards results that no longer match the new factors or
        // settings.
        if (sample.dnaData().isProcessed()) //invalidate all known results if updating a processed sample.
        {
          sample.resetAll();
        }
        if (!factorValues.isEmpty()) {
          problem = updateSampleAttributes(sample, factorValues);
        }
        // Array and sequence-variant settings are applied only when the attribute update reported
        // no problem.
        if (problem.isEmpty()) {
          if (arrayPt != null) {
            DNAProcessingTypes.storeDNASettings(sample.dnaData(), arrayPt);
          }
          if (!seqVarProcSetting.isEmpty()) {
            sample.dnaData().seqvarData().updateDataTypeName(snvDataType);
            sample.dnaData().seqvarData().updateSettingName(seqVarProcSetting);
          }

        }
      } catch (Exception ex) {
        // Any exception becomes the returned problem; getMessage can be null for exceptions that
        // carry no message.
        problem = ex.getMessage();
      } finally {
        // The staged flag ensures a failure inside stage itself does not lead to an unstage call.
        if (staged) {
          sample.unStage(false);
        }
      }
    }
    return problem;
  }

  /**
   * Gathers up the read depth warnings so we can report them to the user, if necessary.
   */
  abstract List<String> readDepthWarnings(boolean clearReadDepth);

  abstract void create(ResourceStore rs, boolean align, boolean calculateReadDepth);

  abstract void cancel();

  abstract boolean validate(UsagePerClassControl usageLimits);

  /**
   * Called on an already staged sample from populateFactorsAndSettings; wasStaged stops it from
   * staging again or unstaging early.
   */
  private String updateSampleAttributes(Sample sample, Map<String, String> factors) {
    sample.loadAttributes();
    // Reject null factors and note whether phenotypes are given; phenotype expressivity is stored separately.
    boolean hasPhenotype = false;
    for (Map.Entry<String, String> ent : factors.entrySet()) {
      // A null key or value aborts with an error before any staging happens.
      if (ent.getKey() == null || ent.getValue() == null) {
        return "BAD FACTOR : " + ent.getKey() + " = " + ent.getValue();
      }
      if (ent.getKey().equals(Sample.PHENOTYPES())) {
        hasPhenotype = true;
      }
    }
    boolean wasStaged = sample.isStaged();
    try {
      if (!wasStaged) {
        sample.stage(NexusUser.user().name(), NexusUser.host());
      }
      if (hasPhenotype) {
        // The phenotype string is parsed into an id-to-expressivity map, the factor is rewritten
        // in the caller's map to the ids alone, and the expressivity is stored separately.
        String phenotypeValString = factors.get(Sample.PHENOTYPES());
        Map<String, Integer> expressMap = HPO.parsePhenotypeExpressivityFactor(phenotypeValString);
        String newPhenoStr = HPO.serializePhenotypeIds(expressMap.keySet());
        factors.put(Sample.PHENOTYPES(), newPhenoStr);
        sample.storePhenotypeExpressivity(JavaConversions.asScalaMap(expressMap));
      }
      sample.updateFactors(JavaConversions.asScalaMap(factors));
    } catch (CompletionException ce) {
      return ce.getMessage();
    } finally {
      if (!wasStaged) {
        sample.unStage(false);
      }
    }
    return "";
  }

  String submitReadDepthTask(String sampleName, Project project) {
    Sample sample = this.loadExistingSample(sampleName);
    List<String> problems
        = DNASampleData.process(project, (String) project.owner().get(),
        Collections.singletonList(sample), Task.CALCULATE_READ_DEPTH());
    return problems.isEmpty() ? "" : problems.get(0);
  }

  /**
   * Passed as a Scala function when an existing sample is loaded; returning true allows the sample
   * to be overwritten.
   */
  Function1<Sample, Object> overwriteExisting = new AbstractFunction1<Sample, Object>() {
    /** Whether or how to override one using the modifications of another when loading an existing sample */
    @Override
    public Boolean apply(Sample sample) {

      boolean isStaged = sample.isStagedBySomebody().isDefined();
      String sampleName = sample.name();
      boolean locked = sample.isLocked(), lockedOrStaged = locked || isStaged,
          lockedOrStagedOrReviewed = lockedOrStaged || sample.isUnderReview();

      if (lockedOrStagedOrReviewed) {
        // Precedence when several apply: locked, then being edited, then under review.
        String state = locked ? "is locked" : isStaged ? "is being edited" : "is being reviewed";
        getModelByName(sampleName).setWarning(state);
        return false;
      }

      // Checked after the lock and review tests, so a locked sample gets a warning rather than a
      // skipped status.
      if (skipExisting) {
        getModelByName(sampleName).setSkipped();
        return false;
      }

      getModelByName(sampleName).setOverwritten();
      return true;
    }
  };


  /**
   * Checked exception carrying the problem text as its message.
   */
  static class ValidationException extends Exception {

    ValidationException(String problem) {
      super(problem);
    }
  }

}
