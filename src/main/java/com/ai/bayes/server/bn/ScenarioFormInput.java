package com.ai.bayes.server.bn;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.util.resource.Config;

/**
 * Class keeps a data for the BN input form on the UI.
 * User should keep information:
 * - network name that should be created, (String 1..x )
 * - target node (what is modified by the fix action, String 1..1)
 * - condition (until what target state we do need to keep polling and updating target info 1...1)
 * - flag if reset is done for each solution
 * - polling frequency in sec
 *
 *
 */
public class ScenarioFormInput {

    /**
     * A Bayesian network
     */
    BayesianNetwork bayesianNetwork = null;

    /**
     * name of the network
     */
    String name = "name";

    /**
     * Target node name
     */
    String target = null;

    /**
     * Condition to stop the polling process
     */
    Condition condition = null;

    /**
     * Is it a repeating troubleshooting node?
     */
    boolean troubleshooting = false;

    /**
     * diagnosis frequency
     */
    int frequency = Config.getInstance().getDefaultPollingFrequency();
    
    /**
     * Temp : the object should be resource type
     */
    String resourceContext = null;
    
    /**
     * Like frequency, read from Config when each instance is created; the builder may override it.
     */
    boolean alwaysOn = Config.getInstance().isDiagnosisAlwaysOnMode();

    /**
     * a helper method that creates a ScenarioFormInputBuilder
     *
     * @return ScenarioFormInputBuilder
     */
    public static ScenarioFormInputBuilder createBuilder() {
        // Instances are meant to come from the builder, whose build() checks network, target and
        // condition.
        return new ScenarioFormInputBuilder();
    }

    // package scoped constructor
    ScenarioFormInput() {
    }

    /**
     * method returns an instance of the BNNetwork
     * it could be null
     *
     * @return BayesianNetwork
     */
    public BayesianNetwork getBayesianNetwork() {
        return bayesianNetwork;
    }

    /**
     * get the name of the network
     *
     * @return name of the network
     */
    public String getName() {
        return name;
    }

    /**
     * get target node name
     *
     * @return node name
     */
    public String getTarget() {
        return target;
    }

    /**
     * get node condition
     *
     * @return condition, could be null
     */
    public Condition getCondition() {
        return condition;
    }

    /**
     * is repeating diagnosis node
     *
     * @return true if repdiag is needed
     */
    public boolean isTroubleshooting() {
        return troubleshooting;
    }

    /**
     * polling frequency
     *
     * @return repead time in sec
     */
    public int getFrequency() {
        return frequency;
    }
    
    /**
     * Timebase execution to wake the model and apply solutions
     * @return true if always on mode is set
     */
    public boolean isAlwaysOn() {
    	return alwaysOn;
    }

    /**
     * Compares only frequency, troubleshooting, name, condition and target; two inputs differing
     * only in network, resourceContext or alwaysOn are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance is never equal to a base
        // instance.
        if (o == null || getClass() != o.getClass()) return false;

        ScenarioFormInput bnInput = (ScenarioFormInput) o;

        if (frequency != bnInput.frequency) return false;
        if (troubleshooting != bnInput.troubleshooting) return false;
        if (name != null ? !name.equals(bnInput.name) : bnInput.name != null) return false;
        if (condition != null ? !condition.equals(bnInput.condition) : bnInput.condition != null) return false;
        if (target != null ? !target.equals(bnInput.target) : bnInput.target != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal inputs get equal hash codes.
        int result = target != null ? target.hashCode() : 0;
        result = 31 * result + (condition != null ? condition.hashCode() : 0);
        result = 31 * result + (troubleshooting ? 1 : 0);
        result = 31 * result + frequency;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Omits the network, resourceContext and alwaysOn.
        return "BNInput{" +
                "BN network='" + name + '\'' +
                ", target='" + target + '\'' +
                ", condition=" + condition +
                ", troubleshooting=" + troubleshooting +
                ", frequency=" + frequency +
                '}';
    }

	public String getResourceContext() {
		return resourceContext;
	}
   
}
