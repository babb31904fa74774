/*
 * Lets the user rank the nodes that have tests, then writes that ranking into each node's
 * "severity" property. The list starts sorted by SeverityComparator, and the Up and Down buttons
 * swap the selected name with its neighbour. On OK, every node's old severity is removed, and each
 * listed node gets its list position as its new severity.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.SeverityComparator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Node;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog for ordering the nodes with tests by severity.
 * 
 */
public class OrderNodesWithTestSeveritiesDialog extends CustomDialog {
    private DefaultListModel m_listModel = new DefaultListModel();

    private JList m_list;

    private JButton m_buttonUp;

    private JButton m_buttonDown;

    private ModelController m_controller;

    public OrderNodesWithTestSeveritiesDialog(JFrame parent, ModelController controller) {
        super(parent);
        setTitle("Order test nodes with severities");
        m_controller = controller;

        JPanel body = getBody();
        SpringLayout layoutManager = new SpringLayout();
        body.setLayout(layoutManager);

        // The network's collection is copied into a new list, so the sort does not reorder it.
        List nodesWithTest = new ArrayList(controller.getBayesianNetwork().getAllNodesWithTests());
        Collections.sort(nodesWithTest, new SeverityComparator(controller.getBayesianNetwork()));
        Iterator iterator = nodesWithTest.iterator();
        while (iterator.hasNext()) {
            m_listModel.addElement(iterator.next());
        }

        m_list = new JList(m_listModel);
        m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane listScrollPane = new JScrollPane(m_list);
        body.add(listScrollPane);
        // No selection gives index -1, which disables both buttons. With three names and the last
        // one selected (index 2), Up is enabled and Down is disabled.
        m_list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int index = m_list.getSelectedIndex();
                m_buttonUp.setEnabled(index > 0);
                m_buttonDown.setEnabled(index > -1 && index < m_listModel.size() - 1);
            }
        });

        m_buttonUp = new JButton("Up");
        m_buttonUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                int index = m_list.getSelectedIndex();
                // Up removes the name above and reinserts it at index. For [A,B,C] with C
                // selected, removing B gives [A,C], and adding B at 2 gives [A,C,B].
                if (index > 0) {
                    String temp = (String) m_listModel.remove(index - 1);
                    m_listModel.add(index, temp);
                }
            }
        });
        body.add(m_buttonUp);

        m_buttonDown = new JButton("Down");
        m_buttonDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                int index = m_list.getSelectedIndex();
                // Down removes the name below and reinserts it at index. For [A,B,C] with A
                // selected, removing B gives [A,C], and adding B at 0 gives [B,A,C].
                if (index > -1 && index < m_listModel.size() - 1) {
                    String temp = (String) m_listModel.remove(index + 1);
                    m_listModel.add(index, temp);
                }
            }
        });
        body.add(m_buttonDown);

        // The list sits 7 pixels from the left and top edges, with the buttons stacked 7 pixels to
        // its right. The body's right and bottom edges follow the buttons and the list.
        layoutManager.putConstraint(SpringLayout.WEST, listScrollPane, 7, SpringLayout.WEST, body);

        layoutManager.putConstraint(SpringLayout.WEST, m_buttonUp, 7, SpringLayout.EAST, listScrollPane);

        layoutManager.putConstraint(SpringLayout.EAST, body, 7, SpringLayout.EAST, m_buttonUp);

        layoutManager.putConstraint(SpringLayout.WEST, m_buttonDown, 7, SpringLayout.EAST, listScrollPane);

        layoutManager.putConstraint(SpringLayout.EAST, body, 7, SpringLayout.EAST, m_buttonDown);

        layoutManager.putConstraint(SpringLayout.NORTH, m_buttonUp, 7, SpringLayout.NORTH, body);

        layoutManager.putConstraint(SpringLayout.NORTH, m_buttonDown, 3, SpringLayout.SOUTH, m_buttonUp);

        layoutManager.putConstraint(SpringLayout.NORTH, listScrollPane, 7, SpringLayout.NORTH, body);

        layoutManager.putConstraint(SpringLayout.SOUTH, body, 7, SpringLayout.SOUTH, listScrollPane);

        pack();
    }

    protected void buttonOkPressed(ActionEvent event) {
        // The first pass visits every node in the graph, not only the listed ones. It removes any
        // existing severity, or attaches an empty property vector where none exists, so the second
        // pass always has a vector to add to.
        Iterator iterator = m_controller.getGraph().getNodes().iterator();
        while (iterator.hasNext()) {
            Node node = (Node) iterator.next();
            // The cast requires every node's contents to be a ContentsChanceNode.
            ContentsChanceNode chn = (ContentsChanceNode) node.getContents();
            Vector properties = chn.getVariableProperties();
            if (properties == null) {
                properties = new Vector();
                chn.setVariableProperties(properties);
            } else {
                BayesPropertiesUtil.removeProperty(properties, "severity");
            }
        }

        // The severity is the list position: the top name gets "severity = 0", the next gets 1,
        // and so on.
        for (int i = 0; i < m_listModel.size(); i++) {
            String fault = (String) m_listModel.get(i);
            ContentsChanceNode chn = (ContentsChanceNode) m_controller.getGraph().getNode(fault).getContents();
            Vector properties = chn.getVariableProperties();
            BayesPropertiesUtil.addProperty(properties, "severity = " + i);
        }

        // The dialog closes only after every severity has been written.
        dispose();
    }

}
