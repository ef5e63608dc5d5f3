package bd.nexus.view.preferences;

/**
 * Categories of preference changes, also working as a 2nd-level granularity
 * within a particular set of preferences that carry further subinformation
 *
 */
public enum PrefChangeCategory {
	/** Category of changes that needs the Circos plot to be redrawn */
	CIRCOS,
	/** Category of changes that needs the column table to be redrawn */
	COLUMNS,
	/** Category about which tracks are shown */
	TRACKS,
	/** 
	 * Filter category is one out of a collection of categories which higher level
	 * agents will subscribe to/handle rather than directly subscribing 
	 */
	FILTERS,
	/** Query to find similar previous cases changed */
	PREVIOUS_CASES_QUERY,
	/** Preference category that covers the window state category */
	WINDOW_STATE,
	/** Preferences around profiles and the scorer used to compare profiles */
	PROFILES
}
