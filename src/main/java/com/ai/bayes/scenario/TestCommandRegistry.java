package com.ai.bayes.scenario;

import com.ai.bayes.model.Pair;

import java.util.Map;

public interface TestCommandRegistry {
    TestCommand findCommandByNodeName(String nodeName);

    Map<String,TestCommand> getAllCommands();

    boolean hasNextCommand();

    /**
     * Returns the node name as fst and its command as snd; TestScenario.execute reads the pair
     * that way.
     */
    Pair<String, TestCommand> getNextCommand();

    /**
     * After test is executed test command should be removed from further processing
     */
    void removeCommandFromRegistry(String nodeName);
}
