package com.ai.bayes.server.bn;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;

import java.util.Arrays;
import java.util.List;

/**
 * builder class for the ScenarioFormInput
 *
 *
 */
public class ScenarioFormInputBuilder {

    private final ScenarioFormInput obj;

    ScenarioFormInputBuilder() {
        obj = new ScenarioFormInput();
    }

    /**
     * build and return an instance of the ScenarioFormInput class
     *
     * @return an instance of the ScenarioFormInput
     */
    public ScenarioFormInput build() {
        check();
        // Returns the same instance on every call, so setters used after build() change inputs
        // already handed out.
        return obj;
    }

    public ScenarioFormInputBuilder setName(String name) {
        obj.name = name;
        return this;
    }

    public ScenarioFormInputBuilder setBayesianNetwork(BayesianNetwork bayesianNetwork) {
        obj.bayesianNetwork = bayesianNetwork;
        return this;
    }

    public ScenarioFormInputBuilder setCondition(Condition condition) {
        obj.condition = condition;
        return this;
    }

    public ScenarioFormInputBuilder setTarget(String target) {
        obj.target = target;
        return this;
    }

    /**
     * Not range-checked; zero or negative values pass build().
     */
    public ScenarioFormInputBuilder setDiagnosisFrequency(int frequency) {
        obj.frequency = frequency;
        return this;
    }
    
    public ScenarioFormInputBuilder setResourceContext(String context) {
        obj.resourceContext = context;
        return this;
    }    

    public ScenarioFormInputBuilder setTroubleshooting(boolean troubleshooting) {
        obj.troubleshooting = troubleshooting;
        return this;
    }
    

    public ScenarioFormInputBuilder setAlwaysOn(boolean alwaysOn) {
        obj.alwaysOn = alwaysOn;
        return this;
    }    
    /**
     * Helper method that creates bayesian network from
     * URL
     * 
     * @param URL network url
     * @return ScenarioFormInputBuilder
     */
    public ScenarioFormInputBuilder setBayesianNetworkURL(String URL) {
    	try {
			// The URL is looked up as a resource name on the context class loader, not fetched as
			// a web address.
			obj.bayesianNetwork = BayesianNetwork.loadFromURL(Thread.currentThread().getContextClassLoader().getResource(URL));
		} catch (Exception e) {
			// Any failure, including a missing resource, ends here, and the original exception is
			// not attached.
			throw new IllegalArgumentException("BN network not defined");
		}
	    return this;
    }

    //
    // check that builder can produce an instance of the ScenarioFormInput
    // else throw an exception
    //
    private void check() {

        // Null checks come first because the checks below dereference the network, target and
        // condition.
        if ((obj.getBayesianNetwork() == null) ||
                (obj.getTarget() == null) ||
                (obj.getCondition() == null)) {
            throw new IllegalArgumentException("BN network, target or condition is null");
        }

        // target should be part of BN network
        if (!obj.getBayesianNetwork().getAllNodes().
                contains(obj.getTarget())) {
            // The target must be one of the network's nodes.
            throw new IllegalArgumentException("target node not part of the network");
        }
        // condition state should be one of the state in the target node
        List<String> states =
                Arrays.asList(obj.getBayesianNetwork().getStates(obj.getTarget()));

        // The stop state must be one of the target node's states, else polling could never reach
        // it.
        if (!states.contains(obj.getCondition().getStopState())) {
            throw new IllegalArgumentException("Condition state not in target node");
        }
    }


} // ScenarioFormInputBuilder
