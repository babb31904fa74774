/*
 * Holds the goal a test scenario pursues: a target node, a condition and two mode flags.
 * Troubleshooting defaults to true. The always-on flag defaults to the configured diagnosis
 * setting, which is read whenever an instance is built.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.Condition;
import com.ai.util.resource.Config;

/**
 * if troubleShooting false then same test could be executed more then once
 */
public class TestScenarioGoal {

    String targetNode;

    Condition condition;

    private boolean troubleShooting = true;

    /**
     * Read from the Config singleton during construction, so the no-argument and three-argument
     * constructors take the configured value; only the four-argument constructor replaces it.
     */
    private boolean alwaysOn = Config.getInstance().isDiagnosisAlwaysOnMode();

    public TestScenarioGoal() {
    }

    public TestScenarioGoal(String targetNode, Condition condition, boolean troubleShooting, boolean alwaysOn) {
        this(targetNode, condition, troubleShooting);
        this.alwaysOn = alwaysOn;
    }

    public TestScenarioGoal(String targetNode, Condition condition, boolean troubleShooting) {
        this.targetNode = targetNode;
        this.condition = condition;
        this.troubleShooting = troubleShooting;
    }

    @Override
    public TestScenarioGoal clone() {
        // The copy is shallow, so the same Condition object is shared with the original. alwaysOn
        // is assigned directly because it has no setter.
        TestScenarioGoal tg = new TestScenarioGoal();
        tg.setCondition(this.condition);
        tg.setTroubleShooting(this.troubleShooting);
        tg.setTargetNode(this.targetNode);
        tg.alwaysOn = this.alwaysOn;
        return tg;
    }

    public String getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(String targetNode) {
        this.targetNode = targetNode;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public boolean isTroubleShooting() {
        return troubleShooting;
    }

    public void setTroubleShooting(boolean troubleShooting) {
        this.troubleShooting = troubleShooting;
    }

    public boolean isAlwaysOn() {
        return this.alwaysOn;
    }

    /**
     * Only target node, condition and troubleshooting are printed; alwaysOn does not appear in the
     * text.
     */
    @Override
    public String toString() {
        return "TestScenarioGoal{" +
                "targetNode='" + targetNode + '\'' +
                ", condition=" + condition +
                ", troubleShooting=" + troubleShooting +
                '}';
    }
}
