/*
 * Builds, through the plugin manager, the test command of each node of the network that has tests,
 * and hands them out in the order the network lists those nodes. The map keeps the commands for
 * lookup, while the remaining list tracks the nodes not yet removed. getNextCommand only reads the
 * head of that list, so a caller must call removeCommandFromRegistry after each command to move
 * on.
 */
package com.ai.bayes.plugins;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestCommandRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The configured test commands of the nodes of a network that have tests.
 */
public class BayesDiagnosisCommandRegistry implements TestCommandRegistry {
    private static final Log m_log = LogFactory.getLog(BayesDiagnosisCommandRegistry.class);

    private final Map<String, TestCommand> commands = new LinkedHashMap<String, TestCommand>();
    /**
     * Nodes still to hand out, in insertion order; it shrinks only through
     * removeCommandFromRegistry.
     */
    private final List<String> remaining = new ArrayList<String>();

    public BayesDiagnosisCommandRegistry(BayesianNetwork bayesianNetwork) {
        BNSensorPluginManager manager = BNSensorPluginFactory.getPluginManager();
        for (String node : bayesianNetwork.getAllNodesWithTests()) {
            TestCommand command = manager.getTestForNode(bayesianNetwork, node);
            // A node without a command goes into neither the map nor the list, so it is never
            // handed out.
            if (command == null) {
                m_log.warn("no test command for the node " + node);
                continue;
            }
            commands.put(node, command);
            remaining.add(node);
        }
    }

    public TestCommand findCommandByNodeName(String nodeName) {
        return commands.get(nodeName);
    }

    public Map<String, TestCommand> getAllCommands() {
        return commands;
    }

    public synchronized boolean hasNextCommand() {
        return !remaining.isEmpty();
    }

    public synchronized Pair<String, TestCommand> getNextCommand() {
        if (remaining.isEmpty()) {
            return null;
        }
        // Reads the head without removing it: two calls with no removal between them give the same
        // pair.
        String node = remaining.get(0);
        return new Pair<String, TestCommand>(node, commands.get(node));
    }

    public synchronized void removeCommandFromRegistry(String nodeName) {
        remaining.remove(nodeName);
    }
}
