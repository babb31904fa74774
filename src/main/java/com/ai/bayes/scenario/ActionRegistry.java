package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.plugins.BNSensorPluginFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.parser.ParseException;

/**
 * Finds the repair action of a node of a network for a state of the node.
 */
public class ActionRegistry {

    private static final Log m_log = LogFactory.getLog(ActionRegistry.class);
    /**
     * A probability up to 1e-8 below the threshold still triggers. With a threshold of 0.9,
     * 0.899999995 triggers and 0.89999998 does not.
     */
    private static final double DELTA = 0.00000001; // tolerance for the triggered probability

    private final BayesianNetwork bayesianNetwork;

    public ActionRegistry(BayesianNetwork bayesianNetwork) {
        this.bayesianNetwork = bayesianNetwork;
    }

    /**
     * @return the node's action if the state is one of its triggered states and the probability reaches its
     * triggered probability, otherwise null
     */
    public RepairAction getRepairAction(String node, String state, Double probability) {
        if (!bayesianNetwork.hasRepairActions(node))
            return null;
        try {
            Double triggeredProbability = BayesPropertiesUtil.getTriggeredProbability(bayesianNetwork, node);
            // A null probability never triggers an action.
            if (probability == null || probability < triggeredProbability - DELTA)
                return null;
        } catch (ParseException e) {
            // A property that can't be parsed is logged and treated as no action.
            m_log.error("getRepairAction(" + node + ") " + e.getMessage());
            return null;
        }
        // The state must also be a triggered state, so both checks have to pass.
        return getRepairAction(node, state);
    }

    /**
     * @return the node's action if the state is one of its triggered states, otherwise null
     */
    public RepairAction getRepairAction(String node, String state) {
        if (!bayesianNetwork.hasRepairActions(node))
            return null;
        List<String> triggeredStates;
        try {
            triggeredStates = BayesPropertiesUtil.getTriggeredStates(bayesianNetwork, node);
        } catch (ParseException e) {
            m_log.error("getRepairAction(" + node + "," + state + ") " + e.getMessage());
            return null;
        }
        // Missing triggered states or a null state give no action.
        if (triggeredStates == null || state == null)
            return null;
        // With stored states [x.FAIL], the state FAIL matches, but AIL does not because the dot
        // must come before it. The first match wins, and the action depends only on the node's
        // properties.
        for (String triggeredState : triggeredStates) {
            // a state is stored bare or as namespace.state
            if (triggeredState.equals(state) || triggeredState.endsWith("." + state)) {
                m_log.debug("getRepairAction(" + node + "," + state + ") triggered");
                return BNSensorPluginFactory.getPluginManager().getActionForNodeWithProperties(bayesianNetwork.getProperties(node));
            }
        }
        return null;
    }
}
