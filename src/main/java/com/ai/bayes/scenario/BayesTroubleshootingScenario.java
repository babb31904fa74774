package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;

/**
 * Troubleshooting: the tests run one after another, in the order of the command registry,
 * until the condition on the target is met or the target is defined.
 */
public class BayesTroubleshootingScenario extends TestScenario {

    public BayesTroubleshootingScenario(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this.testScenarioGoal = testScenarioGoal;
        setBayesianNetwork(bayesianNetwork);
        // The result uses the same network and goal objects, so its checks see the evidence set on
        // the network while the scenario runs.
        this.testScenarioResult = new BayesTestScenarioResult(bayesianNetwork, testScenarioGoal);
    }

    @Override
    public String getName() {
        // For example: Troubleshooting[net:Target].
        return "Troubleshooting[" + getBayesianNetwork().getName() + ":" + testScenarioGoal.getTargetNode() + "]";
    }
}
