/*
 * Ties a minimum and a maximum double preference into two UI models that refuse to cross. Both
 * preferences are looked up by key when the object is constructed. createModels must then be
 * called before getModel returns anything, and the models are indexed by each preference's own
 * name rather than by the keys given.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.ui.DoubleModel;

class LinkedMinMaxDoubleModelPair {
	
	private final DoubleFilterValue minPref;
	private final DoubleFilterValue maxPref;
	private DoubleModel	minModel;
	private DoubleModel maxModel;
	private final Map<String, DoubleModel> modelByName;
	
	LinkedMinMaxDoubleModelPair(PrefTree prefTree, String minPrefKey, String maxPrefKey ){
	
		minPref = (DoubleFilterValue) prefTree.getNamedFilterPreference(minPrefKey);
		maxPref = (DoubleFilterValue) prefTree.getNamedFilterPreference(maxPrefKey);
		modelByName = new HashMap<>();
	}
	
	void createModels() {
		
		// Each model's setValue reads the other model at call time, so both are created together
		// here before either can be edited.
		minModel = new DoubleModel(minPref.getValue(), minPref.getLowerBound(), minPref.getUpperBound()) {

			@Override
			public void setValue(double newMin) {

				// Strict comparison: with max at 5.0, setting min to 5.0 or more is silently
				// ignored and the old value is kept.
				if(newMin < maxModel.getValue()) 
					super.setValue(newMin);
			}
		};

		maxModel = new DoubleModel(maxPref.getValue(), maxPref.getLowerBound(), maxPref.getUpperBound()) {

			@Override
			public void setValue(double newMax) {
				
				// Mirror rule for the max: with min at 2.0, setting max to 2.0 or less is ignored.
				if(minModel.getValue() < newMax)
					super.setValue(newMax);
			}
		};

		modelByName.put(minPref.getName(), minModel);
		modelByName.put(maxPref.getName(), maxModel);
	}
	
	/**
	 * Returns null for an unknown name or when createModels has not been called yet.
	 */
	DoubleModel getModel(String key){
		return modelByName.get(key);
	}
}
