package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.ScenarioFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wiring of scenarios with their networks: propagation of test results as evidence, and child networks.
 */
public class BayesScenarioUtil {

    private static final Log m_log = LogFactory.getLog(BayesScenarioUtil.class);

    /**
     * PARENT: the network of the scenario itself; CHILD: the network of a child scenario, whose target is a node of the parent.
     */
    public enum BNType {PARENT, CHILD}

    /**
     * @return a listener that turns the results of a scenario into evidence of its network
     */
    public static TestScenarioListener createNetworkPropagationListener(final BayesianNetwork bayesianNetwork,
                                                                       final TestScenarioGoal testScenarioGoal, final BNType type) {
        // Parent and child are the same network here, so for CHILD the pass-up reads and writes
        // that one network.
        return createNetworkPropagationListener(bayesianNetwork, bayesianNetwork, testScenarioGoal, type);
    }

    /**
     * @return a listener that turns the results of a scenario into evidence of its network (the child one for CHILD),
     * and for CHILD passes the child's view of its target up to the same node of the parent network
     */
    public static TestScenarioListener createNetworkPropagationListener(final BayesianNetwork parent, final BayesianNetwork child,
                                                                       final TestScenarioGoal childGoal, final BNType type) {
        return new TestScenarioListener() {
            @Override
            public void processTestResult(String node, TestResult r) {
                // For CHILD the evidence goes to the child network. The parent gets only the
                // target's summary, through passUp.
                BayesianNetwork bayesianNetwork = (type == BNType.CHILD ? child : parent);
                // Failed results and nodes absent from the network are dropped, and so is the
                // pass-up.
                if (!r.isSuccess() || !bayesianNetwork.exist(node))
                    return;
                // A TargetSummary is the network's own inference, not a measurement, so it is not
                // set as evidence. It still triggers the pass-up.
                if (!(r instanceof BayesTestScenarioResult.TargetSummary))
                    setEvidence(bayesianNetwork, node, r);
                if (type == BNType.CHILD)
                    passUp(parent, child, childGoal.getTargetNode());
            }
        };
    }

    private static void setEvidence(BayesianNetwork bayesianNetwork, String node, TestResult r) {
        m_log.debug("setEvidence(" + bayesianNetwork.getName() + "," + node + "," + r.getObserverState() + ")");
        // A result with a list of state distributions sets those. Otherwise its single observed
        // state is set.
        if (r.getObserverStates() == null)
            bayesianNetwork.setObservation(node, r.getObserverState());
        else
            bayesianNetwork.setObservations(node, r.getObserverStates());
    }

    private static void passUp(BayesianNetwork parent, BayesianNetwork child, String node) {
        // A target that is not a node of the parent is skipped without a log.
        if (!parent.exist(node))
            return;
        try {
            // A defined target is passed as its inferred state. Otherwise the whole distribution
            // is passed, e.g. {OK: 0.7, FAIL: 0.3}.
            if (child.isNodeDefined(node)) {
                parent.setObservation(node, child.getInferredState(node));
            } else {
                Map<String, Number> distribution = new HashMap<String, Number>();
                for (String state : child.getStates(node))
                    distribution.put(state, child.queryProbabilityValue(node, state));
                parent.setObservations(node, distribution);
            }
        } catch (Exception e) {
            m_log.warn("passUp(" + node + ") the child's result can't be set on the parent: " + e.getMessage());
        }
    }

    /**
     * Creates a scenario for every node of the network that names a child network; its target is that node.
     */
    public static List<TestScenario> loadAllBNNetworks(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        List<TestScenario> scenarios = new ArrayList<TestScenario>();
        for (String node : bayesianNetwork.getAllBNNodes()) {
            URL url = bayesianNetwork.getBNUrl(node);
            if (url == null) {
                m_log.warn("loadAllBNNetworks child network of the node " + node + " not found");
                continue;
            }
            try {
                BayesianNetwork child = BayesianNetwork.loadFromURL(url);
                // Each child scenario gets its own clone of the goal, so setting its target leaves
                // the caller's goal and the other children untouched.
                TestScenarioGoal goal = testScenarioGoal.clone();
                goal.setTargetNode(node);
                scenarios.add(ScenarioFactory.getScenario(new TestScenarioInput(child, goal)));
                m_log.info("loadAllBNNetworks child network " + url + " loaded for the node " + node);
            } catch (Exception e) {
                m_log.error("loadAllBNNetworks failed to load " + url + ": " + e.getMessage());
            }
        }
        return scenarios;
    }
}
