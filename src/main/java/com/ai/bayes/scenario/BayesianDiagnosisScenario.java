package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;

/**
 * Diagnosis: every node's test runs on its own period and its results become evidence of the network,
 * until the condition on the target is met (unless the goal is always on).
 */
public class BayesianDiagnosisScenario extends TestScenario {

    public BayesianDiagnosisScenario(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this.testScenarioGoal = testScenarioGoal;
        setBayesianNetwork(bayesianNetwork);
        // The result uses the same network and goal objects, so its checks see the evidence the
        // tests add.
        this.testScenarioResult = new BayesTestScenarioResult(bayesianNetwork, testScenarioGoal);
    }

    @Override
    public String getName() {
        // For example: Diagnosis[net:Target].
        return "Diagnosis[" + getBayesianNetwork().getName() + ":" + testScenarioGoal.getTargetNode() + "]";
    }
}
