/*
 * Orders node names by ascending severity as reported by the network; each argument is cast to
 * String before the lookup.
 */
package com.ai.bayes.model;

import java.util.Comparator;

public class SeverityComparator implements Comparator {

	private BayesianNetwork network;

	public SeverityComparator(BayesianNetwork network) {
	    this.network = network;
	}

	@Override
	public int compare(Object o1, Object o2) {
	    String node1 = (String) o1;
	    String node2 = (String) o2;
	    int v1 = this.network.getSeverity(node1);
	    int v2 = this.network.getSeverity(node2);
	    return new Integer(v1).compareTo(new Integer(v2));
	}
    }
