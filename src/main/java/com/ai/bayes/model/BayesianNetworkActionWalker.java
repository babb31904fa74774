/*
 * Pairs one network with a PrioritySortingStrategy built for a target node and stop condition;
 * action requests are delegated to that strategy, which receives the network on each call, and
 * getStates passes straight through to the network.
 */
package com.ai.bayes.model;

import java.util.Collection;

public class BayesianNetworkActionWalker{
    BayesianNetwork bayesianNetwork;
    SortingStrategy sortingStrategy;

    public BayesianNetworkActionWalker(BayesianNetwork bayesianNetwork, String targetNode, Condition condition) {
        this.bayesianNetwork = bayesianNetwork;
        this.sortingStrategy = new PrioritySortingStrategy(targetNode, condition);
    }

    public String getNextAction(){
        return sortingStrategy.getNextAction(bayesianNetwork);
    }

    public Collection<String> getNextActions(){
        return sortingStrategy.getNextActions(bayesianNetwork);
    }

    public String[] getStates(String nextAction) {
        return bayesianNetwork.getStates(nextAction);
    }
}
