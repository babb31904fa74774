/*
 * Keeps the list's node names in step with the network's explanatory nodes. The rebuild clears and
 * refills the inherited name list, then notifies every registered listener through fireChange, all
 * on the Swing event thread.
 */
package com.ai.bayes.editor;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a list model of the explanatory nodes for use by a
 * <code>JList</code> in an java swing GUI.
 * 
 * 
 */
public class ExplanatoryListModel extends NodesListModel {
    private static final Log m_log = LogFactory.getLog(ExplanatoryListModel.class);
    
    public void update() {
        m_log.debug("update()");
        try {
            // Clearing, refilling and notifying run as one unit on the event thread, so a JList
            // never reads m_allNodes while it is half rebuilt.
            Runnable updateModelRunnable = new Runnable() {
                public void run() {
                    m_allNodes.clear();
                    m_allNodes.addAll(getBayesianNetwork().getExplanatoryNodes());
                    fireChange();
                }
            };
            // invokeAndWait throws an Error when called from the event thread itself, so on that
            // thread the runnable is run directly.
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
