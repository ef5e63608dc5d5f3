/*
 * getPreferenceNames lists the preference names a node reacts to. setPreference hands it one
 * preference under such a name.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.preferences.EventFilterPreference;

import java.util.List;

/**
 * A node whose settings are filter preferences of the pref tree, looked up by name.
 */
public interface PreferenceControlledNode {

    List<String> getPreferenceNames();

    <T> void setPreference(String name, EventFilterPreference<T> pref);
}
