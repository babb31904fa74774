/*
 * Menu action for one state of one node. When its checkbox item is checked, it sets that state as
 * the node's observation in the network and tells the controller. When the item is unchecked, it
 * clears the node's observation. isObserved lets a menu builder show whether this state is the
 * current observation.
 */
package com.ai.bayes.editor;

import java.awt.event.ActionEvent;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Node;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Action that sets or clears an observed state of a node.
 * 
 * 
 */
public class SetObservedStateAction extends AbstractAction {
    private static final Log m_log = LogFactory.getLog(SetObservedStateAction.class);

    private Node m_node;

    private String m_state;

    private ModelController m_controller;

    public SetObservedStateAction(ModelController controller, 
            Node node, 
            String state) {
        // The state name doubles as the action's name, which becomes the menu item's label.
        super(state);
        m_controller = controller;
        m_node = node;
        m_state = state;
    }

    public void actionPerformed(ActionEvent event) {
        String methodWithParams = "actionPerformed(...)";
        m_log.debug(methodWithParams);
        // The source must be a JCheckBoxMenuItem. Its selected flag has already been toggled when
        // the action runs, so the flag chooses between setting and clearing.
        JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) event.getSource();
        ContentsChanceNode chn = (ContentsChanceNode) m_node.getContents();

        if (menuItem.isSelected()) {
            m_controller.getBayesianNetwork().setObservation(m_node.getName(), m_state);
            m_controller.observationChanged(m_node.getName(), m_state);
            m_log.debug(methodWithParams + ": setting observed state to " + m_state);
        } else {
            // Clearing resets the node's whole observation, not just this state.
            m_controller.getBayesianNetwork().resetObservation(m_node.getName());
            m_controller.observationChanged(m_node.getName());
            m_log.debug(methodWithParams + ": clearing observed state");
        }
    }

    /**
     * @return true if this action's state is the node's observed state
     */
    public boolean isObserved() {
        ContentsChanceNode chn = (ContentsChanceNode) m_node.getContents();
        // An unobserved node has a null observed category, and equals(null) is false, so this
        // returns false for it.
        return m_state.equals(chn.getVariable().getObservedCategory());
    }

}
