package com.ai.bayes.editor;

import com.ai.bayes.model.BayesianNetwork;

import java.util.Observable;

/**
 * Objects of this class notify their observers when a new network is set.
 * 
 * 
 */
public class ObservableBayesianNetwork extends Observable {

    private BayesianNetwork m_network;

    public ObservableBayesianNetwork() {
    }

    /**
     * @return Returns the network.
     */
    public BayesianNetwork getNetwork() {
        return m_network;
    }

    /**
     * @param network
     *            The network to set.
     */
    public void setNetwork(BayesianNetwork network) {
        this.m_network = network;
        // notifyObservers does nothing unless setChanged is called first. Observers are notified
        // even when the same network is set again.
        setChanged();
        notifyObservers();
    }

}
