package com.ai.bayes.model;

import com.ai.util.resource.PrintUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ranks the nodes still worth observing by their cost-weighted effect on the target node reaching
 * the condition's stop state.
 */
public class PrioritySortingStrategy implements SortingStrategy{

	private static final Log m_log = LogFactory.getLog(PrioritySortingStrategy.class);
	private Condition		condition = null;
	private String 			targetNode;
	private List<String> 	observableNodes;

	
	/**
	 * Class constructor
	 */
	public PrioritySortingStrategy(String targetNode, Condition condition) {
		// Every candidate filter and score is computed against the target, so a null target is
		// rejected at construction.
		if(targetNode == null)
			throw new IllegalArgumentException();
		this.targetNode = targetNode;
		this.condition = condition;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	// Public processing methods (interface implementation)
	////////////////////////////////////////////////////////////////////////////////////////
	public Collection getNextActions(BayesianNetwork network) {
		String methodWithParams = "getNextActions("+network.getBayesNet().getName()+")";
		if (m_log.isDebugEnabled())
			m_log.debug(methodWithParams);
		long startTime = System.currentTimeMillis();
		// The candidate list is rebuilt on every call, so observations made since the previous
		// call are taken into account. The list returned below is this field itself, and the next
		// call replaces it.
		this.observableNodes = this.refreshObservationNeeded(network);
		// A new empty list is returned here, not the field.
		if(this.observableNodes.size()==0)
			return new ArrayList();
		// Run priority checking only if condition was not yet reached and the target node is not defined.
		if(!network.isConditionMet(targetNode, condition) && !network.isNodeDefined(this.targetNode))
		{
			// sort nodes by influence (influence defined by cost)
			this.sortNodesWithInfluence(network, true);
			if (m_log.isDebugEnabled()) {
				m_log.debug(methodWithParams+": duration "+(System.currentTimeMillis()-startTime)+" ms");
				m_log.debug(methodWithParams+": "+PrintUtils.collectionToString(this.observableNodes));
			}
			// Return all nodes that are ready to observe.
			return this.observableNodes;
		}
		else
		{
			// Nothing to suggest once the condition holds or the target itself has been observed.
			return new ArrayList();
		}
	}

	/**
	 * Unlike getNextActions, this path only checks the condition. It does not stop when the target
	 * is already defined.
	 */
	public String getNextAction(BayesianNetwork network) {
		this.observableNodes = this.refreshObservationNeeded(network);
		return getNextActionInternal(network);
	}
	
	@SuppressWarnings("rawtypes")
	private String getNextActionInternal(BayesianNetwork network) {
		String methodWithParams = "getNextActionInternal(...)";
		// Empty means no node is left that is unobserved, unskipped and influencing the target.
		if(this.observableNodes.size()==0)
			return null;
			
		// Run priority checking only if condition was not yet reached.
		if(!network.isConditionMet(targetNode, condition))
		{
			// The target is marked explanatory before sorting. That also keeps it out of every
			// later candidate list.
			long startTime = System.currentTimeMillis();
			if (m_log.isDebugEnabled())
				m_log.debug(methodWithParams);
			
			// Set targetNode to Explanatory node
			network.setExplanation(targetNode, true);
			
			// Step 1. Make sorted list of all possible observations at the moment, using
			// default strategy aka PROBABILITY_COST
			if (m_log.isDebugEnabled())
				m_log.debug(methodWithParams+": Sorting "+this.observableNodes.size()+" nodes");
			// sort nodes by influence (influence defined by cost)
			this.sortNodesWithInfluence(network, true);
			
			// Step 2. Do observation selection:
			String bestNode = (this.observableNodes.size() == 0 ? null:this.observableNodes.get(0));
				
			// bestNode is null when sorting removed every candidate as having zero score.
			if (m_log.isDebugEnabled())
				m_log.debug(methodWithParams+": "+bestNode+", duration "+(System.currentTimeMillis()-startTime)+"ms");
			return bestNode;
		}
		else
		{
			// Condition met is reported like "no candidate", as null.
			return null;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	//
	// Helper methods implemented for internal class logic.
	//
	///////////////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("rawtypes")
	private void sortNodesWithInfluence(
			BayesianNetwork network, boolean removeNodesWithNoInfluence)
	{
		// Sorts candidates by descending score, then optionally drops the nodes whose score was
		// zero.
		String methodWithParams = "sortNodesWithInfluence";
			
		// Use order to sort list.
		ProbabilityCostComparator p = 
			new ProbabilityCostComparator(this.targetNode, this.condition, network);
		
		// Sort array
		Collections.sort(this.observableNodes, p);
		
		// cleanup list! 
		if(removeNodesWithNoInfluence)
		{
			// Holds only nodes that were actually compared, and is null if no zero score was seen.
			// A one-element list is never compared, so its node stays even with a zero score.
			Set nodesWithNoEffect = p.getNodesWithNoInfluence();
			if(nodesWithNoEffect!=null)
			{
				Object[] nodes = nodesWithNoEffect.toArray();
				for(Object s : nodes)
				{
					if (m_log.isDebugEnabled())
						m_log.debug(methodWithParams+" remove the node: "+s);
					this.observableNodes.remove(s);
				}
			}
		}
	}

	/**
	 * A node is a candidate only if it is not a clone, not explanatory, not skipped, not yet
	 * defined, and influences the target under the condition. The checks are chained with && so
	 * later ones are not evaluated once one fails.
	 */
	@SuppressWarnings("rawtypes")
	private List refreshObservationNeeded(BayesianNetwork network)
	{
		String methodWithParams 	= "refreshObservationNeeded(...)";
		List observableNodes 	= new ArrayList();
		Iterator nodes = network.getAllNodes().iterator();
		while (nodes.hasNext()) {
			// The cast requires getAllNodes to yield node names as strings.
			String node = (String) nodes.next();

			// Mech. 1: Check if node is clone
			boolean observeNode = !network.isClone(node);

			// Mech. 2: Check if this node is explanatory.
			observeNode = observeNode && !network.isExplanatory(node);

			// Mech. 3: Check if node is already skipped (we don't need to 
			// observe this node, mark it to skipped manually!)
			observeNode = observeNode && !network.isSkipped(node);

			// Mech. 4: Check if node is already defined (we don't need to 
			// observe this node, it was already observed).
			observeNode = observeNode && !network.isNodeDefined(node);
			
			// Mech. 5: Finally check if this node has influence on targetNode.
			observeNode = observeNode && network.haveNodesInfluenceOnEachOther(node, this.targetNode, this.condition);
			
			if (observeNode) {
				observableNodes.add(node);
				if (m_log.isDebugEnabled())
					m_log.debug(methodWithParams+": node "+node+" will be observed ");
			} else {
				if (m_log.isDebugEnabled())
					m_log.debug(methodWithParams+": node "+node+" will not be observed ");
			}
		}
		return observableNodes;
	}
	

	/**
	 * Rebuilds the full candidate list just to test whether it is empty.
	 */
	public boolean hasMoreNodesForObservation(BayesianNetwork bayesianNetwork)
	{
		return !this.refreshObservationNeeded(bayesianNetwork).isEmpty();
	}

	/**
	 * Stops as soon as the condition holds, even if influencing nodes remain unobserved.
	 */
	public boolean hasNextAction(BayesianNetwork network) {
		if(network.isConditionMet(targetNode, condition)){
			return false;
		}
		else
			return hasMoreNodesForObservation(network);
	}	
	
}
