/*
 * Keeps an editable Bayesian network graph, its JGraph view and several list models in step, and
 * loads, saves and runs test scenarios on that network. Loading from a file, URL, reader or remote
 * server replaces the Graph, rebuilds every view cell and edge from it, then wraps it in a fresh
 * BayesianNetwork. Edits made in the view flow the other way, through a graph model listener that
 * copies inserts, moves and removals into the Graph. That listener and the target-node observer
 * are switched off while the controller rebuilds the view itself, so its own inserts are not
 * written back. Observations, test results and repair actions lead to a rebuilt network, refreshed
 * list models, recoloured cells and a new point on a time-based plot, while remote scenarios are
 * re-fetched on a single background thread.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.model.Pair;
import com.ai.bayes.parser.WriteJSON;
import com.ai.bayes.plugins.BNSensorPluginFactory;
import com.ai.bayes.plugins.BNSensorPluginManager;
import com.ai.bayes.scenario.ActionRegistry;
import com.ai.bayes.scenario.ActionResult;
import com.ai.bayes.scenario.RepairAction;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestResult;
import com.ai.bayes.scenario.TestScenarioGoal;
import com.ai.bayes.scenario.TestScenarioListener;
import com.ai.util.plot.BNPlotFrame;
import com.ai.util.remote.BNHttpClient;
import com.ai.util.remote.RemoteScenarioStatus;
import com.ai.util.resource.Config;
import com.ai.util.resource.TestSessionContext;

import java.awt.Color;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;
import javabayes.jb.io.in.ParseException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgraph.event.GraphModelEvent;
import org.jgraph.event.GraphModelListener;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;

/**
 * Controls the application model layer, including load and save operations and
 * access to the model elements.
 * 
 */
public class ModelController {

    /**
     * Static so that the static dumpNode can log through it as well.
     */
    private static final Log m_log = LogFactory.getLog(ModelController.class);
    /**
     * The constructor replaces this default instance with the model passed in, so the one created
     * here is only used until construction finishes.
     */
    private BayesianNetworkGraphModel m_uiGraphModel = new BayesianNetworkGraphModel();
    /**
     * Replaced by every open and by setBayesianNetwork. The listener handlers and updateNodeUi
     * always read the current value, so it must be the same Graph the view was last built from.
     */
    private Graph m_graph;
    private TargetNode m_targetNode;
    private SortedNodesListModel m_nextActionsListModel;
    private NodesWithTestListModel m_nodesWithTestListModel;
    private ExplanatoryListModel m_explanatoryListModel;
    /**
     * Holds the current network, which is swapped for a new BayesianNetwork built from m_graph
     * after each load, structural edit and observation change.
     */
    private ObservableBayesianNetwork m_bayesianNetwork;
    private MyGraphModelListener m_graphModelListener;
    private MyTargetNodeObserver m_targetNodeObserver;
    /**
     * Null until a file is opened or saved, and reset to null by clear.
     */
    private File m_selectedFile = null;
    private ScenarioConfig scenarioConfig;
    /**
     * Created lazily by getXYPlot, and disposed and nulled whenever the network is replaced, so
     * the next getXYPlot builds a frame that matches the new node and state lists.
     */
    BNPlotFrame xyPlotFrame;
    /**
     * Passed to BNPlotFrame as its data point count when the frame is built.
     */
    private int dataPoints = 100;
    /**
     * Plot time origin in whole seconds since the epoch. computeDelta subtracts it from the
     * current second, so a point added 7 seconds after resetBNPlot lands at x = 7.
     */
    private Long point = (System.currentTimeMillis() / 1000);
    /**
     * True only after open(RemoteScenarioStatus). Every local open and clear sets it false, and
     * shutdown uses it to choose between the local scenario and the polling thread.
     */
    boolean remoteNetwork = false;
    /**
     * Seconds between polls. Volatile because the polling thread and shutdown read it, while it is
     * written from whichever thread calls open(RemoteScenarioStatus).
     */
    volatile int remoteRefreshRate = 10;
    /**
     * Single-thread executor created by startPollingRemoteServer; shutdown interrupts it when a
     * remote scenario is active.
     */
    private ExecutorService remoteService;

    Config config = Config.getInstance();

    /**
     * Built with the address Config holds at construction time; setHTTPAddress updates both so
     * that they keep the same address.
     */
    private BNHttpClient bnHttpClient = new BNHttpClient(config.getHttpServerAddress());
    /**
     * Last remote scenario opened. The polling loop re-opens it on each cycle, so
     * open(RemoteScenarioStatus) must set it before startPollingRemoteServer is called.
     */
    private RemoteScenarioStatus selectedRemoteScenarioStatus = null;

    private StatusPanel statusPanel;

    /**
     * Creates a new model controller.
     * 
     * @param m_uiGraphModel
     *            the ui graph model
     * @param m_graph
     *            the graph model
     * @param m_targetNode
     *            the target node model
     * @param m_nextActionsListModel
     *            the next actions list model
     * @param m_nodesWithTestListModel
     *            the nodes with test list model
     * @param m_explanatoryListModel
     *            the explanatory list model
     * @param statusPanel
     *            the status panel
     */
    public ModelController(BayesianNetworkGraphModel m_uiGraphModel, Graph m_graph, TargetNode m_targetNode,
            SortedNodesListModel m_nextActionsListModel, NodesWithTestListModel m_nodesWithTestListModel,
            ExplanatoryListModel m_explanatoryListModel, StatusPanel statusPanel) {
        super();
        this.m_uiGraphModel = m_uiGraphModel;
        this.m_graph = m_graph;
        this.m_targetNode = m_targetNode;
        this.m_nextActionsListModel = m_nextActionsListModel;
        this.m_nodesWithTestListModel = m_nodesWithTestListModel;
        this.m_explanatoryListModel = m_explanatoryListModel;

        // The initial network wraps the graph passed in, so getBayesianNetwork is usable before
        // any file is opened.
        m_bayesianNetwork = new ObservableBayesianNetwork();
        m_bayesianNetwork.setNetwork(new BayesianNetwork(m_graph));
        m_graphModelListener = new MyGraphModelListener();
        // From here on, every view change is copied into m_graph by handleInserts, handleChanged
        // and handleRemoved until the listener is disabled.
        m_uiGraphModel.addGraphModelListener(m_graphModelListener);
        m_targetNodeObserver = new MyTargetNodeObserver();
        m_targetNode.addObserver(m_targetNodeObserver);
        this.statusPanel = statusPanel;
    }

    /**
     * Returns the graph model.
     * 
     * @return the graph model
     */
    public Graph getGraph() {
        return m_graph;
    }

    /**
     * Null until startScenario or an outside caller sets it. updateNodeListModels and shutdown
     * treat null as meaning no scenario is running.
     */
    public ScenarioConfig getScenarioConfig() {
        return scenarioConfig;
    }

    public void setScenarioConfig(ScenarioConfig scenarioConfig) {
        this.scenarioConfig = scenarioConfig;
    }

    /**
     * Writes the address to the shared Config and to this client, so later readers of either see
     * the same server.
     */
    public void setHTTPAddress(String httpAddress) {
        config.setHttpServerAddress(httpAddress);
        bnHttpClient.setHttpServerAddress(httpAddress);
    }

    public BNHttpClient getBnHttpClient() {
        return bnHttpClient;
    }

    /**
     * Sets the given Bayes network and target node.
     * 
     * @param bayesianNetwork
     *            the Bayes network
     * @param condition
     *            the condition of the target node
     * @param targetNode
     *            the name of the target node
     */
    public void setBayesianNetwork(BayesianNetwork bayesianNetwork, Condition condition, String targetNode) {
        // Both listeners are muted before anything changes. The view rebuild below fires insert
        // and remove events, and with the listener on, handleInserts and handleRemoved would write
        // those back into m_graph. The muted observer keeps the target change from refreshing
        // lists and cells before the new network and view exist.
        m_targetNodeObserver.setEnabled(false);
        m_graphModelListener.setEnabled(false);

        // Set target node model
        m_targetNode.setTarget(targetNode, condition);

        // Set Bayesian Network model
        m_bayesianNetwork.setNetwork(bayesianNetwork);

        // Set graph model
        m_graph = bayesianNetwork.getGraph();

        // Clear graph UI
        while (m_uiGraphModel.getRootCount() > 0) {
            // Always removes the first root, so the root count shrinks on each pass until the view
            // is empty.
            m_uiGraphModel.remove(new Object[] { m_uiGraphModel.getRootAt(0) });
        }

        // Set nodes in graph UI
        Iterator it = m_graph.getNodes().iterator();
        // All vertices are inserted before any edge, because connect looks up both endpoint ports
        // by node name, and the child's cell must already exist for that lookup.
        while (it.hasNext()) {
            Node node = ((Node) it.next());
            m_uiGraphModel.insert(node.getPosition(), node.getName());
        }

        // Set edges in graph UI
        it = m_graph.getNodes().iterator();
        while (it.hasNext()) {
            Node node = ((Node) it.next());
             // Only child edges are walked. Each edge is the child of its source node, so every
             // edge is drawn exactly once.
             Enumeration edgeEnumeration = node.getChildren();
            while (edgeEnumeration != null && edgeEnumeration.hasMoreElements()) {
                Edge edge = (Edge) edgeEnumeration.nextElement();

                Node m_nodeIn = edge.getNodeIn();

                // Connects this node's port to the child's port, which keeps the parent-to-child
                // direction of the graph.
                m_uiGraphModel.connect(m_uiGraphModel.getPort(node.getName()), m_uiGraphModel.getPort(m_nodeIn.getName()));

                // A markov link is added only when the network lists the node and getMarkovNode
                // names a partner for it.
                if (bayesianNetwork.getAllNodes().contains(node.getName())
                        && bayesianNetwork.getMarkovNode(node.getName()) != null) {
                    this.m_uiGraphModel.connectMarkovPorts(m_uiGraphModel.getPort(node.getName()),
                            m_uiGraphModel.getPort(bayesianNetwork.getMarkovNode(node.getName())));
                }
            }
        }

        // Computes cell colours and markers from the new network; the attribute edit itself is
        // queued on the Swing thread.
        updateNodeUi();
        m_graphModelListener.setEnabled(true);
        m_targetNodeObserver.setEnabled(true);
        // The list models refresh after the observer is back on, so they are built against the new
        // network and target.
        updateNodeListModels();
        // The old plot holds the previous network's nodes and states. Dropping it lets getXYPlot
        // build a matching frame the next time it is used.
        if (xyPlotFrame != null) {
            xyPlotFrame.dispose();
            xyPlotFrame = null;
        }
    }

    public BNSensorPluginManager getPluginManager() {
        return BNSensorPluginFactory.getPluginManager(null);
    }

    /**
     * Changes the name of the given node.
     * 
     * @param oldNodeName
     *            the old name of the node
     * @param newName
     *            the new name of the node
     */
    public synchronized void nodeEdited(String oldNodeName, String newName) {
        // Update node name
        DefaultGraphCell cell = getCell(oldNodeName);
        // Precondition: a cell named oldNodeName must be in the view, because getCell returns null
        // when none matches.
        cell.setUserObject(newName);

        // Update rest of node UI
        Map m = new HashMap();
        // m_graph must already hold a node under newName, because updateVertexAttributes looks the
        // node up by that name.
        updateVertexAttributes(cell.getAttributes(), newName);
        m.put(cell, cell.getAttributes());

        // Apply UI changes
        m_uiGraphModel.edit(m, null, null, null);

        // Update target node if selected
        if (!oldNodeName.equals(newName) && oldNodeName.equals(m_targetNode.getName())) {
            // TargetNode tracks its node by name only. Without this step, the target would keep a
            // name that no longer exists after the rename.
            m_targetNode.setName(newName);
        }
    }

    /**
     * Updates the vertex UI
     * 
     * @param attributes
     *            the vertex attributes
     * @param nodeName
     *            the node name
     */
    private void updateVertexAttributes(Map attributes, String nodeName) {

        // The background colour is chosen in this order: a BN node colour wins, then observed,
        // then explanatory, then membership of the next-actions list. For example, an unobserved,
        // non-explanatory node at index 2 of that list gets OBSERVATION_NEEDED here, and the
        // marker "2" below.
        Node m_node = m_graph.getNode(nodeName);
        // Every graph node must hold ContentsChanceNode contents, or this cast fails;
        // handleInserts creates nodes that way.
        ContentsChanceNode m_contentsChanceNode = (ContentsChanceNode) m_node.getContents();
        GraphConstants.setAutoSize(attributes, true);
        if (getBayesianNetwork().isBNNode(nodeName)) {
            GraphConstants.setBackground(attributes, BayesianNetworkGraphModel.BIF_NODE);
        } else {

            if (getBayesianNetwork().isNodeObserved(nodeName)) {
                GraphConstants.setBackground(attributes, BayesianNetworkGraphModel.OBSERVED_COLOR);
            } else { // not observed
                // The index is negative when the node is not a suggested next action, and that
                // falls through to OBSERVATION_NOTNEEDED.
                int index = m_nextActionsListModel.index(m_node);
                if (m_contentsChanceNode.isExplanatory()) {
                    GraphConstants.setBackground(attributes, BayesianNetworkGraphModel.EXPLANATORY_COLOR);
                } else if (index >= 0) {
                    GraphConstants.setBackground(attributes, BayesianNetworkGraphModel.OBSERVATION_NEEDED);
                } else {
                    GraphConstants.setBackground(attributes, BayesianNetworkGraphModel.OBSERVATION_NOTNEEDED);
                }
            }
        }

        // check if node has a test plugin attached
        // in which case draw the border
        if (getBayesianNetwork().hasTests(nodeName)) {
            // The border colour is set only for tested nodes with exactly two states. A tested
            // node with any other number of states keeps whatever border attributes it already
            // had.
            if (getBayesianNetwork().getStates(nodeName).length == 2) {

                GraphConstants.setLineWidth(attributes, 2f);
                // figure out the colour,
                // if cumulative value of OK >= 0.5 green:#008200
                // else red
                double res = getBayesianNetwork().getCumulativeOKValue(nodeName);

                GraphConstants.setLineWidth(attributes, 2f);
                // The threshold is inclusive: a cumulative OK value of exactly 0.5 draws a green
                // border of (0, 130, 0), while 0.49 draws red.
                if (res >= 0.5) {
                    GraphConstants.setLineColor(attributes, new Color(0, 130, 0));
                } else {
                    GraphConstants.setLineColor(attributes, Color.RED);
                }
            }
        } else {
            // Untested nodes get a thin black border, which also clears a coloured border set
            // while the node still had tests.
            GraphConstants.setLineWidth(attributes, 1f);
            GraphConstants.setLineColor(attributes, Color.BLACK);
        }

        // Set target node marker
        if (m_node.getName().equals(m_targetNode.getName())) {
            // The "T" attribute carries the marker text: "T" for the target, the list index for a
            // suggested observation, and no entry otherwise, so old numbers vanish when a node
            // drops off the list. Observation is read from the graph node here, while the
            // background above asks the network.
            attributes.put("T", "T");
        } else if (m_node.isObserved() == false) { // Suggested action to observe
            // variable
            int index = m_nextActionsListModel.index(m_node);
            if (index >= 0) {
                attributes.put("T", "" + index);
            } else {
                attributes.remove("T");
            }
        } else { // Observed variable
            attributes.remove("T");
        }

        // Set test marker
        if (getBayesianNetwork().hasTests(m_node.getName())) {
            // TEST_TAG and ACTION_TAG hold the names BayesPropertiesUtil finds under the "sensor"
            // and "action" kinds. Removing them when absent keeps the labels in step after the
            // network's tests or actions change.
            attributes.put("TEST_TAG", BayesPropertiesUtil.getSensorName(getBayesianNetwork(), m_node.getName(), "sensor"));
        } else {
            attributes.remove("TEST_TAG");
        }

        // action marker
        if (getBayesianNetwork().hasRepairActions(m_node.getName())) {
            attributes.put("ACTION_TAG",
                    BayesPropertiesUtil.getSensorName(getBayesianNetwork(), m_node.getName(), "action"));
        } else {
            attributes.remove("ACTION_TAG");
        }
    }

    /**
     * Returns the node cell with the given name.
     * 
     * @param userObject
     *            the name of the node
     * @return the node cell with the given name
     */
    private DefaultGraphCell getCell(String userObject) {
        // Linear scan over the view's roots, comparing user objects with equals. The first match
        // wins if names repeat, and null means there is no cell. updateNodeUi calls this once per
        // node, so its cost grows with the square of the cell count.
        for (int i = 0; i < m_uiGraphModel.getRootCount(); i++) {
            DefaultGraphCell cell = (DefaultGraphCell) m_uiGraphModel.getRootAt(i);
            if (cell.getUserObject() != null && cell.getUserObject().equals(userObject)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Handles addition of nodes and edges by updating the model controller.
     * 
     * @param inserts
     *            the inserted nodes and edges
     */
    private synchronized void handleInserts(Object[] inserts) {
        // Ports are skipped. Edges become Node.connectDirected between the vertices behind their
        // source and target ports, and any other cell becomes a new graph node named after its
        // user object, placed at the cell's top-left bounds.
        if (inserts != null) {
            for (int i = 0; i < inserts.length; i++) {
                DefaultGraphCell cell = (DefaultGraphCell) inserts[i];
                if (cell instanceof Port == false) {
                    if (cell instanceof org.jgraph.graph.Edge) {
                        org.jgraph.graph.Edge edge = (org.jgraph.graph.Edge) cell;
                        // Edge ends are ports, so getParent climbs to the vertex whose user object
                        // is the node name.
                        DefaultGraphCell sourceVertex = (DefaultGraphCell) ((DefaultGraphCell) edge.getSource()).getParent();
                        DefaultGraphCell targetVertex = (DefaultGraphCell) ((DefaultGraphCell) edge.getTarget()).getParent();
                        // Both nodes must already be in m_graph when the edge is reached;
                        // otherwise getNode has nothing to return for the connect.
                        Node sourceNode = m_graph.getNode(sourceVertex.getUserObject().toString());
                        Node targetNode = m_graph.getNode(targetVertex.getUserObject().toString());
                        m_log.debug("handleInserts(): adding edge between " + sourceNode.getName() + " and "
                                + targetNode.getName());
                        Node.connectDirected(sourceNode, targetNode);
                    } else {
                        String nodeName = cell.getUserObject().toString();
                        // Bounds are cast to int, which drops fractions: a vertex at x = 120.7 is
                        // stored at 120.
                        int x = (int) GraphConstants.getBounds(cell.getAttributes()).getX();
                        int y = (int) GraphConstants.getBounds(cell.getAttributes()).getY();
                        Node node = new Node();
                        ContentsChanceNode contents = ContentsChanceNode.newDefaultContents(nodeName);
                        // New nodes always start with the two categories OK and NOK, whatever the
                        // view cell holds.
                        contents.setCategories(new String[] { "OK", "NOK" });
                        node.setContents(contents);
                        node.setPosition(new Point(x, y));
                        m_log.debug("handleInserts(): adding node " + nodeName);
                        m_graph.add(node);
                    }
                }
            }
        }
    }

    /**
     * Handles removal of nodes and edges by updating the model controller.
     * 
     * @param removed
     *            the removed nodes and edges
     * @param previousConnectionSet
     *            the connections before the removal
     */
    private synchronized void handleRemoved(Object[] removed, ConnectionSet previousConnectionSet) {
        // A removed port queues the edges that the previous connection set lists with a null port.
        // A removed edge deletes its graph edge under both the plain and the markov key pairs. A
        // removed vertex deletes all its child and parent edges, then the node, and clears the
        // target if it was that node.
        if (removed != null) {
            m_log.debug("handleRemoved()");
            Set edgesToRemove = new HashSet();
            for (int i = 0; i < removed.length; i++) {
                DefaultGraphCell cell = (DefaultGraphCell) removed[i];
                if (cell instanceof Port) {
                    // Remove connected edges later
                    m_log.debug("handleRemoved(): removing port");
                    // Edges are collected into a set, so an edge listed under several ports is
                    // removed from the view once, after the loop.
                    Iterator it = previousConnectionSet.getConnections().iterator();
                    while (it.hasNext()) {
                        ConnectionSet.Connection connection = (ConnectionSet.Connection) it.next();
                        if (connection.getPort() == null) {
                            edgesToRemove.add(connection.getEdge());
                        }
                    }
                } else if (cell instanceof org.jgraph.graph.Edge) {
                    org.jgraph.graph.Edge edge = (org.jgraph.graph.Edge) cell;

                    // Both key pairs are tried, because removeEdge returns at once when an edge
                    // lacks the pair it is given.
                    removeEdge(edge, "SOURCE", "TARGET");
                    removeEdge(edge, "SOURCE_MARKOV", "TARGET_MARKOV");
                } else {
                    String nodeName = cell.getUserObject().toString();
                    m_log.debug("handleRemoved(): removing node " + nodeName);
                    Node node = m_graph.getNode(nodeName);

                    // Dependent edges are deleted before the node itself, so no edge in m_graph is
                    // left referring to the deleted node.
                    Enumeration enumer = node.getChildren();
                    while (enumer != null && enumer.hasMoreElements()) {
                        Edge edge = (Edge) enumer.nextElement();
                        m_log.debug("handleRemoved(): removing dependent edge to " + edge.getNodeIn().getName());
                        m_graph.delete(edge);
                    }

                    enumer = node.getParents();
                    while (enumer != null && enumer.hasMoreElements()) {
                        Edge edge = (Edge) enumer.nextElement();
                        m_log.debug("handleRemoved(): removing dependent edge from " + edge.getNodeOut().getName());
                        m_graph.delete(edge);

                    }

                    m_graph.delete(node);

                    // Check if removed node is target node
                    if (nodeName.equals(m_targetNode.getName())) {
                        // Clearing the name makes TargetNode report no target instead of one that
                        // no longer exists.
                        m_targetNode.setName(null);
                    }
                }

            }

            if (edgesToRemove.size() > 0) {
                m_log.debug("handleRemoved(): removing dependent edges");
                m_uiGraphModel.remove(edgesToRemove.toArray());
            }
        }

    }

    private void removeEdge(org.jgraph.graph.Edge edge, String sourceKey, String targetKey) {

        // Reads the two end cells stored in the edge's attributes under the given keys. It then
        // scans the source node's children for an edge whose in-node has the target's name, and
        // the target node's parents for one whose out-node has the source's name. Each scan
        // deletes only its first match.
        DefaultGraphCell sourceCell = (DefaultGraphCell) edge.getAttributes().get(sourceKey);
        DefaultGraphCell targetCell = (DefaultGraphCell) edge.getAttributes().get(targetKey);

        // Returns quietly for edges without this key pair, which lets handleRemoved try both the
        // plain and markov keys on every removed edge.
        if (sourceCell == null || targetCell == null)
            return;

        m_log.debug("handleRemoved(): edge removed between " + sourceCell.getUserObject() + " and "
                + targetCell.getUserObject());

        // getNode gives null when no node of that name is left in m_graph, and the scan is then
        // skipped.
        Node n = m_graph.getNode(sourceCell.getUserObject().toString());
        if (n != null) {
            Edge e = null;
            Enumeration enumer = n.getChildren();

            while (enumer != null && enumer.hasMoreElements()) {
                e = (Edge) enumer.nextElement();
                if (e.getNodeIn().getName().equals(targetCell.getUserObject().toString())) {
                    m_graph.delete(e);
                    m_log.debug("handleRemoved(): removing edge from graph (child)");
                    break;
                }
            }
        }

        n = m_graph.getNode(targetCell.getUserObject().toString());
        if (n != null) {
            Edge e = null;
            Enumeration enumer = n.getParents();
            while (enumer != null && enumer.hasMoreElements()) {
                e = (Edge) enumer.nextElement();
                if (e.getNodeOut().getName().equals(sourceCell.getUserObject().toString())) {
                    m_graph.delete(e);
                    m_log.debug("handleRemoved(): removing edge from graph (parent)");
                    break;
                }
            }
        }
    }

    /**
     * Handles changes to the graph model.
     * 
     * @param changed
     *            the changed nodes and edges
     */
    private synchronized void handleChanged(Object[] changed) {
        // Only vertices are handled. Each changed vertex copies its integer top-left bounds into
        // the graph node found under its user object. Because the lookup uses that same name,
        // setName writes back the name the node already has. Cells with no matching graph node are
        // ignored.
        if (changed != null) {
            for (int i = 0; i < changed.length; i++) {
                DefaultGraphCell cell = (DefaultGraphCell) changed[i];
                if (cell instanceof Port == false && !(cell instanceof org.jgraph.graph.Edge)) {
                    String nodeName = cell.getUserObject().toString();
                    int x = (int) GraphConstants.getBounds(cell.getAttributes()).getX();
                    int y = (int) GraphConstants.getBounds(cell.getAttributes()).getY();
                    Node node = m_graph.getNode(nodeName);
                    if (node != null) {
                        node.setPosition(new Point(x, y));
                        node.setName(nodeName);
                    }
                }
            }
        }
    }

    /**
     * Returns the current file.
     * 
     * @return the current file (or null if there is no current file)
     */
    public File getCurrentFile() {
        return m_selectedFile;
    }

    /**
     * Saves as the graph in the specified file.
     * 
     * @param selectedFile
     *            the file to be saved to
     */
    public synchronized void saveAs(File selectedFile) {
        // The file is recorded as current only after write returns, so a failed write keeps the
        // previous current file. I/O failures, including one on close, are rethrown as an
        // unchecked RuntimeException that wraps the IOException.
        WriteJSON writeJSON = new WriteJSON();
        FileWriter out = null;
        try {
            out = new FileWriter(selectedFile);
            writeJSON.write(out, m_graph);
            m_selectedFile = selectedFile;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Saves the current file.
     */
    public synchronized void save() {
        // Writes to the current file. A file must have been opened or saved first, since
        // m_selectedFile is null otherwise.
        saveAs(m_selectedFile);
    }

    /**
     * Opens the graph in the specified file with the given extension.
     * 
     * @param extension
     *            the extension of the file
     * @param selectedFile
     *            the file to be opened
     */
    public synchronized void open(String extension, File selectedFile) throws FileNotFoundException, ParseException {
        // A null or missing file gives IllegalArgumentException. m_selectedFile and the status
        // label are updated before parsing starts, and a failure to close the reader is only
        // logged.
        if (selectedFile != null && selectedFile.exists()) {
            Reader fileReader = new FileReader(selectedFile);
            m_selectedFile = selectedFile;
            statusPanel.setStatusLabel("Open file " + selectedFile.getName());
            try {
                // Both branches end in open(String, Reader); the null case loads through
                // Graph.load(reader) without an extension.
                if (extension == null) {
                    open(fileReader);
                } else {
                    open(extension, fileReader);
                }
            } finally {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    m_log.error("open(" + selectedFile + ")" + e.getLocalizedMessage());
                }
            }
        } else {
            throw new IllegalArgumentException("invalid file argument");
        }
    }

    /**
     * Opens the graph in the specified file.
     * 
     * @param selectedFile
     *            the file to be opened
     */
    public synchronized void open(File selectedFile) throws FileNotFoundException, ParseException {
        open(null /* extension */, selectedFile);
    }

    /**
     * Opens the graph referred to by the given url.
     * 
     * @param url
     *            the url to be opened
     */
    public synchronized void open(URL url) throws ParseException {
        // Opens a stream from the URL and loads it through open(Reader). An IOException becomes an
        // IllegalArgumentException that keeps the cause, while ParseException passes through
        // unchanged; close failures are only logged.
        String methodWithParams = "open(" + url + ")";
        m_log.debug(methodWithParams);
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
            open(bufferedReader);
        } catch (IOException e1) {
            m_log.error(methodWithParams + e1.getLocalizedMessage());
            throw new IllegalArgumentException("invalid url argument", e1);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception e2) {
                // log failure
                m_log.error(methodWithParams + e2.getLocalizedMessage());
            }
        }
    }

    /**
     * Opens the graph in the given reader.
     * 
     * @param reader
     *            the reader to read the file from
     */
    public synchronized void open(Reader reader) throws ParseException {
        // Takes the same path as open(String, Reader) with a null extension.
        remoteNetwork = false;
        open(null /* extension */, reader);
    }

    /**
     * Opens the graph in the given reader with the given extension.
     * 
     * @param extension
     *            the extension of the file to be read
     * @param reader
     *            the reader to read the file from
     */
    public synchronized void open(String extension, Reader reader) throws ParseException {
        // The target is cleared before the listeners are muted, so the observer still hears that
        // there is no target. Because muting happens before Graph.load, a ParseException thrown
        // there leaves both listeners off and the old view in place.
        remoteNetwork = false;
        // Clean up old model
        m_targetNode.setName(null);
        m_graphModelListener.setEnabled(false);
        m_targetNodeObserver.setEnabled(false);

        // Load graph model
        if (extension == null) {
            // m_graph is replaced only once loading succeeds.
            m_graph = Graph.load(reader);
        } else {
            m_graph = Graph.load(extension, reader);
        }

        // Clear graph UI
        while (m_uiGraphModel.getRootCount() > 0) {
            // Clears the view one root at a time, the same way setBayesianNetwork does.
            m_uiGraphModel.remove(new Object[] { m_uiGraphModel.getRootAt(0) });
        }

        // Set nodes in graph UI
        Iterator it = m_graph.getNodes().iterator();
        while (it.hasNext()) {
            Node node = ((Node) it.next());
            m_uiGraphModel.insert(node.getPosition(), node.getName());
        }

        // Set edges in graph UI
        it = m_graph.getNodes().iterator();
        while (it.hasNext()) {
            Node node = ((Node) it.next());
             Enumeration edgeEnumeration = node.getChildren();
            while (edgeEnumeration != null && edgeEnumeration.hasMoreElements()) {
                Edge edge = (Edge) edgeEnumeration.nextElement();
                Node m_nodeIn = edge.getNodeIn();
                m_uiGraphModel.connect(m_uiGraphModel.getPort(node.getName()), m_uiGraphModel.getPort(m_nodeIn.getName()));
            }
            // The markov partner is read from the node's own "markov_node" variable property, and
            // the link is drawn once per node, outside the child-edge loop.
            ContentsChanceNode m_contentsChanceNode = (ContentsChanceNode) node.getContents();
            String markovNode = BayesPropertiesUtil.getStringValue(m_contentsChanceNode.getVariableProperties(),
                    "markov_node");
            if (markovNode != null) {
                m_uiGraphModel.connectMarkovPorts(m_uiGraphModel.getPort(node.getName()),
                        m_uiGraphModel.getPort(markovNode));
            }
        }

        // Create Bayesian network
        m_bayesianNetwork.setNetwork(new BayesianNetwork(m_graph));
        // The network is built before updateNodeUi, which reads colours and tags from it.
        updateNodeUi();

        // Reset graph model listener
        m_graphModelListener.setEnabled(true);
        m_targetNodeObserver.setEnabled(true);
        // Cleared again with the observer re-enabled, so any notification it sends now reaches the
        // list and cell refresh.
        m_targetNode.setName(null);

        resetPlot();
    }

    /**
     * Disposes the old frame and builds a new one at once through getXYPlot. For a network with no
     * nodes, getXYPlot builds nothing and the field stays null.
     */
    private void resetPlot() {
        if (xyPlotFrame != null) {
            xyPlotFrame.dispose();
            xyPlotFrame = null;
        }

        getXYPlot();
    }

    /**
     * Clears the model.
     */
    public synchronized void clear() {
        // The graph listener stays enabled here, so each view cell removed below also reaches
        // handleRemoved, which deletes the matching nodes and edges from m_graph and rebuilds the
        // network.
        m_selectedFile = null;
        remoteNetwork = false;
        while (m_uiGraphModel.getRootCount() > 0) {
            m_uiGraphModel.remove(new Object[] { m_uiGraphModel.getRootAt(0) });
        }

        resetPlot();
    }

    /**
     * Returns the associated target node.
     * 
     * @return the target node
     */
    public TargetNode getTargetNode() {
        return m_targetNode;
    }

    /**
     * Returns a bayesian network which is auto-associated with the graph.
     * 
     * @return the Bayesian network
     */
    public BayesianNetwork getBayesianNetwork() {
        // Returns the network that is current when called. It is replaced on every load,
        // structural edit and observation change, so callers should not keep it across those.
        return m_bayesianNetwork.getNetwork();
    }

    /**
     * Notifies the controller that one of the bayesian network's observable nodes
     * has changed.
     */
    public synchronized void observationChanged(String nodeName) {
        observationChanged(nodeName, null);
    }

    /**
     * Builds a new network from m_graph, plots the state if one is given, refreshes the list
     * models and cells, and schedules a plot redraw. Callers such as testNode and
     * open(RemoteScenarioStatus) set the observation on the current network just before calling
     * this.
     */
    public synchronized void observationChanged(String nodeName, String nodeState) {

        // Notify bayesian network of update and recalculate beliefs
        m_bayesianNetwork.setNetwork(new BayesianNetwork(m_graph));

        // update result
        if (nodeState != null) {
            addPoint(nodeName, nodeState);
        }

        // Update node list models
        updateNodeListModels();

        updateNodeUi();

        updateXYBox();
    }

    /**
     * Whole seconds since the origin held in point, truncated by the division. With an origin of
     * 1000 s and a clock of 1062900 ms (1062 s), the delta is 62. The long difference is cast to
     * int.
     */
    private int computeDelta() {
        m_log.debug("computeDelta()");
        Long currentPoint = (System.currentTimeMillis() / 1000);
        m_log.debug("computeDelta() new point  " + currentPoint);

        int delta = (int) (currentPoint - point);
        m_log.debug("computeDelta() delta is " + delta);
        return delta;
    }

    /**
     * getXYPlot may create the frame here, on the calling thread. The refresh itself runs later on
     * the Swing thread and checks the field again, because resetPlot or setBayesianNetwork may
     * have nulled it in the meantime.
     */
    private void updateXYBox() {

        if (getXYPlot() != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (xyPlotFrame != null) {
                        xyPlotFrame.refreshWithNewData();
                    }
                }
            });
        }
    }

    /**
     * Marks every chance node unobserved directly on m_graph, then rebuilds the network so the
     * beliefs drop the evidence; plotted points are kept.
     */
    public synchronized void clearObservations() {

        Iterator it = m_graph.getNodes().iterator();
        while (it.hasNext()) {
            Node node = ((Node) it.next());
            ContentsChanceNode m_contentsChanceNode = (ContentsChanceNode) node.getContents();
            m_contentsChanceNode.setUnobserved();
        }
        m_bayesianNetwork.setNetwork(new BayesianNetwork(m_graph));

        updateNodeListModels();
        updateNodeUi();

        statusPanel.setStatusLabel("Clear all observations");
    }

    /**
     * Updates the UI graph with valid node labels and background colors.
     */
    private void updateNodeUi() {
        // Create map of cells to be updated
        Map mapToUpdate = new HashMap();

        // Attributes are changed in place on the calling thread, but the edit that makes JGraph
        // apply them is queued on the Swing thread, so the view changes only after the current
        // event finishes. Nodes without a cell are skipped.
        Iterator it = m_graph.getNodes().iterator();
        while (it.hasNext()) {
            Node node = (Node) it.next();
            DefaultGraphCell cell = getCell(node.getName());

            // Set attributes
            if (cell != null) {
                updateVertexAttributes(cell.getAttributes(), node.getName());
                mapToUpdate.put(cell, cell.getAttributes());
            }
        }
        // Apply UI changes
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                m_uiGraphModel.edit(mapToUpdate, null, null, null);
            }
        });

    }

    public ObservableBayesianNetwork getObservableBayesianNetwork() {
        return m_bayesianNetwork;
    }

    /**
     * Logs the given node, its edges and its variables at debug level.
     */
    public static void dumpNode(Node node) {

        // Logs child edges, parent edges and, for chance nodes, the variable names in the node's
        // probability, all at debug level. A null node logs nothing.
        if (node == null) {
            return;
        }
        m_log.debug("NODE:" + node.getName());

        m_log.debug("  CHILDREN:");
        Enumeration enumer = node.getChildren();
        while (enumer != null && enumer.hasMoreElements()) {
            Edge edge = (Edge) enumer.nextElement();
            m_log.debug("( in: " + edge.getNodeIn().getName() + ", out: " + edge.getNodeOut().getName() + ") ");
        }
        m_log.debug("  PARENTS:");
        enumer = node.getParents();
        while (enumer != null && enumer.hasMoreElements()) {
            Edge edge = (Edge) enumer.nextElement();
            m_log.debug("(in: " + edge.getNodeIn().getName() + ", out: " + edge.getNodeOut().getName() + ") ");
        }

        // Print node contents
        if (node.getContents() instanceof ContentsChanceNode) {
            ContentsChanceNode m_node = (ContentsChanceNode) node.getContents();
            CategoricalProbability probability = m_node.getVariable().getProbability();
            CategoricalVariable[] variables = probability.getVariables();
            // The loop bound is numberVariables rather than the array length, so the two must
            // agree.
            for (int i = 0; i < probability.numberVariables(); i++) {
                m_log.debug(variables[i].getName() + " ");
            }
        }
    }

    /**
     * The frame is fetched, refreshed, packed and shown only when m_graph has nodes; otherwise
     * this only logs.
     */
    public void showResults() {

        if (m_graph.getNodes().size() > 0) {
            xyPlotFrame = getXYPlot();
            xyPlotFrame.refreshWithNewData();
            xyPlotFrame.pack();
            xyPlotFrame.setVisible(true);
        } else {
            m_log.debug("show results - nothing to show");
        }
    }

    /**
     * The x value is seconds since the plot origin. Any exception from the plot, including a null
     * frame when the network has no nodes, is logged and the point is dropped.
     */
    public synchronized void addPoint(String nodeName, String nodeState) {
        int delta = computeDelta();
        m_log.debug("Plot at:" + delta + ", " + nodeName + "[" + nodeState + "]");
        try {
            getXYPlot().setValue(delta, nodeName, nodeState);
        } catch (Exception e) {
            m_log.error("Failed to add the point " + e.getLocalizedMessage());
        }
    }

    /**
     * Moves the origin to now, so the next point plots at x = 0, and clears existing data if a
     * frame exists.
     */
    public synchronized void resetBNPlot() {
        point = (System.currentTimeMillis() / 1000);
        m_log.debug("reset the point " + point);
        if (xyPlotFrame != null) {
            xyPlotFrame.resetData();
        }

    }

    /**
     * Built once per network. The series list is the network's node names in order, and the state
     * list is the union of all node states in first-seen order without duplicates. For node A with
     * OK, NOK and node B with NOK, UNKNOWN, the states become OK, NOK, UNKNOWN. Returns null when
     * the network has no nodes.
     */
    public synchronized BNPlotFrame getXYPlot() {
        if (xyPlotFrame == null) {

            if (getBayesianNetwork().getAllNodes().size() > 0) {
                ArrayList<String> states = new ArrayList<String>();
                ArrayList<String> sensorNames = new ArrayList<String>();
                for (String node : getBayesianNetwork().getAllNodes()) {
                    sensorNames.add(node);
                    for (String state : getBayesianNetwork().getStates(node)) {
                        if (!states.contains(state)) {
                            states.add(state);
                        }
                    }
                }
                xyPlotFrame = new BNPlotFrame("Result", sensorNames, states, dataPoints, null);
            }
        }
        return xyPlotFrame;
    }


    public void open(RemoteScenarioStatus selectedRemoteScenarioStatus) throws Exception {
        open(selectedRemoteScenarioStatus, true);
    }

    /**
     * Fetches the scenario's network from the server on every call, but installs it and rebuilds
     * the view only when firstTimeOpen is true. Polling passes false, so only node states are
     * refreshed on later cycles.
     */
    public void open(RemoteScenarioStatus selectedRemoteScenarioStatus, boolean firstTimeOpen) throws Exception {
        // first get the remote network

        m_log.debug("update with the remote scenario" + selectedRemoteScenarioStatus.getId());

        remoteNetwork = true;

        BayesianNetwork bayesianNetwork = bnHttpClient.getBNFile(selectedRemoteScenarioStatus.getId());
        if (firstTimeOpen) {
            setBayesianNetwork(bayesianNetwork, selectedRemoteScenarioStatus.getCondition(),
                    selectedRemoteScenarioStatus.getTargetNode());
        }

        // update the nodes

        bnHttpClient.updateScenarioWithNodeStates(selectedRemoteScenarioStatus);
        // The refresh rate and status come from the server on each call, so the polling interval
        // follows the server's value from the next sleep on.
        remoteRefreshRate = selectedRemoteScenarioStatus.getRefreshRate();
        this.selectedRemoteScenarioStatus = selectedRemoteScenarioStatus;

        // Each node-state pair is applied on the Swing thread: the observation is set on the
        // network that is current when the task runs, and observationChanged then rebuilds and
        // plots it. The tasks run in list order after this method returns.
        ArrayList<Pair<String, String>> nodes = selectedRemoteScenarioStatus.getNodesInGivenState();
        if (nodes != null) {
            for (final Pair<String, String> node : nodes) {
                m_log.debug("find the node " + node.fst + "[" + node.snd + "]");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        getBayesianNetwork().setObservation(node.fst, node.snd);
                        observationChanged(node.fst, node.snd);
                    }
                });
            }
        }

    }

    public boolean isRemoteNetwork() {
        return remoteNetwork;
    }

    /**
     * Starts an endless loop on a new single-thread executor that re-opens the selected remote
     * scenario without rebuilding the view, then sleeps remoteRefreshRate seconds. Open failures
     * are logged and the loop continues. An interrupt during the sleep, such as the one shutdown's
     * shutdownNow sends, ends it.
     */
    public void startPollingRemoteServer() {

        statusPanel.setStatusLabel("Start polling remote server");
        remoteService = Executors.newSingleThreadExecutor();
        resetBNPlot();
        Runnable r = new Runnable() {
            public void run() {

                // The origin is set again when the thread starts, just after resetBNPlot set it,
                // so plot times count from when polling begins.
                point = (System.currentTimeMillis() / 1000);

                while (true) {
                    try {
                        open(selectedRemoteScenarioStatus, false);
                    } catch (Exception e) {
                        m_log.error("error during the polling " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    try {
                        // The rate is in seconds; a value of 10 gives a pause of 10000 ms.
                        Thread.sleep(remoteRefreshRate * 1000);
                    } catch (InterruptedException e) {
                        m_log.error("error during the polling " + e.getLocalizedMessage());
                        e.printStackTrace();
                        return;
                    }
                }
            }
        };

        remoteService.execute(r);

    }

    /**
     * For a local network, this stops the scenario only when one exists and is not in
     * troubleshooting mode. For a remote one, it interrupts the polling thread and waits in steps
     * of remoteRefreshRate seconds until the thread ends. The status label shows the start and the
     * finish in every case.
     */
    public void shutdown() throws Exception {
        m_log.info("shutdown");
        statusPanel.setStatusLabel("Shutdown scenario...");
        if (!remoteNetwork) {
            if (getScenarioConfig() != null && !getScenarioConfig().isTroubleShooting()) {
                m_log.info("shutdown scenario" + getScenarioConfig().getID());
                getScenarioConfig().shutdownAndAwaitTermination();
            }
        } else if (selectedRemoteScenarioStatus != null && remoteService != null) {
            m_log.info("remote shutdown scenario" + selectedRemoteScenarioStatus.getId());
            remoteService.shutdownNow();
            while (!remoteService.awaitTermination(remoteRefreshRate, TimeUnit.SECONDS)) {
            }
        } else {
            m_log.warn("remote scenario not known by the system");
        }
        statusPanel.setStatusLabel("Shutdown finished");

    }

    /**
     * Builds a ScenarioConfig from the current network and the target's goal, replacing any
     * earlier one. Each test result for a known node is applied on the Swing thread: the node's
     * observed state is plotted, then every other defined node is plotted at its most likely
     * state. A session context with id 1 carries the network under BN_NETWORK for the tests.
     */
    public void startScenario() {
        TestScenarioGoal testScenarioGoal = getTargetNode().getTestScenarioGoal();
        final BayesianNetwork bayesianNetwork = getBayesianNetwork();
        ScenarioConfig scenarioConfig = new ScenarioConfig(bayesianNetwork, testScenarioGoal);
        setScenarioConfig(scenarioConfig);

        getScenarioConfig().addTestScenarioListener(new TestScenarioListener() {

            // The network checked and iterated in this listener is the one captured when the
            // scenario started, not whatever getBayesianNetwork returns later.
            public void processTestResult(final String node, TestResult r) {
                if (bayesianNetwork.getAllNodes().contains(node)) {

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            observationChanged(node, r.getObserverState());
                            // Set the remaining node states to most likely state
                            for (String _node : bayesianNetwork.getAllNodes()) {
                                if (!node.equals(_node) && bayesianNetwork.isNodeDefined(_node)) {
                                    observationChanged(_node, bayesianNetwork.getMostLikelyState(_node));
                                }
                            }

                        }
                    });

                }
            }

        });

        TestSessionContext testSessionContext = new TestSessionContext(1L);
        testSessionContext.setAttribute("BN_NETWORK", bayesianNetwork);

        getScenarioConfig().execute(testSessionContext);
        // The plot origin is reset after execute returns, so scenario times count from that
        // moment.
        resetBNPlot();
        statusPanel.setStatusLabel("Start new scenario");
    }

    /**
     * Any exception counts as not connected. On success the status panel shows the server address;
     * otherwise it shows "connection failed".
     */
    public boolean pingServer() {
        boolean connected = false;

        String message = "connection failed";
        try {

            connected = bnHttpClient.ping();
            if (connected) {
                message = bnHttpClient.httpServerAddress;
            }
        } catch (Exception e) {

            m_log.error("Connection failed " + e.getLocalizedMessage());
        }

        statusPanel.serverConnection(connected, message);

        return connected;
    }

    public String getPluginDirectory() {
        return config.getPluginDirectory();
    }

    /**
     * For every node, asks the registry for a repair action that matches its most likely state and
     * that state's probability, and runs each action found with the shared context. Each action's
     * message is appended to the last status message after ">>".
     */
    public void checkForActions(TestSessionContext testSessionContext, String node) {
        ActionRegistry actionRegistry = new ActionRegistry(getBayesianNetwork());

        String message = "checkForActions(" + node + ")";
        m_log.debug(message);
        Collection<String> nodes = getBayesianNetwork().getAllNodes();

        for (String n : nodes) {
            Pair<String, Double> state = getBayesianNetwork().getMostLikelyStateAndProbability(n);
            RepairAction action = actionRegistry.getRepairAction(n, state.fst, state.snd);
            if (action != null) {
                String messageTmp = "Action (" + action.getName() + ") on " + n + " triggered by " + node + "["
                        + state + "]";
                m_log.info(messageTmp);

                // Here NODE_TRIGGERED_STATE holds the whole state-and-probability pair, while
                // executeAction stores only the state string under the same key.
                testSessionContext.setAttribute("NODE_NAME", node);
                testSessionContext.setAttribute("NODE_TRIGGERED_STATE", state);
                ActionResult res = action.action(testSessionContext);
                m_log.debug("Action[" + action.getName() + "] success=" + res.isSuccess());

                statusPanel.setStatusLabel(statusPanel.getLastMessage() + " >> " + messageTmp);
            }
        }

    }

    /**
     * The context is built on the calling thread, but finding and running the test happen later on
     * the Swing thread, so the UI waits while the test runs. When no test is found, or the lookup
     * throws, only the status label is updated.
     */
    public void testNode(final String finalNodeName, JPanel panel) {
        String message = "executing the test for " + finalNodeName;
        m_log.debug(message);

        statusPanel.setStatusLabel(message);

        final TestSessionContext testSessionContext = new TestSessionContext(1L);
        testSessionContext.setAttribute("BN_NETWORK", getBayesianNetwork());
        testSessionContext.setAttribute("NODE_NAME", finalNodeName);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TestCommand testCommand;
                try {
                    testCommand = BNSensorPluginFactory.getPluginManager().getTestForNode(getBayesianNetwork(),
                            finalNodeName);
                } catch (Exception e) {
                    e.printStackTrace();
                    testCommand = null;
                }
                if (testCommand == null) {
                    statusPanel.setStatusLabel("no test found for the node " + finalNodeName);
                    return;
                }

                TestResult result = testCommand.execute(testSessionContext);
                if (result.isSuccess()) {
                    String state = result.getObserverState();

                    String message = "Test " + testCommand.getName() + " for the node " + finalNodeName + " = "
                            + state;
                    m_log.debug(message);


                    statusPanel.setStatusLabel(message);

                    // A result with a list of states is stored with setObservations; otherwise its
                    // single state is set. In both cases observationChanged receives the single
                    // state, which is plotted only when it is not null.
                    if (result.getObserverStates() == null) {
                        getBayesianNetwork().setObservation(finalNodeName, state);

                    } else {
                        getBayesianNetwork().setObservations(finalNodeName, result.getObserverStates());
                    }
                    observationChanged(finalNodeName, state);

                    // Actions are checked after the network is rebuilt, so they see beliefs that
                    // include this test's result.
                    checkForActions(testSessionContext, finalNodeName);

                    // The dialog header prefers the single state, and keeps "error" when neither a
                    // state nor a state list is present.
                    String headerString = "error";
                    if (result.getObserverState() != null) {
                        // single state
                        headerString = "State: " + result.getObserverState();
                    } else if (result.getObserverStates() != null) {
                        // partial states
                        headerString = "States: " + Arrays.asList(result.getObserverStates()).toString();
                    }


                    String htmlMsg = "<html><body> <h2 style='width: 400px; text-align:center;'>"
                            + headerString + "</h2>" + "<p style='width: 400px;'>" + "Raw data: " + result.getRawData()
                            + "</p>" + "</body></html>";

                    JOptionPane.showMessageDialog(null, htmlMsg);

                } else {
                    m_log.warn("test " + testCommand.getName() + " failed");
                    statusPanel.setStatusLabel("test " + testCommand.getName() + " failed");
                }
            }
        });


    }

    /**
     * Runs the registered action for every state of the node, not only its current one. Each
     * action gets its own new context naming the node and that state, and its result is not
     * checked.
     */
    public void executeAction(String node) {

        ActionRegistry actionRegistry = new ActionRegistry(getBayesianNetwork());
        String message = "executeAction(" + node + ")";
        m_log.debug(message);

        String[] states = getBayesianNetwork().getStates(node);

        for (String s : states) {
            RepairAction action = actionRegistry.getRepairAction(node, s);
            if (action != null) {
                message = "Found action " + action.getName() + " for the node " + node + "[" + s + "]";
                statusPanel.setStatusLabel(message);
                m_log.debug(message);
                TestSessionContext testSessionContext = new TestSessionContext(1L);

                testSessionContext.setAttribute("NODE_NAME", node);
                testSessionContext.setAttribute("NODE_TRIGGERED_STATE", s);
                action.action(testSessionContext);
            }
        }


    }

    /**
     * Defines a graph model listener which removes or adds properties as creating
     * or removing nodes and edges.
     */
    private class MyGraphModelListener implements GraphModelListener {

        /**
         * Cleared while the controller rebuilds the view itself, so those events are not copied
         * into m_graph.
         */
        private boolean m_enabled = true;

        public boolean isEnabled() {
            return m_enabled;
        }

        public void setEnabled(boolean enabled) {
            this.m_enabled = enabled;
        }

        /**
         * Inserts are handled before changes, because handleChanged can only reposition a node
         * that handleInserts has already added. The network is rebuilt only when something was
         * added or removed; a pure move updates node positions without a rebuild.
         */
        public void graphChanged(GraphModelEvent event) {
            // Handle model changes and update graph model properties
            // if enabled
            if (!isEnabled()) {
                return;
            }

            // Handle additions
            Object[] inserts = event.getChange().getInserted();
            handleInserts(inserts);
            Object[] changed = event.getChange().getChanged();
            handleChanged(changed);
            Object[] removed = event.getChange().getRemoved();
            handleRemoved(removed, event.getChange().getPreviousConnectionSet());

            if (inserts != null || removed != null) {
                m_bayesianNetwork.setNetwork(new BayesianNetwork(m_graph));
                // Update node list models
                updateNodeListModels();

                // update the net
                if (xyPlotFrame != null) {
                    // An open plot is rebuilt for the new node set; when no plot is open, none is
                    // created.
                    resetPlot();
                }
            }
        }
    }

    /**
     * Next actions are recomputed only when there is no scenario or it is in troubleshooting mode.
     * During other scenarios that list receives the new network and target but keeps its old
     * contents. The test and explanatory lists always refresh.
     */
    private void updateNodeListModels() {
        m_nextActionsListModel.setTargetNode(m_targetNode);
        m_nextActionsListModel.setBayesianNetwork(getBayesianNetwork());
        if (getScenarioConfig() == null || (getScenarioConfig() != null && getScenarioConfig().isTroubleShooting())) {
            m_nextActionsListModel.update();
        }
        m_nodesWithTestListModel.setBayesianNetwork(getBayesianNetwork());
        m_nodesWithTestListModel.update();
        m_explanatoryListModel.setBayesianNetwork(getBayesianNetwork());
        m_explanatoryListModel.update();

    }

    /**
     * Defines a target node observer which updates the node list models and the
     * node UI when the target node changes.
     */
    private class MyTargetNodeObserver implements Observer {

        private boolean m_enabled = true;

        public boolean isEnabled() {
            return m_enabled;
        }

        public void setEnabled(boolean enabled) {
            this.m_enabled = enabled;
        }

        /**
         * Runs for any notification from the target node. Lists refresh before cells, so the
         * marker indices read the updated next-actions list.
         */
        public void update(Observable o, Object arg) {
            // Handle target node changes if enabled
            if (isEnabled()) {
                // Update node list models
                updateNodeListModels();
                updateNodeUi();
            }
        }
    }
}
