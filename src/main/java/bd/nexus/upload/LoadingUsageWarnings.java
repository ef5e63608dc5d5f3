/*
 * Builds license-usage warnings for sample processing: one text message for a single overall
 * count, and an optional red Swing table listing each sample class whose usage crosses the
 * configured threshold. Both paths read the warning mode from ProcessingUsageConfig. The
 * no-warning mode suppresses output, percentage mode compares the processed share of the maximum
 * against the threshold, and any other mode compares the remaining count. Per-class data comes
 * from fetchUsageBySampleClass and is then passed to generateUsageWarningTable, which picks a
 * percent or count table model, fills its rows and wraps the table in a panel only when a row
 * qualifies. Maximums of zero or less, or of Integer.MAX_VALUE, are skipped on both paths.
 */
package bd.nexus.upload;

import bd.dbentities.core.UsageAPI;
import bd.dbentities.core.UsageAPI$;
import bd.domainentities.core.LicenseWarningUsageApi;
import bd.domainentities.core.ProcessingUsageConfig;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import lombok.Data;
import lombok.Value;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;

/**
 * Business logic for preparing the warning tables to be shown when the user has exceeded (or is about to exceed)
 * some usage limit.
 */
public class LoadingUsageWarnings {

  /**
   * WARNING_MSG_PCT writes %% so that a literal percent sign follows the formatted number.
   */
  private static final String WARNING_MSG_PCT = "Warning: Reached %d%% of maximum allowed sample processing count.",
      WARNING_MSG_COUNT = "Warning: Your license allows a maximum of %d processed samples and %d samples have already been processed.",
      WARNING_TABLE_TITLE = "Warning: The sample processing limits for your license are:";

  private static final String SAMPLE_CLASS_COL_LABEL = "Sample Class", PROCESSED_COL_LABEL = "Processed",
      PROCESSED_PERCENT_COL_LABEL = "Processed (%)", MAX_COL_LABEL = "Maximum";

  /** Returns a warning message if the usage threshold is reached, otherwise an empty string. */
  static String generateWarningMsg(ProcessingUsageConfig usageConfig, int currentProcessedSamples, int maxAllowedSampleCount) {
    // Stays empty when warnings are off, the maximum is not meaningful or the threshold is not
    // reached, so callers test for emptiness rather than null.
    String msg = "";

    String warningOptionMode = usageConfig.getWarningOptionMode();
    // Does the customer want to hear about possible license limitations?
    if (!LicenseWarningUsageApi.NO_WARNING().equals(warningOptionMode)) {
      if (mayWarnForMax(maxAllowedSampleCount)) {
        int usageThreshold = usageConfig.getUsageThreshold();

        if (LicenseWarningUsageApi.PERCENTAGE().equals(warningOptionMode)) {
          int usagePrct;
          // Integer division truncates: 2 processed of 3 gives 200 / 3 = 66, so a threshold of 67
          // does not warn here, while the table's rounded percent (67) would include that class.
          if ((usagePrct = 100 * currentProcessedSamples / maxAllowedSampleCount) >= usageThreshold) {
            msg = String.format(WARNING_MSG_PCT, usagePrct);
          }
        } else { // A remaining count limit is set.
          // Example: with max 100, processed 95 and threshold 10, the remaining count is 5, which
          // is at most 10, so it warns; processing past the maximum makes the remainder negative
          // and also warns.
          if (maxAllowedSampleCount - currentProcessedSamples <= usageThreshold) {
            msg = String.format(WARNING_MSG_COUNT, maxAllowedSampleCount, currentProcessedSamples);
          } // else enough are remaining
        }
      } // else max is zero, (or unlimited) nothing sensible can be said about the usage wrt this max limit.
    } // else do not prepare message when user is not interested in that

    return msg;
  }

  private static boolean mayWarnForMax(int maxAllowedSamples) {
    // Requiring a positive maximum keeps the percentage divisions here and in calcPercentUsage
    // from dividing by zero; Integer.MAX_VALUE is treated as unlimited.
    boolean allowsAtLeastOneSample = maxAllowedSamples > 0, isNotUnlimited = maxAllowedSamples != Integer.MAX_VALUE;
    return allowsAtLeastOneSample && isNotUnlimited;
  }

  /**
   * Returns the current and maximum processed sample counts for every sample class, sorted by sample class.
   */
  public static List<SampleClassUsage> fetchUsageBySampleClass(final UsageAPI usageApi) {
    // The classes come from the Scala companion object through MODULE$ and are sorted in natural
    // String order; each class costs two usageApi queries.
    return Arrays.stream(UsageAPI$.MODULE$.allClasses()).sorted().map(sc -> {
      int currentCount = usageApi.currentlyProcessedSampleCount(sc), maxCount = usageApi.getMaxOfKind(sc);
      return new SampleClassUsage(sc, currentCount, maxCount);
    }).collect(Collectors.toList());
  }

  /**
   * Returns a panel that contains the table listing sample class usage details, if and only if at least one
   * of the sample classes needs to warn the user.
   */
  public static Optional<JComponent> generateUsageWarningTable(ProcessingUsageConfig usageConfig, List<SampleClassUsage> allUsage) {
    String warningOptionMode = usageConfig.getWarningOptionMode();

    // Any mode other than no-warning and percentage falls through to the count table, which
    // matches the else branch in generateWarningMsg.
    if (LicenseWarningUsageApi.NO_WARNING().equals(warningOptionMode)) {
      return Optional.empty();
    }
    if (LicenseWarningUsageApi.PERCENTAGE().equals(warningOptionMode)) {
      return generateUsageWarningTable(usageConfig, allUsage, new PercentTableModel());
    } else {
      return generateUsageWarningTable(usageConfig, allUsage, new CountTableModel());
    }
  }

  private static Optional<JComponent> generateUsageWarningTable(ProcessingUsageConfig usageConfig, List<SampleClassUsage> allUsages, WarningTableModel warningTableModel) {
    int usageThreshold = usageConfig.getUsageThreshold();

    // Rows keep the order of allUsages, so sorted input from fetchUsageBySampleClass yields a
    // sorted table.
    for (SampleClassUsage usage : allUsages) {

      if (mayWarnForMax(usage.getMaxCount())) {
        warningTableModel.addRowIfRelevant(usageThreshold, usage);
      }

    }

    Optional<JComponent> optEnclosingPanel;

    // An empty Optional when no class qualifies lets the caller leave the panel out entirely.
    if (warningTableModel.getRowCount() == 0) {
      optEnclosingPanel = Optional.empty();
    } else {
      JPanel enclosingPanel = createWarningTablePanel(warningTableModel);
      optEnclosingPanel = Optional.of(enclosingPanel);
    }

    return optEnclosingPanel;
  }

  @NotNull
  private static JPanel createWarningTablePanel(WarningTableModel warningTableModel) {
    JTable warningTable = new JTable(warningTableModel);
    // Red foreground applies to cell text drawn by the table's default renderers.
    warningTable.setForeground(Color.RED);
    JScrollPane tableScrollPane = new JScrollPane(warningTable);

    JLabel titleLabel = new JLabel(WARNING_TABLE_TITLE);
    titleLabel.setForeground(Color.RED);
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));

    JPanel enclosingPanel = new JPanel(new MigLayout());
    // The "wrap" constraint ends the MigLayout row, so the scroll pane goes on the row below the
    // title.
    enclosingPanel.add(titleLabel, "align left, wrap");
    enclosingPanel.add(tableScrollPane);
    return enclosingPanel;
  }

  /**
   * Rows are added only through addRowIfRelevant before the model is given to a JTable; the model
   * fires no change events of its own.
   */
  private static abstract class WarningTableModel extends AbstractTableModel {

    /**
     * Package-private so subclasses append qualifying usages directly.
     */
    final List<SampleClassUsage> rows = new ArrayList<>();
    private final List<Column> columns;

    WarningTableModel(List<Column> columns) {
      this.columns = columns;
    }

    abstract void addRowIfRelevant(int usageThreshold, SampleClassUsage usage);

    @Override
    public int getRowCount() {
      return rows.size();
    }

    @Override
    public int getColumnCount() {
      return columns.size();
    }

    @Override
    public String getColumnName(int column) {
      return columns.get(column).getName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      // Reporting String or Integer lets JTable choose a matching default renderer for each
      // column.
      return columns.get(columnIndex).getClazz();
    }

    @Value
    static class Column {
      String name;
      Class<?> clazz;
    }

  }

  private static class PercentTableModel extends WarningTableModel {
    /**
     * Shared by every instance; Arrays.asList yields a fixed-size list.
     */
    private static final List<Column> COLUMNS = Arrays.asList(new Column(SAMPLE_CLASS_COL_LABEL, String.class), new Column(PROCESSED_PERCENT_COL_LABEL, Integer.class));

    PercentTableModel() {
      super(COLUMNS);
    }

    @Override
    void addRowIfRelevant(int usageThreshold, SampleClassUsage usage) {
      int usagePercent = calcPercentUsage(usage);
      // Compares the rounded percent, so 2 of 3 (66.67, rounded to 67) meets a threshold of 67.
      if (usagePercent >= usageThreshold) {
        rows.add(usage);
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      SampleClassUsage row = rows.get(rowIndex);
      switch (columnIndex) {
        case 0:
          return row.getSampleClass();
        case 1:
          return calcPercentUsage(row);
        default:
          throw new IndexOutOfBoundsException("columnIndex=" + columnIndex);
      }
    }

    private int calcPercentUsage(SampleClassUsage usage) {
      int usagePercent;
      // Multiplying by 100.0 forces floating-point division before rounding; the maximum is
      // positive because only classes that pass mayWarnForMax become rows.
      usagePercent = (int) Math.round(100.0 * usage.getCurrentCount() / usage.getMaxCount());
      return usagePercent;
    }
  }

  private static class CountTableModel extends WarningTableModel {
    private static final List<Column> COLUMNS = Arrays.asList(new Column(SAMPLE_CLASS_COL_LABEL, String.class), new Column(PROCESSED_COL_LABEL, Integer.class), new Column(MAX_COL_LABEL, Integer.class));

    CountTableModel() {
      super(COLUMNS);
    }

    @Override
    void addRowIfRelevant(int usageThreshold, SampleClassUsage usage) {
      // Same remaining-count rule as the count-mode message in generateWarningMsg.
      int remainingCount = usage.getMaxCount() - usage.getCurrentCount();
      if (remainingCount <= usageThreshold) {
        rows.add(usage);
      }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
      SampleClassUsage row = rows.get(rowIndex);
      switch (columnIndex) {
        case 0:
          return row.getSampleClass();
        case 1:
          return row.getCurrentCount();
        case 2:
          return row.getMaxCount();
        default:
          throw new IndexOutOfBoundsException("columnIndex=" + columnIndex);
      }
    }
  }

  @Data
  public static final class SampleClassUsage {
    private final String sampleClass;
    private final int currentCount, maxCount;
  }

}
