package com.ai.bayes.plugins;

import com.ai.bayes.scenario.RepairAction;

import net.xeoh.plugins.base.Plugin;

/**
 * An action plugin: the repair action of a node.
 */
public interface BNActionPlugin extends RepairAction, Plugin {
    String getDescription();

    String[] getRequiredProperties();

    /**
     * The manager calls this on a fresh instance for each configured property of a node, always
     * with a String value.
     */
    void setProperty(String name, Object object);

    Object getProperty(String name);
}
