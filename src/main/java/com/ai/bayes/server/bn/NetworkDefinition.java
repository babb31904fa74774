package com.ai.bayes.server.bn;

import com.ai.bayes.model.BayesianNetwork;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * BN network definition class holds definitions of the BN network and
 * target node name.
 * 
 *
 */
@XmlRootElement
public class NetworkDefinition {
	private BayesianNetwork bayesianNetwork;
	/**
	 * Stored as given; nothing here checks that the node exists in bayesianNetwork.
	 */
	private String targetNode;

	public NetworkDefinition(BayesianNetwork bayesianNetwork,
			String targetNode) {
		this.bayesianNetwork = bayesianNetwork;
		this.targetNode = targetNode;
	}
	
} // NetworkDefinition
