/*
 * Drives the Bayesian network editor through its Swing components as a user would. Tests build an
 * EditorPanel in a plain frame with openPanel, or launch the whole EditorJFrame with startFrame,
 * then click menus and buttons, fill dialogs, and check the graph, posteriors, plugin effects and
 * saved files. Work on components goes through edt, which runs it on the event dispatch thread and
 * rethrows its exception here, while waitFor polls for results that arrive later. Calls that bring
 * up dialogs are started with invokeLater instead, so this thread stays free to find and answer
 * them. closeWindows disposes every window after each test.
 */
package com.ai.bayes.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.Condition;
import com.ai.bayes.plugins.BNActionPlugin;
import com.ai.bayes.plugins.BNSensorPlugin;
import com.ai.util.swing.MultiSpanCellTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Graph;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.junit.After;
import org.junit.Test;

/**
 * The editor's jobs through EditorPanel, its ModelController and EditorJFrame. Needs a display (xvfb-run).
 */
public class EditorTest {
    /**
     * Relative path, resolved against the working directory; the tests expect four nodes here,
     * among them Rain, Sprinkler and WetGrass.
     */
    private static final File SPRINKLER = new File("networks/sprinkler.bif");

    static {
        // Runs once when the class loads, before any editor code reads preferences, so preferences
        // written by the tests go to a fresh temporary directory instead of the user's own store;
        // a failure here stops the class from loading.
        try {
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("editor-prefs").toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Set by openPanel; tests that use startFrame read the panel from the frame instead.
     */
    private EditorPanel m_panel;
    private ModelController m_controller;

    @After
    public void closeWindows() throws Exception {
        // Disposed windows no longer show, so the next test's searches through dialog and
        // startFrame, which accept only showing windows, cannot pick up a frame or dialog left
        // over from this one.
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** 1. The window opens with its menus, graph and side panels; File > New. */
    @Test
    public void windowOpensAndNewClears() throws Exception {
        EditorJFrame frame = startFrame();
        List<String> menus = new ArrayList<String>();
        // The top-level entries of the menu bar, in order.
        for (MenuElement m : frame.getJMenuBar().getSubElements()) {
            menus.add(((JMenuItem) m).getText());
        }
        assertEquals(Arrays.asList("File", "Server", "Configuration", "Help"), menus);
        EditorPanel panel = (EditorPanel) frame.getContentPane();
        // comp with a null text returns the first component of the type anywhere in the panel.
        for (Class<? extends Component> c : Arrays.asList(JGraph.class, TargetNodePanel.class, SortedNodesPanel.class, StatusPanel.class)) {
            assertNotNull(c.getName(), comp(panel, c, null));
        }
        edt(() -> panel.addNode(new Point(10, 10)));
        assertEquals(1, panel.getController().getGraph().getNodes().size());
        // Run through edt, so the click has finished by the time the counts are checked.
        edt(menu(frame.getJMenuBar(), "New")::doClick);
        assertEquals(0, panel.getController().getGraph().getNodes().size());
        assertEquals(0, panel.getGraphModel().getRootCount());
    }

    /** 2. Add nodes, connect, delete one, edit a node. */
    @Test
    public void buildNetworkAndEditNode() throws Exception {
        openPanel();
        BayesianNetworkGraphModel gm = m_panel.getGraphModel();
        edt(() -> {
            for (int i = 0; i < 3; i++) {
                m_panel.addNode(new Point(10 + 100 * i, 10));
            }
            // Ports are looked up by node name; the test relies on addNode naming the nodes Node1
            // to Node3 in creation order.
            gm.connect(gm.getPort("Node1"), gm.getPort("Node2"));
            gm.connect(gm.getPort("Node3"), gm.getPort("Node2"));
        });
        Graph graph = m_controller.getGraph();
        // Node2's table spans itself and its two parents, hence 3 variables; after Node3 is
        // deleted, this drops to 2.
        assertEquals(3, contents("Node2").getProbability().getVariables().length);
        edt(() -> {
            m_panel.getJGraph().setSelectionCell(cell("Node3"));
            m_panel.deleteSelection();
        });
        assertNull(graph.getNode("Node3"));
        assertEquals(2, contents("Node2").getProbability().getVariables().length);
        assertEquals(3, gm.getRootCount());

        // Started with invokeLater so this thread is not waiting on the call while window looks
        // for the dialog it opens.
        SwingUtilities.invokeLater(() -> m_panel.editNode("Node2"));
        Window d = window("Edit node Node2");
        edt(() -> {
            // Fields are found by their current text, so these lookups depend on the dialog's
            // defaults: name Node2, cost 1.0 and comment No comment, as the saved cost and comment
            // checked below confirm.
            comp(d, JTextField.class, "Node2").setText("Fault");
            // Add gives the node a third state, checked below as 3 categories.
            comp(d, JButton.class, "Add").doClick();
            comp(d, JTextField.class, "1.0").setText("2.5");
            comp(d, JTextArea.class, "No comment").setText("main fault");
            comp(d, JCheckBox.class, "Explanatory node").setSelected(true);
            JTable cpt = comp(d, MultiSpanCellTable.class, null);
            // Row 0, columns 1 to 3, get 0.6, 0.2 and 0.2, which sum to 1 so Ok is accepted; the
            // first stored probability is then 0.6.
            cpt.setValueAt(0.6, 0, 1);
            cpt.setValueAt(0.2, 0, 2);
            cpt.setValueAt(0.2, 0, 3);
            comp(d, JButton.class, "Ok").doClick();
        });
        // Polled rather than checked at once, so a rename applied after Ok returns is still seen.
        waitFor("renamed", () -> graph.getNode("Fault") != null && cell("Fault") != null);
        ContentsChanceNode c = contents("Fault");
        assertEquals(3, c.getVariable().getCategories().length);
        assertEquals(0.6, c.getProbability().getValues()[0], 1e-9);
        assertEquals(2.5, BayesPropertiesUtil.getDouble(c.getVariableProperties(), "cost", 0), 1e-9);
        assertEquals("main fault", BayesPropertiesUtil.getProperty(c.getVariableProperties(), "comment"));
        assertTrue(c.isExplanatory());
        waitFor("colour", () -> BayesianNetworkGraphModel.EXPLANATORY_COLOR.equals(background("Fault")));
    }

    /** Harmless mistake: a probability table row summing to less, or to more, than 1 keeps its message. */
    @Test
    public void probabilityRowNotSummingToOneIsRefused() throws Exception {
        openPanel();
        edt(() -> m_panel.addNode(new Point(10, 10)));
        SwingUtilities.invokeLater(() -> m_panel.editNode("Node1"));
        Window d = window("Edit node Node1");
        // A fresh node has one row of two values. With 0.1 in the first, the row sums to 0.6, and
        // later with 0.9 it sums to 1.4, as the two expected messages show, which puts the other
        // entry at 0.5.
        edt(() -> comp(d, MultiSpanCellTable.class, null).setValueAt(0.1, 0, 0));
        // Started later because the refusal message opens while Ok is still being handled;
        // optionPane then waits for it.
        SwingUtilities.invokeLater(comp(d, JButton.class, "Ok")::doClick);
        JOptionPane under = optionPane();
        assertTrue(under.getMessage().toString().startsWith("Invalid prior for the row[1]=0.6"));
        // Setting the option pane's value answers it and closes its dialog, like clicking OK.
        edt(() -> under.setValue(JOptionPane.OK_OPTION));
        edt(() -> comp(d, MultiSpanCellTable.class, null).setValueAt(0.9, 0, 0));
        SwingUtilities.invokeLater(comp(d, JButton.class, "Ok")::doClick);
        assertTrue(optionPane().getMessage().toString().startsWith("Invalid prior for the row[1]=1.4"));
    }

    /** Ticking a state's OK box keeps the state's name; Ok saves it as an OK state. */
    @Test
    public void okStateBoxKeepsStateName() throws Exception {
        openPanel();
        edt(() -> m_panel.addNode(new Point(10, 10)));
        String[] states = m_controller.getBayesianNetwork().getStates("Node1");
        SwingUtilities.invokeLater(() -> m_panel.editNode("Node1"));
        Window d = window("Edit node Node1");
        edt(() -> {
            // Only the table whose second column is headed OK state gets its first row ticked.
            for (JTable table : all(d, JTable.class)) {
                if ("OK state".equals(table.getColumnName(1))) {
                    table.setValueAt(true, 0, 1);
                }
            }
        });
        // The probability table's first column header still shows the first state's name after the
        // tick.
        assertEquals(states[0], comp(d, MultiSpanCellTable.class, null).getColumnModel().getColumn(0).getHeaderValue());
        edt(comp(d, JButton.class, "Ok")::doClick);
        assertEquals(Arrays.asList(states), Arrays.asList(m_controller.getBayesianNetwork().getStates("Node1")));
        assertEquals(states[0], BayesPropertiesUtil.getProperty(contents("Node1").getVariableProperties(), "OkStates"));
    }

    /** An action plugin without a triggered state: the dialog stays open and the node keeps its properties. */
    @Test
    public void actionWithoutTriggeredStateIsNotSaved() throws Exception {
        openPanel();
        edt(() -> m_panel.addNode(new Point(10, 10)));
        SwingUtilities.invokeLater(() -> m_panel.editNode("Node1"));
        Window d = window("Edit node Node1");
        // Filling and Ok run together in one later task; optionPane below waits for the message
        // that Ok brings up.
        SwingUtilities.invokeLater(() -> {
            comp(d, JTextArea.class, "No comment").setText("changed");
            // Selects FileLogAction in the combo that lists it as its second item, without
            // choosing a triggered state.
            for (JComboBox combo : all(d, JComboBox.class)) {
                if ("FileLogAction".equals(combo.getItemAt(1))) {
                    combo.setSelectedItem("FileLogAction");
                }
            }
            comp(d, JButton.class, "Ok").doClick();
        });
        JOptionPane message = optionPane();
        assertEquals("No action state defined", message.getMessage());
        edt(() -> message.setValue(JOptionPane.OK_OPTION));
        // An empty task drains the events queued by the answer before the dialog is checked.
        edt(() -> { });
        assertTrue(d.isShowing());
        // The comment typed before Ok is not saved, since the dialog stayed open.
        assertFalse("changed".equals(BayesPropertiesUtil.getProperty(contents("Node1").getVariableProperties(), "comment")));
    }

    /** 3. Save as JSON, New, Open the saved file, a BIF as argument and from the recent files. */
    @Test
    public void saveAsNewOpenAndRecentFiles() throws Exception {
        // Created empty, so a length above zero below shows that the save wrote to it.
        File json = File.createTempFile("editor", ".json");
        // The BIF path is passed as a command-line argument, and the frame opens it itself.
        EditorJFrame frame = startFrame(SPRINKLER.getPath());
        EditorPanel panel = (EditorPanel) frame.getContentPane();
        waitFor("bif argument", () -> panel.getController().getGraph().getNodes().size() == 4);
        // Save as and Open show a file chooser, so they are started later and answered by choose.
        SwingUtilities.invokeLater(menu(frame.getJMenuBar(), "Save as...")::doClick);
        choose(json);
        waitFor("saved", () -> json.length() > 0);
        edt(menu(frame.getJMenuBar(), "New")::doClick);
        assertEquals(0, panel.getGraphModel().getRootCount());
        SwingUtilities.invokeLater(menu(frame.getJMenuBar(), "Open")::doClick);
        choose(json);
        // Both the saved JSON and the BIF give 8 graph model roots for this network.
        waitFor("json opened", () -> panel.getGraphModel().getRootCount() == 8);
        assertTrue(frame.getTitle().contains(json.getAbsolutePath()));
        // Recent files appear as menu items named by absolute path; clicking the BIF's entry
        // reopens it, and the JSON's entry is listed too.
        edt(menu(frame.getJMenuBar(), SPRINKLER.getAbsolutePath())::doClick);
        assertTrue(frame.getTitle().contains(SPRINKLER.getAbsolutePath()));
        assertNotNull(menu(frame.getJMenuBar(), json.getAbsolutePath()));
        assertEquals(8, panel.getGraphModel().getRootCount());
    }

    /** 4. Observe a state and clear the observations: posteriors and colours follow. */
    @Test
    public void observeStateAndClearObservations() throws Exception {
        openPanel();
        edt(() -> m_controller.open("bif", SPRINKLER));
        // The prior P(Rain = true), kept to compare with after observing and after clearing.
        double rain = m_controller.getBayesianNetwork().queryProbabilityValue("Rain", "true");
        // The node's popup offers its states; clicking true observes WetGrass = true.
        edt(menu(m_panel.createPopupMenu(new Point(), cell("WetGrass")), "true")::doClick);
        assertTrue(m_controller.getBayesianNetwork().isNodeObserved("WetGrass"));
        // Wet grass makes rain more likely, so the posterior must rise by more than 0.05.
        assertTrue(m_controller.getBayesianNetwork().queryProbabilityValue("Rain", "true") > rain + 0.05);
        waitFor("observed colour", () -> BayesianNetworkGraphModel.OBSERVED_COLOR.equals(background("WetGrass")));
        edt(m_controller::clearObservations);
        assertFalse(m_controller.getBayesianNetwork().isNodeObserved("WetGrass"));
        // Clearing restores the prior, to within 1e-9.
        assertEquals(rain, m_controller.getBayesianNetwork().queryProbabilityValue("Rain", "true"), 1e-9);
        waitFor("colour back", () -> !BayesianNetworkGraphModel.OBSERVED_COLOR.equals(background("WetGrass")));
    }

    /** Right click on a next action not selected: the popup observes the clicked node. */
    @Test
    public void nextActionPopupActsOnTheClickedRow() throws Exception {
        openPanel();
        edt(() -> m_controller.open("bif", SPRINKLER));
        // Threshold 0.5 with operator 0 and state true, the same condition the Set condition
        // dialog produces in the ranking test.
        edt(() -> m_controller.getTargetNode().setTarget("Rain", new Condition(0.5, 0, "true")));
        List<JList> lists = all(m_panel, JList.class);
        // The first JList holds the next actions; the ranking test shows WetGrass first among the
        // two.
        waitFor("next actions", () -> lists.get(0).getModel().getSize() == 2);
        // Row 0 is selected but row 1 is clicked, so observing row 1's node and not WetGrass shows
        // that the popup follows the click.
        edt(() -> lists.get(0).setSelectedIndex(0));
        String clicked = ((javabayes.jb.graph.Node) lists.get(0).getModel().getElementAt(1)).getName();
        edt(menu(rightClick(lists.get(0), 1), "true")::doClick);
        assertTrue(m_controller.getBayesianNetwork().isNodeObserved(clicked));
        assertFalse(m_controller.getBayesianNetwork().isNodeObserved("WetGrass"));
    }

    /** Right click on a test not selected: the popup tests the clicked node. */
    @Test
    public void testPopupActsOnTheClickedRow() throws Exception {
        openPanel();
        // The sensor's value file holds 7, and the test expects the sensor to report NOK.
        edt(() -> m_controller.open("json", network(write(File.createTempFile("value", ".txt"), "7"))));
        List<JList> lists = all(m_panel, JList.class);
        // Tab 1 shows the second JList, the tests list.
        edt(() -> comp(m_panel, JTabbedPane.class, null).setSelectedIndex(1));
        edt(menu(rightClick(lists.get(1), 0), "Execute test")::doClick);
        assertTrue(optionPane().getMessage().toString().contains("State: NOK"));
    }

    /** 5. A target with a condition ranks the next actions; tests and explanatory lists; severities. */
    @Test
    public void targetRanksNextActionsAndOrdersSeverities() throws Exception {
        openPanel();
        edt(() -> m_controller.open("bif", SPRINKLER));
        SwingUtilities.invokeLater(() -> m_panel.setTarget("Rain"));
        Window d = window("Set condition");
        edt(() -> {
            comp(d, JComboBox.class, null).setSelectedItem("true");
            comp(d, JTextField.class, "0.99").setText("0.5"); // P(Rain = true) is 0.5: not yet greater
            comp(d, JButton.class, "Ok").doClick();
        });
        // The target becomes valid only after Ok is handled, so this polls.
        waitFor("target", () -> m_controller.getTargetNode().isValid());
        assertEquals(new Condition(0.5, 0, "true"), m_controller.getTargetNode().getCondition());
        List<JList> lists = all(m_panel, JList.class);
        // Index 0 is the next actions list and index 1 the tests list, which is used again below;
        // index 2 also holds two nodes here.
        assertEquals(2, lists.get(0).getModel().getSize());
        assertEquals("WetGrass", ((javabayes.jb.graph.Node) lists.get(0).getModel().getElementAt(0)).getName());
        assertEquals(2, lists.get(2).getModel().getSize());
        // The T attribute marks the target with T and WetGrass, the first next action, with 0.
        waitFor("markers", () -> "T".equals(cell("Rain").getAttributes().get("T"))
                && "0".equals(cell("WetGrass").getAttributes().get("T")));

        // Reloads with an empty value file; this network's one test node is Link.
        edt(() -> m_controller.open("json", network(File.createTempFile("value", ".txt"))));
        assertEquals(1, lists.get(1).getModel().getSize());
        SwingUtilities.invokeLater(m_panel::orderTestSeverities);
        edt(comp(window("Order test nodes with severities"), JButton.class, "Ok")::doClick);
        // -1 is the fallback when no severity is set, so 0 shows that the dialog wrote one.
        waitFor("severity", () -> BayesPropertiesUtil.getInt(contents("Link").getVariableProperties(), "severity", -1) == 0);
    }

    /** 6. Sensor and action plugins set in the edit dialog; test, repair action, plugin menus, download. */
    @Test
    public void pluginsTestAndRepairAction() throws Exception {
        // A value file holding 7 and an empty log: the node's sensor reads the first, and its
        // action writes to the second.
        File value = write(File.createTempFile("value", ".txt"), "7");
        File log = File.createTempFile("actions", ".log");
        openPanel();
        edt(() -> m_panel.addNode(new Point(10, 10)));
        SwingUtilities.invokeLater(() -> m_panel.editNode("Node1"));
        Window d = window("Edit node Node1");
        edt(() -> {
            for (JComboBox combo : all(d, JComboBox.class)) {
                // Every combo gets a plugin: the one listing ThresholdSensor second gets that
                // sensor, and each other combo gets FileLogAction.
                combo.setSelectedItem("ThresholdSensor".equals(combo.getItemAt(1)) ? "ThresholdSensor" : "FileLogAction");
            }
            for (JTable table : all(d, JTable.class)) {
                // Plugin property tables are told apart by their first key: the sensor's table
                // gets the source path and 5 as its second property, and the action's table gets
                // the log file.
                if ("source".equals(table.getValueAt(0, 0))) {
                    table.setValueAt(value.getPath(), 0, 1);
                    table.setValueAt("5", 1, 1);
                } else if ("file".equals(table.getValueAt(0, 0))) {
                    table.setValueAt(log.getPath(), 0, 1);
                }
            }
            // NOK becomes the action's triggered state, which Ok requires for an action.
            comp(d, JList.class, null).setSelectedValue("NOK", false);
            comp(d, JButton.class, "Ok").doClick();
        });
        waitFor("plugins on node", () -> m_controller.getBayesianNetwork().hasTests("Node1")
                && m_controller.getBayesianNetwork().hasRepairActions("Node1"));
        // With 7 in the file and 5 set, the test expects NOK, and that result is then observed on
        // Node1.
        edt(() -> m_controller.testNode("Node1", m_panel));
        assertTrue(optionPane().getMessage().toString().contains("State: NOK"));
        assertTrue(m_controller.getBayesianNetwork().isNodeObserved("Node1"));
        edt(() -> m_controller.executeAction("Node1"));
        // The action may write after executeAction returns, so the log is polled.
        waitFor("action ran", () -> log.length() > 0);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Node1"));

        // A full frame for its menu bar, which the plain frame from openPanel does not have.
        EditorJFrame frame = startFrame();
        edt(menu(frame.getJMenuBar(), "Download plugins")::doClick);
        assertTrue(comp(frame, StatusPanel.class, null).getLastMessage().startsWith("Plugs loaded from"));
        edt(menu(frame.getJMenuBar(), "Tests")::doClick);
        assertEquals("ThresholdSensor", ((BNSensorPlugin) comp(window("Tests"), JList.class, null).getModel().getElementAt(0)).getName());
        edt(menu(frame.getJMenuBar(), "Actions")::doClick);
        assertEquals("FileLogAction", ((BNActionPlugin) comp(window("Actions"), JList.class, null).getModel().getElementAt(0)).getName());
    }

    /** 6b. Auto fill of a node's states from its sensor: a parent passes through no states and grows again. */
    @Test
    public void sensorAutoFillsTheStatesOfANodeWithChildren() throws Exception {
        openPanel();
        edt(() -> m_controller.open("bif", SPRINKLER));
        // Sprinkler is a parent of WetGrass here, so changing its states resizes that child's
        // table.
        SwingUtilities.invokeLater(() -> m_panel.editNode("Sprinkler"));
        Window d = window("Edit node Sprinkler");
        SwingUtilities.invokeLater(() -> {
            for (JComboBox combo : all(d, JComboBox.class)) {
                if ("ThresholdSensor".equals(combo.getItemAt(1))) {
                    combo.setSelectedItem("ThresholdSensor");
                }
            }
            comp(d, JButton.class, "Ok").doClick();
        });
        JOptionPane autoFill = optionPane();
        // Answers the option pane with its Auto fill option.
        edt(() -> autoFill.setValue("Auto fill"));
        waitFor("dialog closed", () -> !d.isShowing());
        assertEquals(Arrays.asList("OK", "NOK"), Arrays.asList(m_controller.getBayesianNetwork().getStates("Sprinkler")));
        // WetGrass has two states and two parents with two states each: 2 x 2 x 2 = 8 entries.
        assertEquals(8, contents("WetGrass").getProbability().getValues().length);
        assertEquals(0.5, m_controller.getBayesianNetwork().queryProbabilityValue("WetGrass", "true"), 1e-9);
    }

    /** 7. Start and stop a scenario, troubleshooting then diagnosis; no target keeps its message. */
    @Test
    public void startAndStopScenario() throws Exception {
        openPanel();
        // With 7 in the value file, each run below expects Link tested and P(Network = NOK) above
        // 0.99.
        edt(() -> m_controller.open("json", network(write(File.createTempFile("value", ".txt"), "7"))));
        // Started later because the missing-target message opens while the click is handled.
        SwingUtilities.invokeLater(comp(m_panel, JButton.class, "Start scenario")::doClick);
        assertEquals("target node not selected", optionPane().getMessage());
        edt(() -> m_controller.getTargetNode().setTarget("Network", new Condition(0.99, 0, "NOK")));
        for (boolean troubleshooting : new boolean[] { true, false }) {
            // The enhanced for loop gives a fresh, effectively final variable each pass, so the
            // lambda can capture it.
            edt(() -> m_controller.getTargetNode().setTroubleShooting(troubleshooting));
            // Run through edt because, with a target set, the test expects no dialog here.
            edt(comp(m_panel, JButton.class, "Start scenario")::doClick);
            waitFor("link tested", () -> m_controller.getBayesianNetwork().isNodeObserved("Link")
                    && m_controller.getBayesianNetwork().queryProbabilityValue("Network", "NOK") > 0.99);
            edt(comp(m_panel, JButton.class, "Stop scenario")::doClick);
            // Stopping removes the observation the scenario made, so the next pass starts
            // unobserved.
            assertFalse(m_controller.getBayesianNetwork().isNodeObserved("Link"));
        }
    }

    /** Stop scenario before any scenario was started on a local network. */
    @Test
    public void stopBeforeAnyScenario() throws Exception {
        openPanel();
        edt(() -> m_controller.open("bif", SPRINKLER));
        edt(m_controller::shutdown);
        // Shutdown with no scenario started still ends with this status message.
        assertEquals("Shutdown finished", comp(m_panel, StatusPanel.class, null).getLastMessage());
    }

    /** 8. Start and stop the local REST server; About opens. */
    @Test
    public void localRestServerAndAbout() throws Exception {
        int port;
        // Binds port 0 to get a port the system reports as free, then closes the socket so the
        // server can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        EditorJFrame frame = startFrame();
        SwingUtilities.invokeLater(menu(frame.getJMenuBar(), "Start Local REST server")::doClick);
        JOptionPane input = optionPane();
        edt(() -> {
            // Types the port into the input dialog and confirms it.
            input.setInputValue("" + port);
            input.setValue(JOptionPane.OK_OPTION);
        });
        // get returns null until the server answers, so this waits for the ping body alive.
        waitFor("server up", () -> "alive".equals(get("http://localhost:" + port + "/rest/bn/ping")));
        JMenuItem stop = menu(frame.getJMenuBar(), "Stop Local REST server");
        waitFor("stop enabled", stop::isEnabled);
        edt(stop::doClick);
        // get gives null again once the server no longer answers.
        waitFor("server down", () -> get("http://localhost:" + port + "/rest/bn/ping") == null);
        edt(menu(frame.getJMenuBar(), "About")::doClick);
        assertTrue(window("About") instanceof AboutDialog);
    }

    /** A local REST server that cannot start, its port being in use, is reported; Start stays enabled. */
    @Test
    public void localRestServerOnBusyPortIsReported() throws Exception {
        // The socket stays bound for the whole block, keeping the port busy while the server tries
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            EditorJFrame frame = startFrame();
            SwingUtilities.invokeLater(menu(frame.getJMenuBar(), "Start Local REST server")::doClick);
            JOptionPane input = optionPane();
            edt(() -> {
                input.setInputValue("" + socket.getLocalPort());
                input.setValue(JOptionPane.OK_OPTION);
            });
            assertTrue(optionPane().getMessage().toString().startsWith("local REST server not started"));
            assertTrue(menu(frame.getJMenuBar(), "Start Local REST server").isEnabled());
            assertFalse(menu(frame.getJMenuBar(), "Stop Local REST server").isEnabled());
        }
    }

    // helpers

    interface Job {
        /**
         * Like Runnable, but may throw checked exceptions, so jobs can call the editor's throwing
         * methods.
         */
        void run() throws Exception;
    }

    static void edt(Job job) throws Exception {
        List<Exception> failure = new ArrayList<Exception>();
        // invokeAndWait blocks until the job has run; it must not be called from the event
        // dispatch thread itself.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Checked and runtime exceptions are kept and rethrown on this thread; an Error
                // such as a failed assert comes back from invokeAndWait wrapped in
                // InvocationTargetException.
                job.run();
            } catch (Exception e) {
                failure.add(e);
            }
        });
        if (!failure.isEmpty()) {
            throw failure.get(0);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // At most 300 checks 50 ms apart, about 15 seconds in all, evaluated on this thread rather
        // than the event dispatch thread.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Flushes queued events once more so the final check, whose failure message is what, sees
        // their effect.
        edt(() -> { });
        assertTrue(what, condition.getAsBoolean());
    }

    private void openPanel() throws Exception {
        edt(() -> {
            m_panel = new EditorPanel();
            m_controller = m_panel.getController();
            // A plain 800 by 600 frame with no menu bar; tests that drive menus use startFrame
            // instead.
            JFrame frame = new JFrame("test");
            frame.setContentPane(m_panel);
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
    }

    /** Right clicks the row of the list and returns the popup shown. */
    private static MenuElement rightClick(JList list, int row) throws Exception {
        edt(() -> {
            Rectangle r = list.getCellBounds(row, row);
            // A synthetic right-button release marked as a popup trigger, 5 pixels inside the
            // row's bounds.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
        });
        // When a popup shows, the menu selection path starts with it.
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        assertTrue("popup", path.length > 0 && path[0] instanceof JPopupMenu);
        return path[0];
    }

    private static EditorJFrame startFrame(String... args) throws Exception {
        // main may return before the frame shows, so the frame is found by polling for a showing
        // EditorJFrame.
        EditorJFrame.main(args);
        List<Window> frames = new ArrayList<Window>();
        waitFor("frame", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof EditorJFrame && w.isShowing()) {
                    // Matches are added only until the first poll that finds one, so get(0) is the
                    // first showing frame found.
                    frames.add(w);
                }
            }
            return !frames.isEmpty();
        });
        return (EditorJFrame) frames.get(0);
    }

    private static JDialog dialog(String title, Class<? extends Component> holding) throws Exception {
        List<JDialog> found = new ArrayList<JDialog>();
        waitFor(title + " " + holding, () -> {
            for (Window w : Window.getWindows()) {
                // A null title or holding type matches any; comp searches the dialog's whole
                // component tree for the type.
                if (w.isShowing() && w instanceof JDialog && (title == null || title.equals(((JDialog) w).getTitle()))
                        && (holding == null || comp(w, holding, null) != null)) {
                    found.add((JDialog) w);
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static JDialog window(String title) throws Exception {
        return dialog(title, null);
    }

    private static JOptionPane optionPane() throws Exception {
        // Any showing dialog holding an option pane, whatever its title.
        return comp(dialog(null, JOptionPane.class), JOptionPane.class, null);
    }

    private static void choose(File file) throws Exception {
        JFileChooser chooser = comp(dialog(null, JFileChooser.class), JFileChooser.class, null);
        edt(() -> {
            chooser.setSelectedFile(file);
            // Same as picking the file and pressing the chooser's approve button, which closes its
            // dialog.
            chooser.approveSelection();
        });
    }

    static <T extends Component> T comp(Container c, Class<T> type, String text) {
        for (T t : all(c, type)) {
            // Only buttons and text components have text to match; for other types, only a null
            // text matches.
            Object s = t instanceof AbstractButton ? ((AbstractButton) t).getText()
                    : t instanceof JTextComponent ? ((JTextComponent) t).getText() : null;
            if (text == null || text.equals(s)) {
                // The first match in the depth-first order produced by all.
                return t;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            // A parent is listed before its children, in getComponents order, searched depth
            // first.
            if (type.isInstance(child)) {
                found.add((T) child);
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    static JMenuItem menu(MenuElement e, String text) {
        for (MenuElement s : e.getSubElements()) {
            // Menus are menu items too, so a menu matches by its own text; the recursion goes on
            // through each submenu's popup.
            if (s instanceof JMenuItem && text.equals(((JMenuItem) s).getText())) {
                return (JMenuItem) s;
            }
            JMenuItem item = menu(s, text);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private DefaultGraphCell cell(String name) {
        BayesianNetworkGraphModel gm = m_panel.getGraphModel();
        // A node's graph cell is the parent of its port; the result is null when no port has that
        // name.
        return gm.getPort(name) == null ? null : (DefaultGraphCell) gm.getParent(gm.getPort(name));
    }

    private Object background(String name) {
        // The cell's background colour attribute, compared with the model's colours.
        return GraphConstants.getBackground(cell(name).getAttributes());
    }

    private ContentsChanceNode contents(String name) {
        return (ContentsChanceNode) m_controller.getGraph().getNode(name).getContents();
    }

    /** plugs.json: Link with a ThresholdSensor reading the given file, Network its child. */
    private static File network(File value) throws Exception {
        // plugs.json is read from beside this class on the class path.
        try (InputStream in = EditorTest.class.getResourceAsStream("plugs.json")) {
            // The \A delimiter makes next return the whole stream as one token; every SOURCE is
            // then replaced by the value file's path.
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("SOURCE", value.getPath());
            return write(File.createTempFile("plugs", ".json"), text);
        }
    }

    private static File write(File file, String text) throws Exception {
        // Replaces any earlier contents with the UTF-8 bytes.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Short timeouts keep each poll of a stopped server brief.
            c.setConnectTimeout(500);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
            }
        } catch (Exception e) {
            // Any failure, such as a refused connection or an HTTP error status, gives null, which
            // the tests read as the server being down.
            return null;
        }
    }
}
