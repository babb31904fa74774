package com.ai.util.plot;

/*
 * maps a numeric value to a state name
 */
public interface DataStateMapping {

	/**
	 * Returns the state name for one numeric sample. The result is stored as-is and added to the
	 * set of states.
	 */
	public String mapData(Number data);
}
