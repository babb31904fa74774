/*
 * Main window of a desktop editor for Bayesian networks: it builds every menu action, hosts the
 * EditorPanel (whose controller holds the network and does loading, saving and the HTTP client
 * work) and wires the actions into File, Server, Configuration and Help menus. Local file work
 * goes through load and the Save/Save As actions, each success is pushed to a recent-files list
 * kept in user Preferences, and the menu is then rebuilt from those Preferences. The four remote
 * Server actions are gated on the shared response flag, which only the connect action sets from a
 * server ping. Window size and position are read from Preferences in main and written back when
 * the window is closing.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.plugins.BNSensorPluginFactory;
import com.ai.bayes.server.servlet.BNServer;
import com.ai.util.remote.RemoteScenarioStatus;
import com.ai.util.resource.Config;
import com.ai.util.swing.SwingUtils;

import java.awt.Desktop;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javabayes.jb.io.in.ParseException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Constructed and shown on the event thread by main; actions are created before the GUI so the
 * menus can add them, but their bodies only reach the panel and dialogs once clicked.
 */
public class EditorJFrame extends JFrame {
	private static final String TITLE = "Belief Network Designer";
	private static final Log m_log = LogFactory.getLog(EditorJFrame.class);

	/**
	 * Root of every Preferences key this class writes; registerFileToPreferences spells
	 * "/bayesianeditor/file" out literally, so that literal must stay equal to this value plus
	 * "/file" or the recent list would be read from other keys.
	 */
	public static final String PREFERENCES_KEY = "/bayesianeditor";
	/**
	 * Window geometry keys, read in main with defaults and rewritten from the frame bounds on
	 * window closing.
	 */
	private static final String WIDTH = PREFERENCES_KEY + "/frame/width";
	private static final String HEIGHT = PREFERENCES_KEY + "/frame/height";

	private static final String X = PREFERENCES_KEY + "/frame/x";
	private static final String Y = PREFERENCES_KEY + "/frame/y";

	/**
	 * The menu bar.
	 */
	private JMenuBar m_menuBar;

	/**
	 * The menu of recent files;
	 */
	private JMenu m_menuRecentFiles;

	/**
	 * The panel editing the Bayesian net.
	 */
	private EditorPanel m_editor;

	/**
	 * The action to create a new file.
	 */
	private Action m_actionNew;

	/**
	 * The action to load a file.
	 */
	private Action m_actionOpen;

	/**
	 * The action to open a display results panel.
	 */
	private Action m_showResults;
	/**
	 * The action to save a file.
	 */
	private Action m_actionSave;

	/**
	 * The action to save a file under a given name.
	 */
	private Action m_actionSaveAs;

	/**
	 * The action to close the application;
	 */
	private Action m_actionExit;

	/**
	 * The action to connect to HTTP server
	 */
	private Action m_connectToHTTPServer;

	/**
	 * Download scenario from the HTTP server
	 */
	private Action m_downloadScenarios;

	/**
	 * Download network from the HTTP server
	 */
	private Action m_downloadBifs;

	/**
	 * Upload the network to the HTTP server
	 */
	private Action m_uploadBifs;

	/**
	 * Upload the scenario to the HTTP server
	 */
	private Action m_uploadScenario;

	/**
	 * load plugs menu option
	 */
	private Action m_downloadPlugins;

	/**
	 * Name of the last network picked in the Download network dialog, or null when that dialog was
	 * cancelled.
	 */
	private String remoteNetworkName;

	/**
	 * server is connected variable
	 */
	private boolean response = false;

	/**
	 * the menu tab displaying the test plugins
	 */
	private Action m_testPlugs;

	/**
	 * the menu tab displaying the action plugins
	 */
	private Action m_actionPlugs;

	/**
	 * the menu tab that starts local REST server
	 */
	private Action m_startLocalServer;

	/**
	 * stop local server
	 */
	private Action m_stopLocalServer;

	/**
	 * the menu tab displaying the about
	 */
	private Action m_about;

	private Action m_help;

	private AboutDialog aboutDialog;

	/**
	 * Plugin viewer dialogs for the sensor ("Tests") and action plugins, created in buildGui and
	 * refreshed by Download plugins.
	 */
	private PluginsDialog sensorDialog;
	private PluginsDialog actionDialog;

	/**
	 * Used by both Open and Save As, so the choosers list files ending in .bif or .json.
	 */
	FileFilter bifFilter = new FileNameExtensionFilter("BN file", "bif", "json");

	/**
	 * Builds an editor frame.
	 * 
	 * @throws HeadlessException
	 */
	public EditorJFrame() throws HeadlessException {
		super(TITLE);

		// Constructs the actions.
		buildActions();

		// Constructs the GUI.
		buildGui();

		// Preloads the file chooser in the background.
		Thread preloadFileChooser = new Thread() {
			public void run() {
				new JFileChooser();
			}
		};
		// Running this on its own thread lets the constructor return without waiting for the
		// chooser to be built.
		preloadFileChooser.start();
	}

	/**
	 * Builds the actions for the editor.
	 */
	private void buildActions() {
		// new action.
		m_actionNew = new AbstractAction("New") {
			// After clearing, Save is turned off again so it stays unusable until a load or a Save
			// As succeeds; Show Results is turned back on.
			public void actionPerformed(ActionEvent event) {
				m_editor.getController().clear();
				updateTitle();
				m_actionSave.setEnabled(false);
				m_showResults.setEnabled(true);
			}
		};
		m_actionNew.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));
		m_actionNew.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_N, ActionEvent.CTRL_MASK));

		// Open action.
		m_actionOpen = new AbstractAction("Open") {
			public void actionPerformed(ActionEvent event) {
				// The cast requires the event source to be a JComponent, such as the menu item
				// that fired this action.
				JFrame parent = SwingUtils.getFrame((JComponent) event
						.getSource());

				// Gets current directory.
				String path = (m_editor.getController().getCurrentFile() == null) ? ""
						: m_editor.getController().getCurrentFile().getPath();
				// Selects file to load.
				JFileChooser chooser = new JFileChooser(path);
				chooser.setFileFilter(bifFilter);
				int option = chooser.showOpenDialog(parent);
				// Any chooser result other than cancel is passed to load, which reports a missing
				// or unparsable file itself.
				if (option != JFileChooser.CANCEL_OPTION) {
					load(chooser.getSelectedFile());
				}
			}
		};
		m_actionOpen.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
		m_actionOpen.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_O, ActionEvent.CTRL_MASK));

		// show results action.
		m_showResults = new AbstractAction("Show Results") {
			public void actionPerformed(ActionEvent event) {
				m_editor.getController().showResults();
			}
		};
		m_showResults
				.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
		m_showResults.putValue(Action.ACCELERATOR_KEY, KeyStroke
				.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));

		// Save action.
		m_actionSave = new AbstractAction("Save") {
			// Writes to the controller's current file; a failure leaves the status line showing
			// the error and the exception message in a dialog.
			public void actionPerformed(ActionEvent event) {
				try {
					m_editor.getController().save();
					m_editor.updateStatus("file saved");
				} catch (Exception ex) {
					m_editor.updateStatus("Error: file not saved");
					JOptionPane.showMessageDialog(null, ex.getMessage());
				}
			}
		};
		// Disabled at start because no file has been opened or saved yet; load and Save As enable
		// it.
		m_actionSave.setEnabled(false);
		m_actionSave.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
		m_actionSave.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_S, ActionEvent.CTRL_MASK));

		// Save As action.
		m_actionSaveAs = new AbstractAction("Save as...") {
			public void actionPerformed(ActionEvent event) {
				// Gets current file.
				String path = (m_editor.getController().getCurrentFile() == null) ? ""
						: m_editor.getController().getCurrentFile().getPath();

				// Asks for file to save.
				JFileChooser chooser = new JFileChooser(path);
				chooser.setFileFilter(bifFilter);
				int option = chooser.showSaveDialog(null);
				if (option != JFileChooser.CANCEL_OPTION) {
					try {
						m_editor.getController()
								.saveAs(chooser.getSelectedFile());
						// Only after saveAs returns does the new file enter the recent list and
						// Save become enabled.
						registerFileToPreferences(chooser.getSelectedFile());
						updateRecentFilesMenu();
						m_actionSave.setEnabled(true);
						m_editor.updateStatus("file saved");
					} catch (Exception ex) {
						m_editor.updateStatus("Error: file not saved");
						JOptionPane.showMessageDialog(null, ex.getMessage());
						// Returning here skips the title update, so a failed Save As leaves the
						// old title.
						return;
					}

					// Updates title.
					updateTitle();
				}
			}
		};
		// Exits action.
		m_actionExit = new AbstractAction("Exit") {
			public void actionPerformed(ActionEvent e) {
				// Dispatching WINDOW_CLOSING runs the frame's window listeners, including the one
				// in main that stores geometry, and the default close operation that main sets.
				dispatchEvent(new WindowEvent(EditorJFrame.this, WindowEvent.WINDOW_CLOSING));
				dispose();
			}
		};
		m_actionExit.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
		m_actionExit.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_X, ActionEvent.CTRL_MASK));

		// Download scenario
		m_downloadScenarios = new AbstractAction("Download scenario") {
			public void actionPerformed(ActionEvent e) {
				// Each remote action does nothing unless the last connect attempt pinged the
				// server successfully.
				if (response) {
					EditorJFrame parent = EditorJFrame.this;

					try {
						HttpServerDialog serverDialog = new HttpServerDialog(
								parent, m_editor.getController()
										.getBnHttpClient());

						// Centres the dialog horizontally and places its middle about 38% down the
						// frame; e.g. frame y 20, height 480, dialog height 200: (int)(480 -
						// 480/1.618) = 183, so y = 20 + 183 - 100 = 103.
						int x = parent.getLocation().x
								+ ((parent.getWidth() - serverDialog.getWidth()) / 2);
						int y = parent.getLocation().y
								+ (int) (parent.getHeight() - parent.getHeight()
										/ 1.618) - serverDialog.getHeight() / 2;
						serverDialog.setLocation(x, y);
						serverDialog.setModal(true);
						serverDialog.setVisible(true);
						// The controller opens the scenario only when the modal dialog closed
						// without cancel and a scenario is selected.
						if (!serverDialog.isCancelled()) {
							RemoteScenarioStatus selectedRemoteScenarioStatus = serverDialog
									.getSelectedScenario();
							if (selectedRemoteScenarioStatus != null) {
								m_editor.getController().open(
										selectedRemoteScenarioStatus);
								m_editor.updateStatus("Remote scenario["
										+ selectedRemoteScenarioStatus.getId()
										+ "] "
										+ selectedRemoteScenarioStatus
												.getName());
							}

						}
					} catch (Exception e1) {
						JOptionPane.showMessageDialog(parent, e1);
						return;
					}
				}

			}
		};
		m_downloadScenarios.putValue(Action.MNEMONIC_KEY, new Integer(
				KeyEvent.VK_F1));
		m_downloadScenarios.putValue(Action.ACCELERATOR_KEY, KeyStroke
				.getKeyStroke(KeyEvent.VK_F1, ActionEvent.ALT_MASK));

		// Download network
		m_downloadBifs = new AbstractAction("Download network") {
			public void actionPerformed(ActionEvent e) {
				if (response) {
					JFrame parent = EditorJFrame.this;

					try {

						List<String> listOfBNFiles = m_editor.getController()
								.getBnHttpClient().getBNFiles();

						Object[] possibilities = listOfBNFiles.toArray();
						// With an empty list there is nothing to offer as the default choice, so
						// the action stops here.
						if (possibilities.length == 0) {
							JOptionPane.showMessageDialog(parent, "No networks on the server");
							return;
						}
						// showInputDialog returns null when the user cancels, which the next check
						// relies on.
						remoteNetworkName = (String) JOptionPane
								.showInputDialog(parent,
										"Select remote network",
										"Network Dialog",
										JOptionPane.QUESTION_MESSAGE, null,
										possibilities, possibilities[0]);

						if (remoteNetworkName != null) {
							BayesianNetwork remoteBifFile = m_editor
									.getController().getBnHttpClient()
									.getBNFile(remoteNetworkName);
							// The downloaded network replaces the current one; the two extra
							// arguments are passed as null.
							m_editor.getController().setBayesianNetwork(
									remoteBifFile, null, null);

							m_editor.updateStatus("Remote network " + remoteNetworkName + " selected");

						}
					} catch (Exception e1) {
						m_log.error(e1.getMessage());
						JOptionPane.showMessageDialog(parent, e1);
						return;
					}
				}
			}
		};
		m_downloadBifs.putValue(Action.MNEMONIC_KEY, new Integer(
				KeyEvent.VK_F2));
		m_downloadBifs.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_F2, ActionEvent.ALT_MASK));

		// Upload scenario
		m_uploadScenario = new AbstractAction("Upload scenario") {
			public void actionPerformed(ActionEvent e) {
				if (response) {
					JFrame parent = EditorJFrame.this;

					// An empty network (non-null with zero nodes) is refused; a null network
					// passes this check and is handed on.
					if (m_editor.getController().getBayesianNetwork() != null
							&& m_editor.getController().getBayesianNetwork()
									.getAllNodes().size() == 0) {
						JOptionPane.showMessageDialog(parent,
								"Nothing to upload", "",
								JOptionPane.WARNING_MESSAGE);
						return;
					}
					// A scenario needs a target node that is present and reports itself valid.
					if (m_editor.getController().getTargetNode() == null
							|| !m_editor.getController().getTargetNode()
									.isValid()) {
						JOptionPane.showMessageDialog(parent,
								"Nothing to upload, target node not set", "",
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					try {
						String programName = (String) JOptionPane
								.showInputDialog(parent,
										"Enter scenario name", "Network Dialog",
										JOptionPane.QUESTION_MESSAGE, null, null,
										null);

						if (programName != null) {
							// Sends the name, network, target node name and condition, the fixed
							// values 15, true and "", and the target's troubleshooting flag; the
							// returned id is logged and shown.
							Long scenarioID = m_editor
									.getController()
									.getBnHttpClient()
									.uploadScenario(
											programName,
											m_editor.getController()
													.getBayesianNetwork(),
											m_editor.getController()
													.getTargetNode().getName(),
											m_editor.getController()
													.getTargetNode()
													.getCondition(),
											15,
											true,
											"",
											m_editor.getController()
													.getTargetNode()
													.isTroubleShooting());

							m_log.info("upload scenario " + scenarioID);
							m_editor.updateStatus("upload scenario "
									+ scenarioID);
						}
					} catch (Exception e1) {
						m_log.error(e1.getLocalizedMessage());
						JOptionPane.showMessageDialog(parent, e1);
						return;
					}
				}
			}
		};
		m_uploadScenario.putValue(Action.MNEMONIC_KEY, new Integer(
				KeyEvent.VK_F3));
		m_uploadScenario.putValue(Action.ACCELERATOR_KEY, KeyStroke
				.getKeyStroke(KeyEvent.VK_F3, ActionEvent.ALT_MASK));

		// Upload network
		m_uploadBifs = new AbstractAction("Upload network") {
			public void actionPerformed(ActionEvent e) {
				if (response) {
					JFrame parent = EditorJFrame.this;

					// Same empty-network check as Upload scenario, but no target node is required
					// for a network upload.
					if (m_editor.getController().getBayesianNetwork() != null
							&& m_editor.getController().getBayesianNetwork()
									.getAllNodes().size() == 0) {
						JOptionPane.showMessageDialog(parent,
								"Nothing to upload", "",
								JOptionPane.WARNING_MESSAGE);
						return;
					}

					try {
						String programName = (String) JOptionPane
								.showInputDialog(parent,
										"Enter network name", "Network Dialog",
										JOptionPane.QUESTION_MESSAGE, null, null,
										null);

						if (programName != null) {
							m_log.info("upload network " + programName);
							// The status shows the upload in progress first and is replaced by
							// "OK" only if uploadNetwork returns without throwing.
							m_editor.updateStatus("upload network ...."
									+ programName);

							m_editor
									.getController()
									.getBnHttpClient()
									.uploadNetwork(
											programName,
											m_editor.getController()
													.getBayesianNetwork());
							m_editor.updateStatus("upload network "
									+ programName + " OK");
						}
					} catch (Exception e1) {
						m_log.error(e1.getLocalizedMessage());
						JOptionPane.showMessageDialog(parent, e1);
						m_editor.updateStatus("upload network failed");
						return;
					}
				}
			}
		};
		m_uploadBifs.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_F4));
		m_uploadBifs.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_F4, ActionEvent.ALT_MASK));

		// disable server options
		updateUIWithServerResponse(false);

		// connect to HTTP server
		m_connectToHTTPServer = new AbstractAction("Connect to server") {
			public void actionPerformed(ActionEvent e) {
				JFrame parent = EditorJFrame.this;

				// Pre-fills the dialog with the HTTP client's current address; null means the user
				// cancelled and nothing changes.
				String httpServerAddress = (String) JOptionPane
						.showInputDialog(
								parent,
								"Enter HTTP server address",
								"HTTP server input",
								JOptionPane.QUESTION_MESSAGE,
								null,
								null,
								m_editor.getController().getBnHttpClient().httpServerAddress);

				if (httpServerAddress != null) {
					m_editor.getController().setHTTPAddress(
							httpServerAddress);
					// The ping result becomes the shared response flag and switches all four
					// Server actions on or off together.
					EditorJFrame.this.response = m_editor.getController()
							.pingServer();
					updateUIWithServerResponse(response);
				}
			}
		};
		m_connectToHTTPServer.putValue(Action.MNEMONIC_KEY, new Integer(
				KeyEvent.VK_C));
		m_connectToHTTPServer.putValue(Action.ACCELERATOR_KEY, KeyStroke
				.getKeyStroke(KeyEvent.VK_C, ActionEvent.ALT_MASK));

		// load plugs menu option
		m_downloadPlugins = new AbstractAction("Download plugins") {
			public void actionPerformed(ActionEvent e) {

				try {
					// Loads plugins from the configured URI into the factory's manager, then gives
					// both dialogs that manager's current sensor and action plugins.
					BNSensorPluginFactory.getPluginManager().loadFromURI(
							Config.getInstance().getPluginURI());

					sensorDialog.updatePlugs(BNSensorPluginFactory
							.getPluginManager().getMapSensorPlugs().values());
					actionDialog.updatePlugs(BNSensorPluginFactory
							.getPluginManager().getMapActionPlugs().values());

					m_editor.updateStatus("Plugs loaded from "
							+ Config.getInstance().getPluginURI());
				} catch (Exception e1) {
					// A failure only logs and updates the status; the dialogs keep their previous
					// plugin lists.
					m_editor.updateStatus("Plugs couldn't be loaded");
					m_log.error(e1.getLocalizedMessage());
				}
			}
		};
		m_downloadPlugins.putValue(Action.MNEMONIC_KEY, new Integer(
				KeyEvent.VK_P));
		m_downloadPlugins.putValue(Action.ACCELERATOR_KEY, KeyStroke
				.getKeyStroke(KeyEvent.VK_P, ActionEvent.ALT_MASK));

		// view tests plugs
		m_testPlugs = new AbstractAction("Tests") {
			public void actionPerformed(ActionEvent e) {
				sensorDialog.setVisible(true);
			}
		};
		m_testPlugs.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_T));
		m_testPlugs.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_T, ActionEvent.ALT_MASK));

		// view action plugs
		m_actionPlugs = new AbstractAction("Actions") {
			public void actionPerformed(ActionEvent e) {
				actionDialog.setVisible(true);
			}
		};
		m_actionPlugs.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
		m_actionPlugs.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_A, ActionEvent.ALT_MASK));

		// start local server
		m_startLocalServer = new AbstractAction("Start Local REST server") {
			public void actionPerformed(ActionEvent e) {
				String port;
				JFrame parent = EditorJFrame.this;

				// The port shown by default comes from the static Config.getPort(); null from the
				// dialog means cancel.
				Config.getInstance();
				port = (String) JOptionPane.showInputDialog(parent,
						"Enter port address for the local server",
						"REST server input", JOptionPane.QUESTION_MESSAGE, null,
						null, Config.getPort());

				if (port != null) {
					try {
						// The text must parse as an integer; otherwise the user is told and no
						// server is initialised.
						BNServer.initServer(Integer.parseInt(port));
					} catch (NumberFormatException ex) {
						JOptionPane.showMessageDialog(parent, "Invalid port: " + port);
						return;
					}

					// Starting is queued on the event thread; the buttons are flipped before
					// startServer so Start cannot be pressed again meanwhile.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							try {
								m_startLocalServer.setEnabled(false);
								m_stopLocalServer.setEnabled(true);
								BNServer.startServer();
								m_editor.updateStatus("local REST server started at http://localhost:"
										+ port + "/rest/bn");
							} catch (Exception e) {
								m_log.error(e.getLocalizedMessage());
								e.printStackTrace();
								// On failure the buttons are restored so the user can retry with
								// Start.
								m_startLocalServer.setEnabled(true);
								m_stopLocalServer.setEnabled(false);
								JOptionPane.showMessageDialog(EditorJFrame.this, "local REST server not started: " + e.getLocalizedMessage());
							}
						}
					});
				}
			}
		};

		// stop local server
		m_stopLocalServer = new AbstractAction("Stop Local REST server") {
			public void actionPerformed(ActionEvent e) {

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							BNServer.stopServer();
							m_editor.updateStatus("local REST server stopped");
						} catch (Exception e) {
							m_log.error(e.getLocalizedMessage());
							e.printStackTrace();
							// When stopServer throws, the buttons are left as they were, so Stop
							// stays enabled for another attempt.
							return;
						}
						m_startLocalServer.setEnabled(true);
						m_stopLocalServer.setEnabled(false);
					}
				});
			}
		};

		// Stop is unusable until a start succeeds.
		m_stopLocalServer.setEnabled(false);

		// help
		m_help = new AbstractAction("Online Documentation") {
			public void actionPerformed(ActionEvent e) {

				try {
					// Opening the page needs desktop browse support; any failure is only logged.
					Desktop.getDesktop().browse(
							new URI(
									"https://bayes-docs.example/wiki/BN-Features"));

				} catch (Exception e1) {
					m_log.error("Unable to open the page "
							+ e1.getLocalizedMessage());
				}

			}
		};
		m_help.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
		m_help.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_D, ActionEvent.ALT_MASK));

		// about action
		m_about = new AbstractAction("About") {
			public void actionPerformed(ActionEvent e) {
				// pack runs before each showing so the dialog is sized to its contents.
				aboutDialog.pack();
				aboutDialog.setVisible(true);
			}
		};
		m_about.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_B));
		m_about.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_B, ActionEvent.ALT_MASK));
	}

	/**
	 * Enables or disables the four Server actions as one group; buildActions calls it with false
	 * after those four actions exist and before the connect action is built, since calling it
	 * earlier would hit null fields.
	 */
	private void updateUIWithServerResponse(boolean response) {
		m_downloadScenarios.setEnabled(response);
		m_downloadBifs.setEnabled(response);
		m_uploadBifs.setEnabled(response);
		m_uploadScenario.setEnabled(response);
	}

	/**
	 * Registers a file in the preferences.
	 * 
	 * @param selectedFile
	 *            New opened file.
	 */
	private void registerFileToPreferences(File selectedFile) {
		// Gets the currently opened files.
		Preferences pref = Preferences.userRoot();
		// Entries are absolute paths, most recent first, as read back from keys file0, file1 and
		// so on.
		List files = getPreviousFilesFromPreferences();

		// A path already present moves to the front, so the list keeps no duplicates; e.g.
		// [a,b,c,d] with c gives [c,a,b,d].
		if (files.contains(selectedFile.getAbsolutePath())) {
			files.remove(selectedFile.getAbsolutePath());
			files.add(0, selectedFile.getAbsolutePath());
		} else {
			// Updates preferences.
			if (files.size() > 3) {
				// A new path on a full list drops the oldest first; e.g. [a,b,c,d] with e gives
				// [e,a,b,c], keeping at most four entries.
				files.remove(files.size() - 1);
			}
			files.add(0, selectedFile.getAbsolutePath());
		}
		// Rewrites keys file0 up to file(n-1) in list order; the index restarts at 0 so the order
		// stored matches the order read back.
		int i = 0;
		for (Iterator iterator = files.iterator(); iterator.hasNext();) {
			String s = (String) iterator.next();
			pref.put("/bayesianeditor/file" + i, s);
			i++;
		}
	}

	/**
	 * Returns the previously opened files.
	 * 
	 * @return The file list.
	 */
	private List getPreviousFilesFromPreferences() {
		List files = new ArrayList();
		Preferences pref = Preferences.userRoot();
		// Reads consecutive keys from file0 and stops at the first missing one, so a gap hides
		// every later entry; with no keys the list is empty.
		String file = pref.get(PREFERENCES_KEY + "/file" + 0, null);
		for (int i = 1; file != null; i++) {
			files.add(file);
			file = pref.get(PREFERENCES_KEY + "/file" + i, null);
		}
		return files;
	}

	/**
	 * Updates the recent files menu.
	 */
	private void updateRecentFilesMenu() {
		// The menu is rebuilt from Preferences each time rather than patched, so it always mirrors
		// the stored order.
		m_menuRecentFiles.removeAll();

		int i = 0;
		// Adds the list of files.
		for (Iterator iterator = getPreviousFilesFromPreferences().iterator(); iterator
				.hasNext();) {
			String file = (String) iterator.next();
			FileOpenAction actionOpenFile = new FileOpenAction(file);
			// The first entry gets Ctrl+1, the second Ctrl+2, and so on, because VK_1 + i walks
			// the digit key codes; with at most four stored paths this reaches Ctrl+4.
			actionOpenFile.putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_1 + i,
							ActionEvent.CTRL_MASK));
			m_menuRecentFiles.add(actionOpenFile);
			i++;
		}
	}

	/**
	 * Builds the GUI.
	 */
	private void buildGui() {
		final EditorJFrame parent = this;

		setIconImage(SwingUtils.createImageIcon("bnlogo.png").getImage());

		// The panel is the content pane and owns the controller that every action reaches through
		// m_editor.
		m_editor = new EditorPanel();
		setContentPane(m_editor);

		// first build dialogs and then menu options that use them
		aboutDialog = new AboutDialog(parent);

		// Both dialogs start with the plugins already known to the controller's plugin manager.
		sensorDialog = new PluginsDialog(parent, "Tests", m_editor
				.getController().getPluginManager().getMapSensorPlugs()
				.values());

		actionDialog = new PluginsDialog(parent, "Actions", m_editor
				.getController().getPluginManager().getMapActionPlugs()
				.values());

		// Creates menu.
		m_menuBar = new JMenuBar();

		// File menu.
		{
			JMenu fileMenu = new JMenu("File");
			m_menuBar.add(fileMenu);
			fileMenu.add(m_actionNew);
			fileMenu.add(m_actionOpen);
			fileMenu.add(m_showResults);
			fileMenu.add(m_actionSave);
			fileMenu.add(m_actionSaveAs);
			fileMenu.addSeparator();
			m_menuRecentFiles = new JMenu("Recent files");
			fileMenu.add(m_menuRecentFiles);
			// Must follow the creation of m_menuRecentFiles, since it fills that menu from
			// Preferences.
			updateRecentFilesMenu();
			fileMenu.addSeparator();
			fileMenu.add(m_actionExit);
		}

		// Network menu.
		{
			// These four items start disabled and become usable only after a successful connect
			// from the Configuration menu.
			JMenu networkMenu = new JMenu("Server");
			m_menuBar.add(networkMenu);
			networkMenu.add(m_downloadScenarios);
			networkMenu.add(m_downloadBifs);
			networkMenu.add(m_uploadScenario);
			networkMenu.add(m_uploadBifs);
		}

		// Configuration menu.
		{
			JMenu configMenu = new JMenu("Configuration");
			m_menuBar.add(configMenu);
			configMenu.add(m_connectToHTTPServer);
			configMenu.add(m_downloadPlugins);
			configMenu.add(m_testPlugs);
			configMenu.add(m_actionPlugs);
			configMenu.add(m_startLocalServer);
			configMenu.add(m_stopLocalServer);
		}

		// Help menu.
		{
			JMenu helpMenu = new JMenu("Help");
			m_menuBar.add(helpMenu);
			helpMenu.add(m_help);
			helpMenu.add(m_about);
		}

		setJMenuBar(m_menuBar);
	}

	/**
	 * Loads a given file.
	 */
	private void load(File file) {
		// Records the file in the recent list and enables Save only when the controller opens it
		// without throwing.
		try {
			String extension = "";
			// The extension is the text after the last dot, and only when that dot is not the
			// first character; e.g. "net.bif" gives "bif", while ".bif" or "net" gives "".
			int i = file.getName().lastIndexOf('.');
			if (i > 0)
				extension = file.getName().substring(i + 1);

			m_editor.getController().open(extension, file);
			registerFileToPreferences(file);
			updateRecentFilesMenu();
			m_actionSave.setEnabled(true);
		} catch (FileNotFoundException ex) {
			// Both missing and unparsable files are reported in a dialog; the title is still
			// refreshed afterwards from whatever file the controller now reports.
			JOptionPane.showMessageDialog(null, ex.getMessage());
		} catch (ParseException ex) {
			JOptionPane.showMessageDialog(null, ex.getMessage());
		}
		// Updates title.
		updateTitle();
	}

	/**
	 * Updates the title of the editor.
	 */
	private void updateTitle() {
		// Shows the current file's absolute path in brackets before the fixed title, or the plain
		// title when there is no current file.
		if (m_editor.getController().getCurrentFile() != null) {
			setTitle("[" + m_editor.getController().getCurrentFile().getAbsolutePath()
					+ "] " + TITLE);
		} else {
			setTitle(TITLE);
		}
	}

	/**
	 * The main method.
	 */
	public static void main(final String[] args) {
		// Invoke the GUI from the event-dispatching thread.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// All Swing work, including building the frame, happens inside this event-thread
				// task.
				final Preferences pref = Preferences.userRoot();
				final EditorJFrame frame = new EditorJFrame();

				// Falls back to a 640x480 window at (20, 20) when no geometry has been stored yet.
				int width = pref.getInt(WIDTH, 640);
				int height = pref.getInt(HEIGHT, 480);
				int x = pref.getInt(X, 20);
				int y = pref.getInt(Y, 20);

				frame.setSize(width, height);
				frame.setLocation(x, y);
				// Stores the bounds on closing, so the next launch reopens with the same size and
				// position; Exit triggers this too.
				frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						Preferences pref = Preferences.userRoot();
						pref.putInt(WIDTH, frame.getBounds().width);
						pref.putInt(HEIGHT, frame.getBounds().height);
						pref.putInt(X, frame.getBounds().x);
						pref.putInt(Y, frame.getBounds().y);
					}
				});

				// Closing the window ends the whole program.
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.addWindowListener(new WindowAdapter() {
					// A file given as the first argument is loaded only once the window has
					// opened, so the editor is visible while it loads and any error dialog appears
					// over it.
					public void windowOpened(WindowEvent e) {
						if (args.length > 0) {
							frame.load(new File(args[0]));
						}
					}

				});

				// Makes the frame visible, which fires the windowOpened listener above.
				frame.show();
			}
		});
	}

	/**
	 * The {@link FileOpenAction} class opens a given recent file.
	 */
	private class FileOpenAction extends AbstractAction {
		/**
		 * File to open.
		 */
		private String m_name;

		/**
		 * Builds an action.
		 */
		public FileOpenAction(String name) {
			// The absolute path is both the menu label and the file to open, so the menu shows
			// full paths.
			super(name);
			m_name = name;
		}

		/**
		 * Loads the file.
		 */
		public void actionPerformed(ActionEvent e) {
			// Reuses the frame's load, so a reopened file moves to the top of the recent list and
			// the menu is rebuilt.
			load(new File(m_name));
		}
	}

}
