/*
 * Picks the scenario for a test input: troubleshooting goals get a BayesTroubleshootingScenario
 * and all other goals a BayesianDiagnosisScenario, both built from the input's network and goal.
 */
package com.ai.bayes.model;

import com.ai.bayes.scenario.BayesTroubleshootingScenario;
import com.ai.bayes.scenario.BayesianDiagnosisScenario;
import com.ai.bayes.scenario.TestScenario;
import com.ai.bayes.scenario.TestScenarioInput;

public class ScenarioFactory {

    public static TestScenario getScenario(TestScenarioInput testScenarioInput)
    {
	if(testScenarioInput.getTestScenarioGoal().isTroubleShooting()) {
	    return new BayesTroubleshootingScenario(testScenarioInput.getBayesianNetwork(), testScenarioInput.getTestScenarioGoal());
	}
	return new BayesianDiagnosisScenario(testScenarioInput.getBayesianNetwork(), testScenarioInput.getTestScenarioGoal());
    }
}
