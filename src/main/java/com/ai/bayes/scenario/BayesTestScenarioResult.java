/*
 * Answers whether a scenario is finished by asking its network about the goal's target node and
 * condition, and keeps the test results it is given, one per node. A scenario counts as finished
 * once the target is defined or the condition holds, because cancellation is never reported. A
 * lookup for a node with no stored result falls back to the network's most likely state of that
 * node. Faults are read from the network itself, not from the stored results.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The result of a scenario, read from its Bayesian network and the test results it was given.
 */
public class BayesTestScenarioResult implements TestScenarioResult {

    private static final Log m_log = LogFactory.getLog(BayesTestScenarioResult.class);

    private final BayesianNetwork bayesianNetwork;
    private final TestScenarioGoal testScenarioGoal;
    /**
     * A concurrent map, so results can be added while others are read; a later result for the same
     * node replaces the earlier one.
     */
    private final Map<String, TestResult> results = new ConcurrentHashMap<String, TestResult>();

    public BayesTestScenarioResult(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this.bayesianNetwork = bayesianNetwork;
        this.testScenarioGoal = testScenarioGoal;
    }

    @Override
    public boolean isConditionMet() {
        return bayesianNetwork.isConditionMet(testScenarioGoal.getTargetNode(), testScenarioGoal.getCondition());
    }

    @Override
    public boolean isScenarioDefined() {
        return bayesianNetwork.isNodeDefined(testScenarioGoal.getTargetNode()) || isConditionMet();
    }

    @Override
    public HashMap<String, TestResult> getAllResults() {
        // Returns a copy, so callers can't change the stored results.
        return new HashMap<String, TestResult>(results);
    }

    @Override
    public void addResult(String nodeName, TestResult testResult) {
        m_log.debug("addResult(" + nodeName + "," + testResult.getName() + ")");
        results.put(nodeName, testResult);
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public boolean isFinished() {
        // Because isCanceled is always false, this is the same as isScenarioDefined.
        return isCanceled() || isScenarioDefined();
    }

    /**
     * @return the result stored for the node, otherwise the network's view of it (a TargetSummary)
     */
    @Override
    public TestResult getResult(String targetNode) {
        TestResult result = results.get(targetNode);
        if (result != null)
            return result;
        // The summary is not stored, so a later addResult for the node takes precedence over it.
        return new TargetSummary(bayesianNetwork.getMostLikelyState(targetNode));
    }

    @Override
    public Collection<TestResult> getFailedResults() {
        List<TestResult> failed = new ArrayList<TestResult>();
        for (TestResult result : results.values()) {
            if (!result.isSuccess())
                failed.add(result);
        }
        return failed;
    }

    @Override
    public Collection<Fault> getAllNodesWithFaultResult() {
        List<Fault> faults = new ArrayList<Fault>();
        for (String node : bayesianNetwork.getAllNodes()) {
            Pair<String, Double> state = bayesianNetwork.getMostLikelyStateAndProbability(node);
            // A node is a fault when its most likely state is neither the literal OK nor one of
            // its OK states; for example, a state BROKEN at 0.8 that is not listed as OK gives
            // Fault(node, BROKEN, 0.8).
            if (state != null && state.fst != null && !state.fst.equals("OK")
                    && !bayesianNetwork.getOKStates(node).contains(state.fst)) {
                faults.add(new Fault(node, state.fst, state.snd));
            }
        }
        return faults;
    }

    /**
     * The state of the target as the network infers it; not a test result, so it is never turned into evidence.
     */
    static class TargetSummary implements TestResult {
        private final String state;

        TargetSummary(String state) {
            this.state = state;
        }

        @Override
        public boolean isSuccess() {
            // Always successful, so the propagation listener accepts it, then skips it as evidence
            // by its type.
            return true;
        }

        @Override
        public String getName() {
            return "Target summary";
        }

        @Override
        public String getObserverState() {
            return state;
        }

        @Override
        public List<Map<String, Number>> getObserverStates() {
            // Null here means the result carries a single state rather than a distribution.
            return null;
        }

        @Override
        public String getRawData() {
            return null;
        }
    }
}
