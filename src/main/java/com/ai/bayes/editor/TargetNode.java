package com.ai.bayes.editor;

import com.ai.bayes.model.Condition;
import com.ai.bayes.scenario.TestScenarioGoal;

import java.util.Observable;

/**
 * This class keeps track of informations about target   node and target condition. This class currently supports only one target
 * node of particular interest, this is where a condition should be exposed.
 * 
 */
public class TargetNode extends Observable
{
    /**
     * Target name, condition and troubleshooting flag are all held in this goal object; this class
     * adds observer notification.
     */
    private TestScenarioGoal testScenarioGoal = new TestScenarioGoal();
    
    
    /**
     * @return the condition
     */
    public Condition getCondition()
    {
        return testScenarioGoal.getCondition();
    }
    /**
     * @return the node name
     */
    public String getName()
    {
        return testScenarioGoal.getTargetNode();
    }
    
    public void setName(String nodeName)
    {
        testScenarioGoal.setTargetNode(nodeName);
        
        // notifyObservers does nothing unless setChanged is called first.
        setChanged();
        notifyObservers();
    }
    
    public void setCondition(Condition condition)
    {
        testScenarioGoal.setCondition(condition);
        
       setChanged();
        notifyObservers();
    }

    /**
     * Sets both fields and notifies once, so observers never see only one of them updated.
     */
    public void setTarget(String name, Condition condition)
    {
        testScenarioGoal.setTargetNode(name);
        testScenarioGoal.setCondition(condition);
        
        setChanged();
        notifyObservers();
    }
    
    /**
     * @return true if goal node is part of the troubleshooting goal
     */
    public boolean isTroubleShooting()
    {
        return testScenarioGoal.isTroubleShooting();
    }
    
    public void setTroubleShooting(boolean troubleShooting)
    {
        // Observers are notified only on an actual change of the flag.
        if(isTroubleShooting() != troubleShooting)
        {
            testScenarioGoal.setTroubleShooting(troubleShooting);
            setChanged();
            notifyObservers();
        }
    }
    /**
     * @return target node goal
     */
    public TestScenarioGoal getTestScenarioGoal()
    {
        return testScenarioGoal;
    }
    
    /**
     * Valid only when both a condition and a target name are set.
     */
    public boolean isValid()
    {
        return getCondition() != null && getName() != null;
    }
}
