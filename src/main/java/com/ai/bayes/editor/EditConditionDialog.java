/*
 * Builds a dialog that asks for a target state of a chance node, a comparison operator and a
 * numeric threshold, and turns them into a Condition when Ok is pressed. The constructor fills the
 * body panel inherited from CustomDialog with the node's categories. buttonOkPressed reads the
 * widgets, stores the Condition and closes the dialog. Callers read getCondition after the dialog
 * closes; it stays null if the dialog was cancelled or Ok never succeeded.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.Condition;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Node;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is a dialog box that lets the user set a condition on a node: a target
 * state, a comparison operator and a threshold.
 * 
 */
public class EditConditionDialog extends CustomDialog {
	private static final String GREATER = "Greater";
	private static final String SMALLER = "Smaller";

	private JComboBox m_comboStates;
	private JComboBox m_comboOperators;
	private JTextField m_textFieldThreshold;
	private Condition m_condition;

	public EditConditionDialog(JFrame parent, Node node) {
		super(parent, "Set condition");
		JPanel contentPane = getBody();
		contentPane.setLayout(new BorderLayout());

		JPanel centerPanel = new JPanel(new GridLayout(0, 1, 3, 3));
		contentPane.add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(new JLabel("Target state"));
		// The cast assumes the node holds chance-node contents; any other contents throw a
		// ClassCastException here.
		ContentsChanceNode chn = (ContentsChanceNode) node.getContents();
		m_comboStates = new JComboBox<String>(chn.getVariable().getCategories());
		// Preselects the last category; an empty category list passes -1, which leaves nothing
		// selected.
		m_comboStates.setSelectedIndex(m_comboStates.getItemCount()-1);
		centerPanel.add(m_comboStates);
		
		centerPanel.add(new JLabel("Operator"));
		m_comboOperators = new JComboBox<String>(new String[] { GREATER, SMALLER });
		centerPanel.add(m_comboOperators);
		
		centerPanel.add(new JLabel("Threshold"));
		m_textFieldThreshold = new JTextField("0.99");
		centerPanel.add(m_textFieldThreshold);
		
		pack();
	}

	public Condition getCondition() {
		return m_condition;
	}

	@Override
	protected void buttonOkPressed(ActionEvent event) {
		try {
			String targetState = (String)m_comboStates.getSelectedItem();
			// operator code: 0 for greater, 1 for smaller
			int operator = Condition.SMALLER;
			// Any selection other than GREATER keeps the SMALLER default.
			if (GREATER.equals(m_comboOperators.getSelectedItem())) operator = Condition.GREATER;
			// Non-numeric text throws NumberFormatException, which is caught below, so the dialog
			// stays open and m_condition is unchanged.
			double threshold = Double.parseDouble(m_textFieldThreshold.getText());
			m_condition = new Condition(threshold, operator, targetState);
			dispose();
		} catch (Exception ex) {
			// Shows the exception text in a message box so the user can correct the input and
			// press Ok again.
			JOptionPane.showMessageDialog(this, ex);
		}
	}

}
