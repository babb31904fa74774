package com.ai.bayes.model;

import java.util.Collection;

public interface SortingStrategy {

	/**
	 * All candidate actions in the implementation's order. May be empty.
	 */
	public Collection getNextActions(BayesianNetwork bayesianNetwork);

	/**
	 * The single best next action. The implementation shown returns null when none is left.
	 */
	String getNextAction(BayesianNetwork bayesianNetwork);
	
	/**
	 * @param bayesianNetwork
	 * @return true in case there some more steps can be done,
	 * 		and there's a chance to reach the condition.
	 */
	boolean hasNextAction(BayesianNetwork bayesianNetwork);

}
