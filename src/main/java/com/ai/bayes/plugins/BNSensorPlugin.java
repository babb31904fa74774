package com.ai.bayes.plugins;

import com.ai.bayes.scenario.TestCommand;

import net.xeoh.plugins.base.Plugin;

/**
 * A sensor plugin: the test command of a node.
 */
public interface BNSensorPlugin extends TestCommand, Plugin {
}
