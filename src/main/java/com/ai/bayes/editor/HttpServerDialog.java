/*
 * Lets the user search a remote server for scenarios, pick one by id, see its name and status, and
 * then confirm or cancel. Search passes the text field to bnHttpClient, rebuilds the id-keyed map,
 * and refills the combo with those ids. Changing the combo selection refreshes the two labels
 * through updateList. Connect stores the chosen scenario and closes the dialog, and Cancel sets
 * the cancelled flag. Callers read isCancelled and getSelectedScenario once the dialog has closed.
 */
package com.ai.bayes.editor;

import com.ai.bayes.scenario.ScenarioStatus;
import com.ai.util.remote.BNHttpClient;
import com.ai.util.remote.RemoteScenarioStatus;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog to facilitate scenario reading from the http server
 * 
 * 
 */
public class HttpServerDialog extends JDialog {
	private JLabel labelStatus = new JLabel("status");
	private JLabel labelName = new JLabel("name");

	JTextField searchField;

	private JComboBox comboScenario;

	private JButton m_buttonOk;
	private JButton m_buttonCancel;
	JButton searchButton;
	private JPanel m_body;

	private boolean m_cancelled = false;
	private BNHttpClient bnHttpClient;

	/**
	 * Keyed by scenario id; the combo items are these Long keys, so each lookup goes through the
	 * selected item. The order comes from the HashMap, not from the server.
	 */
	HashMap<Long, RemoteScenarioStatus> scenarios = new HashMap<>();

	/**
	 * Set only when Connect is pressed. It is null when nothing was selected.
	 */
	RemoteScenarioStatus remoteScenarioStatus;

	public HttpServerDialog(EditorJFrame parent, BNHttpClient bnHttpClient) {
		super(parent);
		setTitle("Download Scenario");
		this.bnHttpClient = bnHttpClient;
		buildUI();
	}

	private void buildUI() {
		// CONSTRUCT DIALOG

		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());

		// body
		m_body = new JPanel();
		contentPane.add(m_body, BorderLayout.CENTER);
		// ButtonPanel
		JPanel buttonPanel = new JPanel(new FlowLayout());

		m_buttonOk = new JButton("Connect");
		m_buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				buttonOkPressed(e);
			}
		});

		// Pressing Enter in the dialog triggers Connect.
		getRootPane().setDefaultButton(m_buttonOk);
		buttonPanel.add(m_buttonOk);

		m_buttonCancel = new JButton("Cancel");
		m_buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				m_cancelled = true;
				dispose();
			}
		});
		buttonPanel.add(m_buttonCancel);

		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		// The grid is filled row by row: search button and field, name, status, then the scenario
		// combo.
		JPanel centerPanel = new JPanel(new GridLayout(4, 2));
		contentPane.add(centerPanel, BorderLayout.CENTER);

		comboScenario = new JComboBox();

		// The initial text "*" is passed to the client unchanged as the search term.
		searchField = new JTextField("*");

		searchButton = new JButton("Search");

		searchButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				try {
					ArrayList<RemoteScenarioStatus> allScenarios = bnHttpClient
							.getAllScenariosViaJSON(searchField.getText());
					// Results from an earlier search are dropped first. If the server returns a
					// duplicate id, the later entry replaces the earlier one.
					scenarios.clear();
					for (RemoteScenarioStatus s : allScenarios) {
						scenarios.put(s.getId(), s);
					}

					// A DefaultComboBoxModel built from a non-empty array selects its first item,
					// so updateList then shows that scenario's details.
					comboScenario.setModel(new DefaultComboBoxModel(scenarios
							.keySet().toArray()));

					comboScenario.updateUI();
					updateList();
				} catch (Exception e1) {
					// Any failure empties both the map and the combo, so ids from an earlier
					// search cannot be connected.
					scenarios.clear();
					comboScenario.setModel(new DefaultComboBoxModel());
					comboScenario.updateUI();
					updateList();

					e1.printStackTrace();
					JOptionPane.showMessageDialog(HttpServerDialog.this, "Search failed: " + e1.getLocalizedMessage());
				}
			}
		});

		centerPanel.add(searchButton);
		centerPanel.add(searchField);

		centerPanel.add(new JLabel("Name"));
		centerPanel.add(labelName);

		centerPanel.add(new JLabel("Status"));
		centerPanel.add(labelStatus);

		centerPanel.add(new JLabel("Select Scenario"));
		centerPanel.add(comboScenario);

		if (!scenarios.isEmpty()) {
			comboScenario.setSelectedIndex(0);

			updateList();
		}

		// Every selection change in the combo refreshes the name and status labels.
		comboScenario.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				updateList();
			}
		});

		pack();
	}

	/**
	 * Update the status and name labels for the selected scenario
	 */
	private void updateList() {

		// The labels are blanked first, so an empty selection leaves them empty.
		labelStatus.setText("");
		labelName.setText("");
		Long l = (Long) comboScenario.getSelectedItem();

		if (l != null) {
			RemoteScenarioStatus remoteScenarioStatus = scenarios.get(l);

			ScenarioStatus scenarioStatus = remoteScenarioStatus
					.getScenarioStatus();

			labelStatus.setText(scenarioStatus.toString());
			labelName.setText(remoteScenarioStatus.getName());

		}

	}

	/**
	 * Called when Ok is pressed on the dialog.
	 * 
	 * @param event
	 */
	protected void buttonOkPressed(ActionEvent event) {

		try {
			// With no selection this stores null and still closes the dialog, and isCancelled
			// stays false. Callers must check for null.
			remoteScenarioStatus = getSelectedScenario();

			dispose();
		}

		catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex);
		}
	}

	/**
	 * @return the selected scenario, or null if none is selected
	 */
	public RemoteScenarioStatus getSelectedScenario() {

		// The selected item is one of the map's Long keys, so the lookup finds its scenario.
		if ((comboScenario.getSelectedItem()) == null)
			return null;

		return scenarios
				.get(comboScenario.getSelectedItem());
	}

	/**
	 * @return true if the dialog was cancelled
	 */
	public boolean isCancelled() {
		return m_cancelled;
	}

}
