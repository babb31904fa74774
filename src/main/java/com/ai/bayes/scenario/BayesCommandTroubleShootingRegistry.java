package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.model.PrioritySortingStrategy;
import com.ai.bayes.plugins.BayesDiagnosisCommandRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The test commands of a troubleshooting scenario, given one after another in the order of the sorting strategy.
 * A removed node is not given again, even when its test gave no evidence.
 */
public class BayesCommandTroubleShootingRegistry implements TestCommandRegistry {

    private final PrioritySortingStrategy sortingStrategy;
    private final BayesianNetwork bayesianNetwork;
    /**
     * Built once from a diagnosis registry. Nodes without a command are never given.
     */
    private final Map<String, TestCommand> commands;
    /**
     * A synchronized set, so removals and lookups from different threads need no further locking.
     */
    private final Set<String> removed = Collections.synchronizedSet(new HashSet<String>());

    public BayesCommandTroubleShootingRegistry(PrioritySortingStrategy sortingStrategy, BayesianNetwork bayesianNetwork) {
        this.sortingStrategy = sortingStrategy;
        this.bayesianNetwork = bayesianNetwork;
        this.commands = new BayesDiagnosisCommandRegistry(bayesianNetwork).getAllCommands();
    }

    @Override
    public TestCommand findCommandByNodeName(String nodeName) {
        return commands.get(nodeName);
    }

    @Override
    public Map<String, TestCommand> getAllCommands() {
        return commands;
    }

    @Override
    public boolean hasNextCommand() {
        // Each call asks the strategy again on the network's current evidence, so a following
        // getNextCommand may give another node or null.
        return nextNode() != null;
    }

    @Override
    public Pair<String, TestCommand> getNextCommand() {
        String node = nextNode();
        if (node == null)
            return null;
        return new Pair<String, TestCommand>(node, commands.get(node));
    }

    @Override
    public void removeCommandFromRegistry(String nodeName) {
        removed.add(nodeName);
    }

    /**
     * @return the first node in the strategy's order that has a command not yet removed, null once the condition
     * is met or the target is defined
     */
    private String nextNode() {
        for (Object node : sortingStrategy.getNextActions(bayesianNetwork)) {
            // The strategy gives plain objects. The cast happens only after containsKey found the
            // node among the String keys.
            if (commands.containsKey(node) && !removed.contains(node))
                return (String) node;
        }
        return null;
    }
}
