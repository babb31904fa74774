package com.ai.bayes.scenario;

import java.util.Collection;
import java.util.HashMap;

public interface TestScenarioResult {

    /**
     * Collaboration with the BN to compare
     * a. target node probability vs the goal probability
     * b. and if current node state is the same as goal
     *
     * @return true when goal is met
     */
    boolean isConditionMet();

    boolean isScenarioDefined();

    /**
     * @return TestCommand and its result
     */
    HashMap<String, TestResult> getAllResults();

    void addResult(String nodeName, TestResult testResult);

    boolean isCanceled();

    /**
     * isFinished ends troubleshooting runs; the diagnosis monitor polls isConditionMet and
     * isScenarioDefined.
     */
    boolean isFinished();

    /**
     * Called with the goal's target node, and the result goes straight to listeners.
     */
    TestResult getResult(String targetNode);

    Collection<TestResult> getFailedResults();

    Collection<Fault> getAllNodesWithFaultResult();
}
