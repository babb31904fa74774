package com.ai.bayes.scenario;

/**
 * A node whose most likely state is not an OK state at the end of a scenario.
 */
public class Fault {

    private final String node;
    private final String state;
    /**
     * The network's probability of the state, e.g. 0.8. It is fixed when the fault is built.
     */
    private final double probability;

    public Fault(String node, String state, double probability) {
        this.node = node;
        this.state = state;
        this.probability = probability;
    }

    public String getNode() {
        return node;
    }

    public String getState() {
        return state;
    }

    public double getProbability() {
        return probability;
    }

    @Override
    public String toString() {
        // For example: Fault{node='A', state='FAIL', probability=0.8}.
        return "Fault{" +
                "node='" + node + '\'' +
                ", state='" + state + '\'' +
                ", probability=" + probability +
                '}';
    }
}
