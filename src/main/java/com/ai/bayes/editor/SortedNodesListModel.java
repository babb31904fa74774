/*
 * Fills the list with the next actions for the target node, ranked by PrioritySortingStrategy from
 * the current network. The target node must be set before update is called. Like the other list
 * models, it rebuilds and notifies on the Swing event thread.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.PrioritySortingStrategy;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a model of the next actions for the target node, sorted by
 * priority, for use by a <code>JList</code> in a swing GUI.
 * 
 * 
 */
public class SortedNodesListModel extends NodesListModel {
    private static final Log m_log = LogFactory.getLog(SortedNodesListModel.class);

    /**
     * update reads its name and condition each time, so a changed target takes effect on the next
     * update.
     */
    private TargetNode m_targetNode;
    
    public TargetNode getTargetNode() {
        return m_targetNode;
    }

    public void setTargetNode(TargetNode targetNode) {
        m_targetNode = targetNode;
    }
    
    public void update() {
        String methodWithParams = "update()";

        m_log.debug(methodWithParams);
        try {
            Runnable updateModelRunnable = new Runnable() {
                public void run() {
                    m_allNodes.clear();

                    // Without a target name the list stays empty, but listeners are still notified
                    // so the JList clears.
                    if ((m_targetNode.getName() != null)) {
                        // A new strategy is built on each update from the current name and
                        // condition.
                        PrioritySortingStrategy sortingStrategy = new PrioritySortingStrategy(m_targetNode
                                .getName(), m_targetNode.getCondition());
                        m_allNodes.addAll(sortingStrategy.getNextActions(m_bayesianNetwork));
                    }
                    fireChange();
                }
            };

            if (SwingUtilities.isEventDispatchThread()) {
                updateModelRunnable.run();
            } else {
                SwingUtilities.invokeAndWait(updateModelRunnable);
            }
        } catch (InterruptedException e_) {
            m_log.error(methodWithParams + ": " + e_, e_);
        } catch (InvocationTargetException e_) {
            m_log.error(methodWithParams + ": " + e_, e_);
        }
    }

 
}
