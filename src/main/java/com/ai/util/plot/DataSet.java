package com.ai.util.plot;

import com.ai.bayes.model.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A series of (long, state) pairs, plus the set of distinct state names seen.
 */
public class DataSet {

	Set<String> states = new HashSet<String>();

	private List<Pair<Long, String>> data = new ArrayList<Pair<Long, String>>();

	private String seriesName = "";

	/**
	 * @return the states
	 */
	public String[] getStates() {
		return states.toArray(new String[states.size()]);
	}

	/**
	 * @param states
	 *            the states to set
	 */
	public void setStates(Set<String> states) {
		this.states = states;
	}

	/**
	 * @return the data
	 */
	public List<Pair<Long, String>> getData() {
		return data;
	}

	/**
	 * @param data
	 *            the data to set
	 */
	public void setData(List<Pair<Long, String>> data) {
		this.data = data;
	}

	/**
	 * Appends to the existing data instead of replacing it and returns that same list, so calling
	 * it twice doubles the entries. Repeated states collapse in the set, and getStates follows
	 * HashSet order.
	 */
	public List<Pair<Long, String>> createDataSetFromNumberSeries(
			List<Pair<Long, Number>> numberData, DataStateMapping mapping) {

		for (Pair<Long, Number> pair : numberData) {
			String state = mapping.mapData(pair.snd);
			states.add(state);
			data.add(new Pair<Long, String>(pair.fst, state));
		}

		return data;
	}

	/**
	 * @return the seriesName
	 */
	public String getSeriesName() {
		return seriesName;
	}

	/**
	 * @param seriesName
	 *            the seriesName to set
	 */
	public void setSeriesName(String seriesName) {
		this.seriesName = seriesName;
	}
}
