package com.ai.bayes.editor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A CustomDialog is used to customize the behavior of a standard dialog. At the
 * moment the following are customized:<br>
 * - The CANCEL button records that it was pressed, so callers can tell a
 * cancelled dialog from a confirmed one, and then closes the dialog.<br>
 * - The OK button delegates to {@link #buttonOkPressed(ActionEvent)}, where
 * subclasses do their own work.
 * 
 */
public abstract class CustomDialog extends JDialog {
	private JButton m_buttonOk, m_buttonCancel;
	private JPanel m_body;
	/**
	 * Only the Cancel button sets this flag. Closing the window any other way, or pressing Ok,
	 * leaves it false.
	 */
	private boolean m_cancelled = false;

	/**
	 * Build a CustomDialog with no title and no owner.
	 * 
	 * @throws java.awt.HeadlessException
	 */
	public CustomDialog() throws HeadlessException {
		// Every constructor builds the GUI right after the JDialog constructor, so the body panel
		// and buttons exist before a subclass constructor runs. A subclass can therefore fill
		// getBody() in its own constructor.
		buildCustomDialogGui();
	}

	/**
	 * Build a CustomDialog with no title.
	 * 
	 * @param owner
	 *            the Frame from which the dialog is displayed
	 * @throws java.awt.HeadlessException
	 */
	public CustomDialog(Frame owner) throws HeadlessException {
		super(owner);
		buildCustomDialogGui();
	}

	/**
	 * Build a CustomDialog with no title.
	 * 
	 * @param owner
	 *            the Frame from which the dialog is displayed
	 * @param modal
	 *            true for a modal dialog, false for one that allows other
	 *            windows to be active
	 * @throws java.awt.HeadlessException
	 */
	public CustomDialog(Frame owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		buildCustomDialogGui();
	}

	/**
	 * Build a CustomDialog with a given title.
	 * 
	 * @param owner
	 *            the Frame from which the dialog is displayed
	 * @param title
	 *            the String to display in the dialog's title bar
	 * @throws java.awt.HeadlessException
	 */
	public CustomDialog(Frame owner, String title) throws HeadlessException {
		super(owner, title);
		buildCustomDialogGui();
	}

	/**
	 * Build a CustomDialog with a given title.
	 * 
	 * @param owner
	 *            the Frame from which the dialog is displayed
	 * @param title
	 *            the String to display in the dialog's title bar
	 * @param modal
	 *            true for a modal dialog, false for one that allows other
	 *            windows to be active
	 * @throws java.awt.HeadlessException
	 */
	public CustomDialog(Frame owner, String title, boolean modal)
			throws HeadlessException {
		super(owner, title, modal);
		buildCustomDialogGui();
	}

	/**
	 * Build a CustomDialog with a given title and graphics configuration.
	 * 
	 * @param owner
	 *            the Frame from which the dialog is displayed
	 * @param title
	 *            the String to display in the dialog's title bar
	 * @param modal
	 *            true for a modal dialog, false for one that allows other
	 *            windows to be active
	 * @param gc
	 *            the GraphicsConfiguration to use
	 */
	public CustomDialog(Frame owner, String title, boolean modal,
			GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		buildCustomDialogGui();
	}

	/**
	 * Build a CustomDialog with no title.
	 * 
	 * @param owner
	 *            the CustomDialog from which the dialog is displayed
	 * @throws java.awt.HeadlessException
	 */
	public CustomDialog(CustomDialog owner) throws HeadlessException {
		super(owner);
		buildCustomDialogGui();
	}

	/**
	 * Build a CustomDialog with no title.
	 * 
	 * @param owner
	 *            the CustomDialog from which the dialog is displayed
	 * @param modal
	 *            true for a modal dialog, false for one that allows other
	 *            windows to be active
	 * @throws java.awt.HeadlessException
	 */
	public CustomDialog(CustomDialog owner, boolean modal)
			throws HeadlessException {
		super(owner, modal);
		buildCustomDialogGui();
	}

	/**
	 * Build a CustomDialog with a given title.
	 * 
	 * @param owner
	 *            the CustomDialog from which the dialog is displayed
	 * @param title
	 *            the String to display in the dialog's title bar
	 * @throws java.awt.HeadlessException
	 */
	public CustomDialog(CustomDialog owner, String title)
			throws HeadlessException {
		super(owner, title);
		buildCustomDialogGui();
	}

	/**
	 * Build a CustomDialog with a given title.
	 * 
	 * @param owner
	 *            the CustomDialog from which the dialog is displayed
	 * @param title
	 *            the String to display in the dialog's title bar
	 * @param modal
	 *            true for a modal dialog, false for one that allows other
	 *            windows to be active
	 * @throws java.awt.HeadlessException
	 */
	public CustomDialog(CustomDialog owner, String title, boolean modal)
			throws HeadlessException {
		super(owner, title, modal);
		buildCustomDialogGui();
	}

	/**
	 * Build a CustomDialog with a given title and graphics configuration.
	 * 
	 * @param owner
	 *            the CustomDialog from which the dialog is displayed
	 * @param title
	 *            the String to display in the dialog's title bar
	 * @param modal
	 *            true for a modal dialog, false for one that allows other
	 *            windows to be active
	 * @param gc
	 *            the GraphicsConfiguration to use
	 * @throws HeadlessException
	 */
	public CustomDialog(CustomDialog owner, String title, boolean modal,
			GraphicsConfiguration gc) throws HeadlessException {
		super(owner, title, modal, gc);
		buildCustomDialogGui();
	}

	/**
	 * Build its own GUI. There is a body part and the Ok and Cancel buttons at
	 * the bottom. Subclasses need to: 1. fill the body part with their widgets.
	 * 2. do the correct stuff in the buttonOkPressed method to change the
	 * underlying data on OK.
	 */
	private void buildCustomDialogGui() {
		// Relies on the default content pane of a JDialog being a JPanel.
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.setLayout(new BorderLayout());

		// Created once and never replaced, so getBody() always returns this same panel.
		m_body = new JPanel(); // subclasses need to add their widgets to the
		// body
		contentPane.add(m_body, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		m_buttonOk = new JButton("Ok");
		// Ok does not close the dialog. The subclass calls dispose() itself when its work
		// succeeds, so it can keep the dialog open on bad input.
		m_buttonOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				buttonOkPressed(e);
			}
		});
		// Enter anywhere in the dialog also reaches buttonOkPressed, not only a mouse click on Ok.
		getRootPane().setDefaultButton(m_buttonOk); // the Enter key presses
		// Ok

		buttonPanel.add(m_buttonOk);

		m_buttonCancel = new JButton("Cancel");
		m_buttonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// The flag is set before dispose(). For a modal dialog, dispose() lets
				// setVisible(true) return, and the caller then reads isCancelled().
				m_cancelled = true;
				dispose();
			}
		});
		buttonPanel.add(m_buttonCancel);

		contentPane.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Every subclass has to centralize the action taken when the Ok button is
	 * pressed when overriding this method. It is like an event handler.
	 * 
	 * @param event
	 *            the event that brought the user here
	 */
	protected abstract void buttonOkPressed(ActionEvent event);

	/**
	 * Get the inner panel to add the internal widgets
	 * 
	 * @return the inner panel
	 */
	protected JPanel getBody() {
		return m_body;
	}

	/**
	 * Whether the user has cancelled the dialog
	 * 
	 * @return true if the dialog has been cancelled, false otherwise
	 */
	public boolean isCancelled() {
		// True only after Cancel was pressed. It is never reset, so reusing the dialog keeps a
		// previous cancel.
		return m_cancelled;
	}
}
