package com.calvotor.sdk.util;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements Comparator interface to implement comparison logic for sorting JSONObject ArrayList.
 */
public class SGJsonComparator implements Comparator<JSONObject> {

	/** Flag indicating to be sorted in descending order or ascending order. */
	boolean	latestFirst	= true;

	/**
	 * Constructor of the class which instantiates SGJsonComparator class.
	 * 
	 * @param latestFirst
	 *            specifies the order to be sorted in descending order or ascending order.
	 */
	public SGJsonComparator(final boolean latestFirst) {
		this.latestFirst = latestFirst;
	}

	/**
	 * Overrides Comparator interface method to implement the comparison logic for sorting JSONObject ArrayList by
	 * their "ts" values.
	 * 
	 * @return negative, zero or positive value according to the order of the two objects.
	 */
	@Override
	public int compare(final JSONObject lhs, final JSONObject rhs) {
		Long ts1 = null;
		Long ts2 = null;
		try {
			ts1 = lhs.getLong("ts");
			ts2 = rhs.getLong("ts");
		} catch (JSONException jsEx) {
		}
		// When latestFirst is true the larger "ts" value sorts first, giving newest-first order;
		// otherwise the smaller "ts" sorts first.
		if (latestFirst) {
			return (ts2.compareTo(ts1));
		} else {
			return (ts1.compareTo(ts2));
		}
	}

}
