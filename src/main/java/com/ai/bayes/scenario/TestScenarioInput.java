/*
 * Bundles a Bayesian network with the scenario goal to pursue on it. Both are set once in the
 * constructor, and there are no setters.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;

public class TestScenarioInput {

    private BayesianNetwork bayesianNetwork;
    private TestScenarioGoal testScenarioGoal;

    public TestScenarioInput(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this.bayesianNetwork = bayesianNetwork;
        this.testScenarioGoal = testScenarioGoal;
    }

    public BayesianNetwork getBayesianNetwork() {
        return bayesianNetwork;
    }

    public TestScenarioGoal getTestScenarioGoal() {
        return testScenarioGoal;
    }

    @Override
    public String toString() {
        // Only the goal is printed; the network is left out of the text.
        return "TestScenarioInput{" +
                "testScenarioGoal=" + testScenarioGoal +
                '}';
    }
}
