package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

/**
 * The action that ActionRegistry returns when a node's state triggers it.
 */
public interface RepairAction {
    String getName();

    /**
     * Run the repair action
     * @param testSessionContext context of the action, may be null
     * @return result of the action
     */
    ActionResult action(TestSessionContext testSessionContext);
}
