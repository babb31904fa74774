/*
 * Status bar with a message label on the left and a connection icon on the right. Both
 * setStatusLabel and serverConnection post their widget changes to the Swing event thread, so they
 * can be called from other threads.
 */
package com.ai.bayes.editor;

import java.awt.Font;
import java.awt.GridLayout;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/**
 * Status bar showing the last message and the state of the remote connection.
 */
public class StatusPanel extends JPanel
{
	private JLabel statusLabel;

	private JLabel labelIcon;

	// last message displayed on screen
	String lastMessage;

	Icon imageOn;

	Icon imageOff;

	/**
	 * Field initializers run before the constructor body, so both URLs are resolved by the time
	 * the icons are built.
	 */
	URL connectOffUrl = getClass().getClassLoader().getResource("disable-server-icon.png");

	URL connectOnUrl = getClass().getClassLoader().getResource("enable-server-icon.png");

	public StatusPanel()
	{
		statusLabel = new JLabel();

		statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

		imageOff = new ImageIcon(connectOffUrl);
		imageOn = new ImageIcon(connectOnUrl);

		setBorder(new BevelBorder(BevelBorder.LOWERED));
		statusLabel.setHorizontalAlignment(SwingConstants.LEFT);

		// Zero rows and two columns give a single row of two equal cells: text, then icon.
		setLayout(new GridLayout(0, 2));
		add(statusLabel);

		// Starts in the disconnected state.
		labelIcon = new JLabel(imageOff);
		labelIcon.setHorizontalAlignment(SwingConstants.RIGHT);
		add(labelIcon);
	}

	public synchronized void setStatusLabel(final String label)
	{
		// Stored at once under the lock so getLastMessage sees it even before the label repaints.
		this.lastMessage = label;

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				statusLabel.setText(label);
			}
		});
	}

	/**
	 * Returns only text passed to setStatusLabel; the connection messages written by
	 * serverConnection are not recorded here.
	 */
	public synchronized String getLastMessage()
	{
		return lastMessage;
	}

	public void serverConnection(boolean connection)
	{
		serverConnection(connection, null);
	}

	public void serverConnection(final boolean connection, final String tooltip)
	{

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (connection)
				{
					labelIcon.setIcon(imageOn);
					statusLabel.setText("Remote Connection ON");
				}
				else
				{
					labelIcon.setIcon(imageOff);
					statusLabel.setText("Remote Connection OFF");
				}
				
				// A null tooltip leaves any earlier tooltip in place.
				if (tooltip != null)
				{
					labelIcon.setToolTipText(tooltip);
				}
			}
		});

	}

}
