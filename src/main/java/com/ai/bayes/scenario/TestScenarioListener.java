package com.ai.bayes.scenario;

/**
 * TestScenario calls this from polling threads and catches any exception it throws.
 */
public interface TestScenarioListener {

    /**
     * @param node the node the result is coming from
     * @param testResult
     */
    void processTestResult(String node, TestResult testResult);
}
