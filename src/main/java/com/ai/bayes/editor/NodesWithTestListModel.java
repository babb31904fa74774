/*
 * Rebuilds the list from the network's nodes that have tests, then notifies every listener through
 * fireChange, on the Swing event thread.
 */
package com.ai.bayes.editor;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Provides a <code>NodesWithTestListModel</code> model for use by a <code>JList</code>
 * in an java swing GUI.
 * 
 */
public class NodesWithTestListModel extends NodesListModel {

    public void update() {
        try {
            Runnable updateModelRunnable = new Runnable() {
                public void run() {
                    m_allNodes.clear();
                    m_allNodes.addAll(getBayesianNetwork().getAllNodesWithTests());
                    fireChange();
                }
            };

            // invokeAndWait cannot be called from the event thread, so on that thread the rebuild
            // runs directly.
            if (SwingUtilities.isEventDispatchThread()) {
                updateModelRunnable.run();
            } else {
                SwingUtilities.invokeAndWait(updateModelRunnable);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

 
}
