/*
 * Shows plugins in a list on the left and the selected plugin's details on the right. The plugin
 * kind is decided from the first element of the collection and then used to cast whichever entry
 * is selected. Sensor plugins show their name, description and supported states, and action
 * plugins show their name and description. updatePlugs replaces the list contents and decides the
 * kind again.
 */
package com.ai.bayes.editor;

import com.ai.bayes.plugins.BNActionPlugin;
import com.ai.bayes.plugins.BNSensorPlugin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.xeoh.plugins.base.Plugin;

/**
 * Dialog listing plugins and showing the details of the selected one.
 * 
 */

public class PluginsDialog extends CustomDialog {

	/**
	 * NONE stays in place when the collection is empty or its first element is of neither kind.
	 * With NONE, selecting an entry shows nothing.
	 */
	private static enum PluginType {
		ACTIONS, TESTS, NONE;
	};

	private DefaultListModel m_listModel = new DefaultListModel();

	private JList m_list;

	/**
	 * Decided from the first element alone; every selected entry is cast according to it.
	 */
	private PluginType pluginType = PluginType.NONE;

	 private JTextPane textPanel;
	

	/**
	 * @throws HeadlessException
	 */
	public <E extends Plugin> PluginsDialog(Frame owner, String title,
			Collection<E> collection) throws HeadlessException {
		super(owner, title);

		JPanel body = getBody();

		textPanel = new JTextPane();
		

		// One row of two equal cells: the list on the left, the details on the right.
		GridLayout layoutManager = new GridLayout(1, 2);
		body.setLayout(layoutManager);

		Iterator iterator = collection.iterator();
		while (iterator.hasNext()) {
			m_listModel.addElement(iterator.next());
		}

		// With an empty collection the kind stays NONE.
		if (collection.size() > 0)
			if (collection.toArray()[0] instanceof BNSensorPlugin)
				pluginType = PluginType.TESTS;
			else if (collection.toArray()[0] instanceof BNActionPlugin)
				pluginType = PluginType.ACTIONS;

		m_list = new JList(m_listModel);
		m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane listScrollPane = new JScrollPane(m_list);

		body.add(listScrollPane);
		listScrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY));

		textPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		textPanel.setEditable(false);
		textPanel.setFont(new java.awt.Font("TimesRoman", Font.ITALIC, 12));

		// The read-only pane takes the panel's background so it reads as a label area rather than
		// an input.
		textPanel.setBackground(body.getBackground());

		body.add(textPanel);

		m_list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int selectedIndex = m_list.getSelectedIndex();
				// the selection is cleared when the plugins are updated
				if (selectedIndex < 0)
					return;
				Object obj = m_listModel.getElementAt(selectedIndex);

				if (pluginType.equals(PluginType.TESTS)) {

					BNSensorPlugin sensorPlugin = (BNSensorPlugin) obj;
					StringBuffer stringBuffer = new StringBuffer("Name: "
							+ sensorPlugin.getName() + "\n");

					stringBuffer.append("Description: "
							+ sensorPlugin.getDescription() + "\n");
					// Arrays.toString returns the text "null" for a null array, which is why that
					// text is checked. The states {"ok","fail"} show as "[ok, fail]".
					String str = Arrays.toString(sensorPlugin
							.getSupportedStates());

					if (str != null && !"null".equals(str))
						stringBuffer.append("Supported states: " + str);
					else
						stringBuffer.append("Supported states dynamically assigned");

					textPanel.setText(stringBuffer.toString());

					 

				} else if (pluginType.equals(PluginType.ACTIONS)) {
					BNActionPlugin actionPlugin = (BNActionPlugin) obj;
					StringBuffer stringBuffer = new StringBuffer("Name: "
							+ actionPlugin.getName() + "\n");

					stringBuffer.append("Description: "
							+ actionPlugin.getDescription() + "\n");

					textPanel.setText(stringBuffer.toString());

				}

			}

		});

		// The dialog has a fixed size and opens at screen position 100,100.
		setResizable(false);
		int x = 100;
		int y = 100;
		setLocation(x, y);
		pack();
	}

	/**
	 * OK changes nothing; it only closes the dialog.
	 */
	protected void buttonOkPressed(ActionEvent event) {

		dispose();

	}

	public <E extends Plugin> void updatePlugs(Collection<E> collection) {
		// Clearing removes the selection. The listener then returns early, so the details pane
		// keeps the previous plugin's text.
		m_listModel.clear();
		Iterator iterator = collection.iterator();
		while (iterator.hasNext()) {
			m_listModel.addElement(iterator.next());
		}
		// An empty collection keeps the previous kind.
		if (collection.size() > 0)
			if (collection.toArray()[0] instanceof BNSensorPlugin)
				pluginType = PluginType.TESTS;
			else if (collection.toArray()[0] instanceof BNActionPlugin)
				pluginType = PluginType.ACTIONS;
		
	}

}
