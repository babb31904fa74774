/*
 * Scores candidate observation nodes against a target node's stop state and sorts the highest
 * score first. A node's score comes from observing each of its states in turn on the shared
 * network, querying the target's stop-state probability, and weighting that by the state's own
 * probability. The best product is divided by the node's cost. Nodes that score zero are collected
 * into a set that the caller reads after sorting.
 */
package com.ai.bayes.model;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javabayes.embayes.data.CategoricalVariable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ProbabilityCostComparator implements Comparator{

	private static final Log m_log = 
		LogFactory.getLog(ProbabilityCostComparator.class.getName());

	private BayesianNetwork network	= null;
	private Condition condition		= null;
	private String targetNode 		= null;
	private Set<String> nodes		= null;

	/**
	 * Class constructor
	 */
	public ProbabilityCostComparator(String targetNode, Condition condition, BayesianNetwork network) {
		this.targetNode = targetNode;
		this.condition = condition;
		this.network = network;
	}
	///////////////////////////////////////////////////////////////////////////////////
	// Implement Comparator interface
	///////////////////////////////////////////////////////////////////////////////////
	public int compare(Object o1, Object o2) {
		String methodWithParams = "compare()";
		double p1 = 1, p2 = 1;

		String node1 = o1.toString();
		String node2 = o2.toString();
		if (m_log.isDebugEnabled())
			m_log.debug(methodWithParams+": compare nodes "+node1+" and "+node2);
		CategoricalVariable v1 =
			this.network.getBayesNet().getVariable(node1);
		CategoricalVariable v2 =
			this.network.getBayesNet().getVariable(node2);
		// Both names must resolve to variables in the underlying net; otherwise the whole sort
		// aborts with a runtime exception.
		if (v1 != null && v2 != null) {
			p1 = getMaxProbability(node1);
			p2 = getMaxProbability(node2);
			if (m_log.isDebugEnabled())
				m_log.debug(methodWithParams + " : Computed priorities are " + node1 + "[" + p1 + "]" + node2 + "[" + p2 + "]");
			// Remember nodes that have no influence
			if(p1==0){
				addNodesWithNoInfluence(node1);
			}
			if(p2==0){
				addNodesWithNoInfluence(node2);
			}
		} 
		else
			throw new RuntimeException("Priority Sorting not possible, missing nodes");
		// The arguments are swapped so larger scores sort first: p1 = 0.2 and p2 = 0.5 give a
		// positive result, which places node2 ahead.
		return Double.compare(p2, p1);
	}

	/**
	 * Example: for states a and b with P(a) = 0.3, P(stop | a) = 0.8, P(b) = 0.7 and P(stop | b) =
	 * 0.1, the products are 0.24 and 0.07, so with cost 2 the result is 0.12.
	 */
	private double getMaxProbability(String node) {
		String methodWithParams = "getMaxProbability("+node+")";
		double cost		= 1;
		double conditionalProbability = 0;
		double joinProbability = 0;
		double probability = 0;
		String state = "";
		int selectedState = 0;
		String[] supportedStates = network.getStates(node);
		for (int i = 0; i < supportedStates.length; i++) 
		{
			state = supportedStates[i];
			network.setObservation(node, state);
			conditionalProbability = network.queryProbabilityValue(this.targetNode, this.condition.getStopState());
			// Now reset the observation:
			network.resetObservation(node);
			// The observation was already cleared, so this is the node's own probability for the
			// state, not a certain one.
			probability = network.queryProbabilityValue(node, state);
			probability = probability*conditionalProbability;
			if (m_log.isDebugEnabled())
				m_log.debug(methodWithParams+", calculation p("+this.targetNode+
						"["+this.condition.getStopState()+"],"+node+
						"["+state+"]) = "+probability);
			if (probability > joinProbability) {
				joinProbability =probability;
				selectedState = i;
				// A product of 1 cannot be beaten, so the remaining states are skipped.
				if(joinProbability==1)
					break;
			}
		}
		// If getCost throws, the cost stays 1 and the score is not divided.
		try{
			cost = network.getCost(node);
		}catch(Exception ex){
			// do nothing
		}
		joinProbability = joinProbability / cost;
		if (m_log.isDebugEnabled())
			m_log.debug(methodWithParams+", returning p("+
					this.targetNode+"["+this.condition.getStopState()+"],"+node+"["+supportedStates[selectedState]+"]) = "+joinProbability);

		return joinProbability;
	}

	private void addNodesWithNoInfluence(
			String node1) 
	{
		String methodWithParams = "addNodesWithNoInfluence("+node1+")";
		// The set is created on first use, so getNodesWithNoInfluence returns null when no node
		// scored zero; a node compared many times is stored once.
		if(this.nodes==null)
			this.nodes = new HashSet<String>();
		if (m_log.isDebugEnabled())
			m_log.debug(methodWithParams);
		this.nodes.add(node1);
	}
	
	public Set getNodesWithNoInfluence()
	{
		return this.nodes;
	}
		
}
