/*
 * Is the one place where the events are refiltered. Every trigger ends in refilter, whether it is
 * preferences, call data, new counts through the filter controller's callback, or the text search.
 * refilter asks the controller for the shown model rows and turns them into a RowFilter on this
 * coordinator's own sorter. The result is kept in rowFilter and passed to every filter-change
 * listener; it is null until the first refilter.
 */
package bd.nexus.view.cn.drilldown.coordination;

import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.CallDataListener;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.filter.FilterState;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

/**
 * Keeps the filter over the sample's events in step with what it depends on: the filter
 * preferences, the call data, the similar-case counts and the table's text search. After each
 * change the events are filtered again, then the listeners are told in a fixed order: those that
 * must see a data change before filtering, the filter-change listeners (data change, then the new
 * filter), and last the coordinated preference listeners.
 */
public class ModelFilterCoordinator implements FilterState, CallDataListener {

    private final FilterController filterController;
    private final PrefTree prefs;
    private final TableRowSorter<SampleCallModel> filteredRowSorter;
    /**
     * Raises the wait cursor around each refilter.
     */
    private final ModelFilterCoordinationObservers observers = new ModelFilterCoordinationObservers();
    private final List<CallDataListener> beforeFilterListeners = new ArrayList<>();
    private final List<ModelFilterChangeListener> filterChangeListeners = new ArrayList<>();
    private final List<CoordinatedPreferencesListener> preferencesListeners = new ArrayList<>();
    private final PrefTree.PreferencesListener filterPreferencesListener = this::preferencesChanged;

    private RowFilter<SampleCallModel, Integer> stringSearchFilter;
    private RowFilter<SampleCallModel, Integer> rowFilter;

    public ModelFilterCoordinator(CallDataController callDataController, FilterController filterController, PrefTree prefs) {
        this.filterController = filterController;
        this.prefs = prefs;
        // The sorter wraps the call table model directly; this coordinator tells it when rows
        // change.
        this.filteredRowSorter = new TableRowSorter<>(callDataController.getCallTableModel());
        callDataController.addCallDataListener(this);
        prefs.addFilterPreferencesListener(filterPreferencesListener);
        // New similar-case counts refilter and tell the filter-change listeners, but not the
        // preference listeners.
        filterController.setFilterInvalidatedCallback(this::refilterAndNotify);
    }

    /** A sorter over the call model that keeps the events the filter shows, in model order. */
    public TableRowSorter<SampleCallModel> getFilteredRowSorter() {
        return filteredRowSorter;
    }

    public ModelFilterCoordinationObservers getCoordinationObserverManager() {
        return observers;
    }

    public void addModelChangeBeforeFilterListener(CallDataListener listener) {
        beforeFilterListeners.add(listener);
    }

    public void addModelFilterChangeListener(ModelFilterChangeListener listener) {
        filterChangeListeners.add(listener);
    }

    public void addCoordinatedPreferencesListener(CoordinatedPreferencesListener listener) {
        preferencesListeners.add(listener);
    }

    /** The filter preferences changed: filter again, then let the preference listeners follow. */
    public void preferencesChanged() {
        refilterAndNotify();
        // Listener lists are copied before each loop, so a listener may register another during
        // notification without disturbing the iteration.
        for (CoordinatedPreferencesListener listener : new ArrayList<>(preferencesListeners)) {
            listener.preferencesChanged();
        }
    }

    @Override
    public void callDataChanged(CallDataChangeEvent event) {
        // Before-filter listeners see the data change while the old filter is still in place.
        for (CallDataListener listener : new ArrayList<>(beforeFilterListeners)) {
            listener.callDataChanged(event);
        }
        refilter();
        // Each filter-change listener gets the data change and then the new filter before the next
        // listener is told.
        for (ModelFilterChangeListener listener : new ArrayList<>(filterChangeListeners)) {
            listener.callDataChanged(event);
            listener.filterChanged(rowFilter);
        }
    }

    @Override
    public void setStringSearchFilter(RowFilter<SampleCallModel, Integer> stringSearchFilter) {
        this.stringSearchFilter = stringSearchFilter;
        // Setting or clearing the search refilters at once and tells the filter-change listeners.
        refilterAndNotify();
    }

    @Override
    public void clearStringSearchFilter() {
        this.stringSearchFilter = null;
        refilterAndNotify();
    }

    private void refilterAndNotify() {
        refilter();
        for (ModelFilterChangeListener listener : new ArrayList<>(filterChangeListeners)) {
            listener.filterChanged(rowFilter);
        }
    }

    private void refilter() {
        observers.filteringStarted();
        try {
            // Each shown model row sets its bit. Rows left unset, including any past the returned
            // rows, are hidden.
            BitSet shown = new BitSet();
            for (int row : filterController.filter(prefs)) {
                shown.set(row);
            }
            RowFilter<SampleCallModel, Integer> eventFilter = new RowFilter<SampleCallModel, Integer>() {
                @Override
                public boolean include(Entry<? extends SampleCallModel, ? extends Integer> entry) {
                    // The entry identifier is the model row index.
                    return shown.get(entry.getIdentifier());
                }
            };
            if (stringSearchFilter == null) {
                rowFilter = eventFilter;
            } else {
                // With a text search, a row must pass both filters.
                List<RowFilter<SampleCallModel, Integer>> both = new ArrayList<>();
                both.add(eventFilter);
                both.add(stringSearchFilter);
                rowFilter = RowFilter.andFilter(both);
            }
            // The sorter is not a model listener, so it learns the model's current rows here.
            filteredRowSorter.allRowsChanged();
            // Setting the filter makes the sorter rebuild its view rows.
            filteredRowSorter.setRowFilter(rowFilter);
        } finally {
            // The finally block keeps start and end matched, so the wait cursor comes down even if
            // filtering throws.
            observers.filteringEnded();
        }
    }
}
