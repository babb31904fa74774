package com.ai.bayes.editor;

import com.ai.bayes.model.BayesianNetwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javabayes.jb.graph.Node;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Provides a <code>NodeListModel</code> model for use by a <code>JList</code>
 * in an java swing GUI.
 * 
 * 
 */
public abstract class NodesListModel implements ListModel {

    /** Holds ListModel listeners. */
    private ArrayList m_listeners = new ArrayList();

    protected List m_allNodes = new ArrayList();
    
    protected BayesianNetwork m_bayesianNetwork;
    
    /**
     * @return Returns the bayesianNetwork.
     */
    public BayesianNetwork getBayesianNetwork() {
        return m_bayesianNetwork;
    }

    
    /**
     * @param bayesianNetwork The bayesianNetwork to set.
     */
    public void setBayesianNetwork(BayesianNetwork bayesianNetwork) {
        m_bayesianNetwork = bayesianNetwork;
    }


    /**
     * Reloads the node names of this model from the network and notifies
     * the listeners.
     */
    abstract public void update();

    /**
     * Fires a contentsChanged event on all the GUI listeners that are receiving
     * data from this model.
     */

    protected void fireChange() {
        // Iterates over a copy so a listener can add or remove listeners during notification
        // without a ConcurrentModificationException.
        List listeners = (List) m_listeners.clone();
        Iterator iter = listeners.iterator();
        while (iter.hasNext()) {
            ListDataListener listener = (ListDataListener) iter.next();
            // Type 0 is CONTENTS_CHANGED. The range ends at size, one past the last index, so
            // views refresh every row.
            listener.contentsChanged(new ListDataEvent(this, 0, 0, m_allNodes.size()));
        }
    }

    public int getSize() {
        return m_allNodes.size();
    }

    public Object getElementAt(int index) {
        // The list holds node names, and each name is resolved to the graph's current node on
        // access. toArray builds a new array on every call.
        String node = (String) m_allNodes.toArray()[index];
        return m_bayesianNetwork.getGraph().getNode(node);
    }

    public void addListDataListener(ListDataListener listener) {
        m_listeners.add(listener);
    }

    public void removeListDataListener(ListDataListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * @param aNode
     * @return the position of the node's name in this model, or -1
     */
    public int index(Node aNode) {
        // Compares by name because the list stores names, not Node objects.
        return m_allNodes.indexOf(aNode.getName());
    }

}
