/*
 * Maps each table model column index to one of three kinds of column and answers name, class,
 * comparator and count queries for the call table by checking those kinds in order. Static columns
 * start as one index per ColumnIdentifier value. registerStaticDelegatedColumns then moves the
 * ones for which the current SampleCallData supplies a data column into a delegated map, and they
 * keep their indexes. Dynamic columns (rules, rule notes, region data and counts, custom VCF
 * fields) are appended later, each taking the current column count as its index, so indexes stay
 * contiguous from zero. Static delegated values are always read through callData, so setData swaps
 * their source while the index maps stay as they are.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.domainentities.newregions.RegionFile;
import bd.nexus.RegionManager;
import bd.nexus.admin.customdata.CustomVcfTypeField;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.customvcf.CustomVCFAnnotationColumnFactory;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;

import org.jdesktop.swingx.table.TableColumnExt;

public class SampleCallModelColumnManager {
    /**
     * Index-to-identifier map for static columns whose values the model computes itself. It starts
     * as ordinal position to enum value and shrinks as delegated columns are registered.
     */
    private final HashMap<Integer, ColumnIdentifier> staticLocalColumnIndex = new HashMap<Integer, ColumnIdentifier>();
    /**
     * Static columns whose values come from SimpleDataColumns held by callData. The keys are the
     * indexes removed from the local map.
     */
    private final HashMap<Integer, ColumnIdentifier> staticDelegatedColumnIndex = new HashMap<Integer, ColumnIdentifier>();
    /**
     * Columns added at runtime. Each key is the column count at the moment the column was added.
     */
    private final HashMap<Integer,DataColumn<?>> dynamicDelegatedColumnIndex= new HashMap<>();
    private final SampleCallModel callModel;
    private final boolean includeInheritanceColumns;
    private SampleCallData callData;

    public SampleCallModelColumnManager(SampleCallModel parent, SampleCallData data, boolean includeInheritanceColumns) {

        this.callModel = parent;
        this.callData = data;
        this.includeInheritanceColumns = includeInheritanceColumns;
        initializeStaticLocalColumnIndexes();

    }

    public void setData(SampleCallData updated) {
        this.callData = updated;
    }

    /**
     * Key i is the position of the constant in ColumnIdentifier.values(), so the third constant
     * gets index 2.
     */
    private void initializeStaticLocalColumnIndexes() {
        staticLocalColumnIndex.clear();

        for (int i = 0; i < ColumnIdentifier.values().length; i++) {
            staticLocalColumnIndex.put(i, ColumnIdentifier.values()[i]);
        }
    }

    /**
     * Run this after callData holds its delegated columns. Each identifier is found by a linear
     * scan of the local map. An identifier that was already moved, for example on a second call,
     * is no longer in the local map, so found stays -1 and it is skipped. The total static count
     * does not change; only the branch later queries take does.
     */
    public void registerStaticDelegatedColumns() {
        for (Map.Entry<ColumnIdentifier, SimpleDataColumn<?>> staticDelegatedColumn : callData.getStaticDelegatedDataColumns().entrySet()) {
            // find the column index
            int found = -1;
            ColumnIdentifier id=staticDelegatedColumn.getKey();
            for (Map.Entry<Integer, ColumnIdentifier> entry : staticLocalColumnIndex.entrySet()) {
                // Identity comparison works because the values come from the enum's values().
                if (entry.getValue() == id) {
                    found = entry.getKey();
                    break;
                }
            }
            if (found != -1) {
                staticDelegatedColumnIndex.put(found, id);
                staticLocalColumnIndex.remove(Integer.valueOf(found));
            }
        }
    }

	/**
	 * Local static columns return null, and so does a delegated column that callData no longer
	 * holds. Any index outside all three maps throws.
	 */
	Comparator getComparator(int modelIndex) {
		if (staticLocalColumnIndex.keySet().contains(modelIndex)) {
			return null;
		} else if (staticDelegatedColumnIndex.keySet().contains(modelIndex)) {
			ColumnIdentifier colId = staticDelegatedColumnIndex.get(modelIndex);
			SimpleDataColumn<?> delegated = callData.getStaticDelegatedDataColumns().get(colId);
			if (delegated != null) {
				return delegated.getComparator();
			}
			return null;
		} else if (dynamicDelegatedColumnIndex.keySet().contains(modelIndex)) {
			return dynamicDelegatedColumnIndex.get(modelIndex).getComparator();
		}
		throw new UnsupportedOperationException("column number " + modelIndex + "is not recognized as a column.");
	}

    /**
     * Returns all delegated columns, dynamic ones first, then static ones.
     *
     * @return the delegated columns
     */
    public List<SimpleDataColumn<?>> getAllDelegatedColumns() {
        List<SimpleDataColumn<?>> result = new ArrayList<SimpleDataColumn<?>>(delegatedColumnCount());
        result.addAll(dynamicDelegatedColumnIndex.values());
        result.addAll(callData.getStaticDelegatedDataColumns().values());
        return result;
    }

    private List<DataColumn<?>> getAllDynamicDelegatedColumns() {
        List<DataColumn<?>> result = new ArrayList<DataColumn<?>>(dynamicDelegatedColumnIndex.size());
        result.addAll(dynamicDelegatedColumnIndex.values());
        return result;
    }

    public ColumnIdentifier staticLocalColumnIDOrNull(int modelIndex) {
        return staticLocalColumnIndex.get(modelIndex);
    }

    public ColumnIdentifier staticDelegatedColumnIDOrNull(int modelIndex) {
        return staticDelegatedColumnIndex.get(modelIndex);
    }

    /**
     * Checks local first, then delegated. Returns null for dynamic or unknown indexes.
     */
    public ColumnIdentifier staticColumn(int modelIndex) {
        ColumnIdentifier id = staticLocalColumnIndex.get(modelIndex);
        if (id == null) {
            id = staticDelegatedColumnIndex.get(modelIndex);
        }
        return id;
    }

    public SimpleDataColumn<?> getStaticDelegatedColumn(ColumnIdentifier id) {
        return callData.getStaticDelegatedDataColumns().get(id);
    }

    DataColumn<?> getDynamicDelegatedColumn(int modelIndex) {
        return dynamicDelegatedColumnIndex.get(modelIndex);
    }


    /**
     * Returns the first dynamic column whose getName equals the given name, in HashMap iteration
     * order. Dynamic names can repeat, so among duplicates the winner is not fixed by insertion
     * order. A null columnName throws NullPointerException.
     */
    public Optional<DataColumn<?>> getDynamicDelegatedColumnFromName(String columnName) {
        Optional<DataColumn<?>> foundCol = Optional.empty();
        for (Map.Entry<Integer, DataColumn<?>> dynamicDelegatedCol : dynamicDelegatedColumnIndex.entrySet()) {
            DataColumn<?> column = dynamicDelegatedCol.getValue();
            if (columnName.equals(column.getName())) {
                foundCol = Optional.of(column);
                break;
            }
        }
        return foundCol;
    }

    /**
     * Uses the same matching as getDynamicDelegatedColumnFromName but returns the model index
     * instead of the column.
     */
    public Optional<Integer> getDynamicDelegatedColumnIndex(String columnName) {
        Optional<Integer> foundColIndex = Optional.empty();
        for (Map.Entry<Integer, DataColumn<?>> dynamicDelegatedCol : dynamicDelegatedColumnIndex.entrySet()) {
            DataColumn<?> column = dynamicDelegatedCol.getValue();
            if (columnName.equals(column.getName())) {
                foundColIndex = Optional.of(dynamicDelegatedCol.getKey());
                break;
            }
        }
        return foundColIndex;
    }

    /**
     * Only delegated columns that are DataColumns receive the event. Plain SimpleDataColumns among
     * the static ones are passed over.
     */
    void delegatedColumnsChanged(TableModelEvent e) {
        for (SimpleDataColumn<?> c : getAllDelegatedColumns()) {
            if (c instanceof DataColumn) {
                ((DataColumn) c).tableChanged(e);
            }
        }
    }


	/**
	 * Names differ by kind. Local columns use the identifier's name. Delegated ones use the data
	 * column's name, falling back to the identifier's. Dynamic ones use the TableColumn
	 * identifier, which for rule columns is the rule preference id rather than the script name
	 * shown in the header.
	 */
	public String getColumnName(int modelIndex) {
		if (staticLocalColumnIndex.keySet().contains(modelIndex)) {
			return staticLocalColumnIDOrNull(modelIndex).getName();
		} else if (staticDelegatedColumnIndex.keySet().contains(modelIndex)) {
			ColumnIdentifier id = staticDelegatedColumnIndex.get(modelIndex);
			SimpleDataColumn<?> delegated = callData.getStaticDelegatedDataColumns().get(id);
			return delegated != null ? delegated.getName() : id.getName();
		} else if (dynamicDelegatedColumnIndex.keySet().contains(modelIndex)) {
			return dynamicDelegatedColumnIndex.get(modelIndex).getTableColumn().getIdentifier().toString();
		}
		throw new UnsupportedOperationException("column number " + modelIndex + "is not recognized as a column.");
	}

    /**
     * Dynamic columns always report SampleCallModel.DataValue, whatever their data class.
     * Delegated ones report the class of their ColumnIdentifier, not that of the data column.
     */
    public Class getColumnClass(int modelIndex) {
		if (staticLocalColumnIndex.keySet().contains(modelIndex)) {
			return staticLocalColumnIDOrNull(modelIndex).getColumnClass();
		} else if (staticDelegatedColumnIndex.keySet().contains(modelIndex)) {
			return staticDelegatedColumnIndex.get(modelIndex).getColumnClass();
		} else if (dynamicDelegatedColumnIndex.keySet().contains(modelIndex)) {
			return SampleCallModel.DataValue.class;
		}
		throw new UnsupportedOperationException("column number " + modelIndex + "is not recognized as a column.");
	}

	private int staticColumnCount() {
		return staticLocalColumnIndex.size() + staticDelegatedColumnIndex.size();
	}

    private int dynamicColumnCount() {
        return dynamicDelegatedColumnIndex.size();
    }

    /**
     * Counts the static delegated columns held by callData. After setData this may differ from the
     * size of staticDelegatedColumnIndex.
     */
    private int delegatedColumnCount() {
        return callData.getStaticDelegatedDataColumns().size() + dynamicDelegatedColumnIndex.size();
    }

    /**
     * This is also the next free index. With 25 static and 3 dynamic columns it returns 28, which
     * the next added column takes as its index.
     */
    int getColumnCount() {
        return staticColumnCount() + dynamicColumnCount();
    }

    /**
     * Every key must name an existing region count column (matched case-insensitively). A key with
     * no match gets null from the lookup, and the setData call then throws NullPointerException.
     */
    void setRegionColumnCountData(Map<String, ValuedGenome<RegionManager.RegionValue>> regionData) {

        for (Map.Entry<String, ValuedGenome<RegionManager.RegionValue>> entry : regionData.entrySet()) {
            getRegionCountColumnByName(entry.getKey()).setData(entry.getValue());
        }
    }

    /**
     * Matches the name case-insensitively. Returns null when no region count column has that name.
     */
    public RegionCountColumn getRegionCountColumnByName(String name) {
        for (DataColumn x : dynamicDelegatedColumnIndex.values()) {
            if (x instanceof RegionCountColumn && ((RegionCountColumn) x).getName().equalsIgnoreCase(name)) {
                return (RegionCountColumn) x;
            }
        }
        return null;
    }


    /**
     * An absent index gives null from the map, which fails the instanceof test, so null is
     * returned.
     */
    RegionDataColumn getRegionColumnOrNull(int modelIndex) {
        DataColumn x = dynamicDelegatedColumnIndex.get(modelIndex);
        if (x instanceof RegionDataColumn) {
            return (RegionDataColumn) x;
        }
        return null;
    }

    public List<RegionDataColumn<?>> getRegionColumns() {
        List<RegionDataColumn<?>> columns = new ArrayList<>();
        for (DataColumn<?> x : dynamicDelegatedColumnIndex.values()) {
            if (x instanceof RegionDataColumn) {
                columns.add((RegionDataColumn) x);
            }
        }
        return columns;
    }


    public List<RegionCountColumn> getRegionCountColumns() {
        List<RegionCountColumn> columns = new ArrayList<>();
        for (DataColumn x : dynamicDelegatedColumnIndex.values()) {
            if (x instanceof RegionCountColumn) {
                columns.add((RegionCountColumn) x);
            }
        }
        return columns;
    }


    /*
     * Returns the names of all dynamic columns.
     * Dynamic columns can share names.
     */
    private Set<String> dynamicColumnNames() {
        // Collecting into a set merges dynamic columns whose identifiers have the same string
        // form.
        return dynamicDelegatedColumnIndex.values().stream().
                map(col -> col.getTableColumn().getIdentifier().toString()).
                collect(Collectors.toSet());
    }

    /*
     * Given an event type, the method returns the set of relevant column names.
     * Dynamic columns are all returned regardless of type.
     */
    Set<String> relevantColumnNamesForType(CallDetails.CallType callType) {
        HashSet<String> relevantSet = new HashSet<>();
        relevantSet.addAll(Arrays.asList(ColumnIdentifier.basicColumnNames));

        if (includeInheritanceColumns) {
            relevantSet.addAll(Arrays.asList(ColumnIdentifier.inheritanceColumnNames));
        }

        relevantSet.addAll(dynamicColumnNames());

        /*
         * Depending on event type a number of non-dynamic columns are added if relevant
         */
        switch (callType) {
            // CN and SNP both add the region column names; SEQVAR and SV do not. Any other type
            // gets only the basic, inheritance and dynamic names.
            case CN:
                relevantSet.addAll(Arrays.asList(ColumnIdentifier.regionColumnNames));
                relevantSet.addAll(Arrays.asList(ColumnIdentifier.cnColumnNames));
                break;
            case SNP:
                relevantSet.addAll(Arrays.asList(ColumnIdentifier.regionColumnNames));
                relevantSet.addAll(Arrays.asList(ColumnIdentifier.snpColumnNames));
                break;
            case SEQVAR:
                relevantSet.addAll(Arrays.asList(ColumnIdentifier.seqVarColumnNames));
                break;
            case SV:
                relevantSet.addAll(Arrays.asList(ColumnIdentifier.svColumnNames));
                break;
            default:
                break;
        }
        return relevantSet;
    }

    /**
     * The TableColumn identifier is the rule's preference id, while the header shows the script
     * name. The column is indexed here and also registered with the processor through addColumn.
     */
    public RuleDataColumn addRuleDataColumn(DtScriptProcessor dtScriptProcessor) {

        int index = getColumnCount();
        TableColumn column = new TableColumnExt(index);
        // no localisable name for rules
        column.setIdentifier(PrefTree.getRulePreferenceId(dtScriptProcessor.getDtScript()));
        String headerValue = dtScriptProcessor.getDtScript().getScriptName();

        column.setHeaderValue(dtScriptProcessor.getDtScript().getScriptName());

        RuleDataColumn result = new RuleDataColumn(callModel, column, dtScriptProcessor, headerValue);
        dynamicDelegatedColumnIndex.put(index, result);
        dtScriptProcessor.addColumn(result);
        return result;
    }

    public RuleNoteColumn addRuleNoteColumn(DtScriptProcessor dtScriptProcessor) {

        int index = getColumnCount();
        TableColumn column = new TableColumnExt(index);
        column.setIdentifier(PrefTree.getRuleExplanationPreferenceId(dtScriptProcessor.getDtScript()));
        // A script named "Filter" gives the header "Filter Explanation". The identifier is the
        // rule explanation preference id rather than the rule preference id.
        String headerValue = dtScriptProcessor.getDtScript().getScriptName() + " Explanation";

        column.setHeaderValue(headerValue);

        RuleNoteColumn result = new RuleNoteColumn(callModel, column, dtScriptProcessor, headerValue);
        dynamicDelegatedColumnIndex.put(index, result);
        dtScriptProcessor.addColumn(result);
        return result;
    }


    /**
     * Unlike rule columns, no identifier or header is set here. Each value is the number of
     * distinct annotations in a region list, computed by getRegionCount.
     */
    public DataColumn<Integer> addRegionCountColumn(String name, RegionFile reg) {
        int index = getColumnCount();
        TableColumnExt column = new TableColumnExt(index);

        DataColumn<Integer> result = new RegionCountColumn(name, callModel, column, Integer.class, reg,
				SampleCallModelColumnManager::getRegionCount);
        dynamicDelegatedColumnIndex.put(index, result);
        return result;
    }

	/**
	 * A null list counts as 0. Otherwise distinct annotations are counted, so annotations A, B, A
	 * give 2.
	 */
	public static Integer getRegionCount(ValuedRegionList<RegionManager.RegionValue> vals) {
		if (vals == null) {
			return 0;
		}
		return (int) vals.extractValuesAsList().stream().unordered()
				.map(RegionManager.RegionValue::getAnnotation).distinct().count();
        //UnOrdered because we don't need the outputs to be in a particular order - we just count distinct values.
	}

    /**
     * combine turns a region list into one value. svCombine is passed to RegionDataColumn
     * alongside it as a function that merges a List of values into one.
     */
    public <K> DataColumn<K> addRegionDataColumn(String name, Class<K> clazz, RegionFile reg,
												 Function<ValuedRegionList<RegionManager.RegionValue>, K> combine, Function<List<K>, K> svCombine) {
        int index = getColumnCount();
        TableColumnExt column = new TableColumnExt(index);
        DataColumn<K> result = new RegionDataColumn<K>(name, callModel, column, clazz, reg, combine, svCombine);
        dynamicDelegatedColumnIndex.put(index, result);
        return result;
    }

    /**
     * Joins distinct annotations in the order they are met, so A, B, A gives "A, B". Unlike
     * getRegionCount there is no null check, so a null list throws NullPointerException.
     */
    public static String getRegionDataValue(ValuedRegionList<RegionManager.RegionValue> vals) {
        return vals.extractValuesAsList().stream()
                .map(RegionManager.RegionValue::getAnnotation).distinct()
                .collect(Collectors.joining(", "));
    }

	/**
	 * The factory picks the concrete column from the field description. The index is taken the
	 * same way as for the other dynamic columns.
	 */
	public DataColumn addCustomVcfInfoColumn(CustomVcfTypeField fieldInfo) {
		int index = getColumnCount();
		TableColumnExt column = new TableColumnExt(index);
		DataColumn dc = CustomVCFAnnotationColumnFactory.createColumn(callModel, column, fieldInfo);
		dynamicDelegatedColumnIndex.put(index, dc);
		return dc;
	}
}
