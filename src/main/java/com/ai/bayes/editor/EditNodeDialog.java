/*
 * Shows a modal dialog that edits one chance node of a Bayesian network graph: its name, its
 * states and their OK flags, its general properties, its conditional probability table, and the
 * sensor and action plug-ins attached to it. The constructor builds all widgets first and then
 * fills the states, function, sensor and action tables from the node's ContentsChanceNode, which
 * every later edit reads and writes. While the dialog is open, StateTableListener pushes each
 * insert, delete or rename of a state straight into the node's categories and rebuilds the
 * function table. The Ok button runs a fixed sequence: it checks that the probability rows sum to
 * one, then writes the name, states, probabilities and properties. Properties are assembled on a
 * copy of the node's property vector, which is set on the node only when every step succeeds.
 * After saving, it compares the node's states with the states the configured sensor supports and
 * may offer to replace them.
 */
package com.ai.bayes.editor;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.plugins.BNActionPlugin;
import com.ai.bayes.plugins.BNSensorPlugin;
import com.ai.bayes.plugins.BNSensorPluginManager;
import com.ai.bayes.scenario.TestCommand;
import com.ai.util.swing.AttributiveCellTableModel;
import com.ai.util.swing.CellSpan;
import com.ai.util.swing.MultiSpanCellTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.parser.ParseException;

/**
 * This class displays the dialog to edit the node.
 */
public class EditNodeDialog extends JDialog implements ActionListener {
    /**
     * Shared logger for every dialog instance; it records missing plug-ins, parse problems and
     * save errors.
     */
    private static final Log m_log = LogFactory.getLog(EditNodeDialog.class);

    private JButton m_buttonAddState;
    private JButton m_buttonRemoveState;
    /**
     * Rows of (state name, Boolean OK flag); column 0 is the source of the node's categories
     * whenever states are saved or the listener fires.
     */
    private DefaultTableModel m_tableModelStates;
    private JTable m_tableStates;
    /**
     * Kept as a field so that updateStatesTable can switch it off while it refills the table from
     * the node.
     */
    private StateTableListener m_stateTableListener;

    /**
     * Shows parent-state combinations in the leading columns and one editable probability column
     * per node state, with one row per combination of parent states.
     */
    private MultiSpanCellTable m_tableFunction;
    private FunctionTableModel m_tableModelFunction;

    private JButton m_buttonOk;
    /**
     * Action commands set on the check boxes; actionPerformed ignores them, so they only label the
     * events.
     */
    private static final String ON_EXPLANATORY_COMMAND = "onExplanatory";
    private static final String ON_TEST_COMMAND = "onTest";
    private static final String ON_BN_COMMAND = "onBN";

    private JCheckBox m_explanatoryBox;
    private JCheckBox m_cloneFlag;
    private JCheckBox m_testFlag;
    private JCheckBox m_actionFlag;
    private JCheckBox m_BNCheckBox;
    private JTextField m_costTextField;
    private JComboBox m_markovComboBox;
    private JTextField m_nodeNameTextField;
    private JLabel m_costLabel;
    private JLabel m_markovLabel;
    private JLabel m_nodeNameLabel;
    private JTextArea m_comment;
    private JTextField m_URLTextField;
    private JComboBox m_sensorComboBox;
    private JTextField m_pollingFrequency;
    private JLabel m_pollingFrequencyLabel;
    private JComboBox m_actionComboBox;
    private JTable sensorTable;
    private JTable actionTable;
    /**
     * The states selected here are saved as the states that trigger the configured action.
     */
    JList actionStateList;
    private JTextField m_triggeredProbability;
    /**
     * Holds one (Name, Value) row per property that the selected sensor plug-in requires.
     */
    private MyTableModel sensorTableModel;
    private DefaultTableModel actionTableModel;
    private JTextArea sensorComment;
    private JTextArea actionComment;

    private JTabbedPane m_tabbedPane;

    /**
     * Holds the variable, its probability function and its property vector; every save in this
     * dialog writes to this object.
     */
    private ContentsChanceNode m_contentsChanceNode;
    private Graph m_graph;
    private Node m_node;

    private BNSensorPluginManager bnSensorPluginManager;
    /**
     * Shown in a plug-in table row when neither the node's stored configuration nor the plug-in
     * supplies a value; saving stores this text as the value.
     */
    private static final String NO_VALUE = "No Value Defined";
    private JFrame parentFrame;
    /**
     * Null when the shorter constructor is used, in which case saveProperties skips connecting
     * Markov ports.
     */
    private BayesianNetworkGraphModel m_graphModel;

    /**
     * buildGui must run before the update calls because they use the table models, combo boxes and
     * state listener it creates. An exception while filling the sensor or action tables is only
     * printed, so the dialog still opens with those tables empty.
     */
    public EditNodeDialog(JFrame parent, Graph graph, Node node, BNSensorPluginManager bnSensorPluginManager, BayesianNetworkGraphModel m_graphModel) {
        super(parent, true);
        this.parentFrame = parent;
        setTitle("Edit node " + node.getName());
        m_node = node;
        m_contentsChanceNode = (ContentsChanceNode) node.getContents();
        this.bnSensorPluginManager = bnSensorPluginManager;
        this.m_graph = graph;
        this.m_graphModel = m_graphModel;
        buildGui();
        updateStatesTable();
        updateFunctionTable();
        try {
            this.updateSensorTable();
            this.updateActionTable();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a graph model, saveProperties stores the markov_node property but connects no ports.
     */
    public EditNodeDialog(JFrame parent, Graph graph, Node node, BNSensorPluginManager bnSensorPluginManager) {
        this(parent, graph, node, bnSensorPluginManager, null);
    }

    /**
     * Update the sensor table
     */
    private void updateSensorTable() throws Exception {
        // Looks the plug-in up in the manager's sensor map, using the combo box's selected display
        // name as the key. "--None--" or a name that is not a key yields null, and the table and
        // comment are then left as they were.
        final String methodWithParams = "updateSensorTable()";
        m_log.debug(methodWithParams);
        BNSensorPlugin bnSensorPlugin;

        // An exception thrown by the plug-in manager is logged as a warning and the method returns
        // without touching the table.
        try {
            bnSensorPlugin = bnSensorPluginManager.getMapSensorPlugs().get(m_sensorComboBox.getSelectedItem());
        } catch (Exception e) {
            m_log.warn(methodWithParams + " plugins not initialized " + e.getLocalizedMessage());
            return;
        }
        if (bnSensorPlugin == null) {
            m_log.debug("no plugin choice selected");
            return;
        }

        // clear the table
        while (sensorTableModel.getRowCount() > 0) {
            sensorTableModel.removeRow(0);
        }

        // Values already stored under the node's "sensor" configuration take precedence over the
        // plug-in's own defaults.
        Map<String,String> propertyConfiguredMap = BayesPropertiesUtil.getConfiguredPlugPropertiesAsMap(m_contentsChanceNode.getVariableProperties(), "sensor");

        // Each required property gets exactly one row, chosen in this order: stored value, plug-in
        // default, NO_VALUE. For example, a property configured as "a" shows "a"; one not
        // configured but with a plug-in default of 10 shows "10"; one with neither shows NO_VALUE.
        for (int i = 0; i < bnSensorPlugin.getRequiredProperties().length; i++) {
            String pluginPropertyName = bnSensorPlugin.getRequiredProperties()[i];
            Object value = bnSensorPlugin.getProperty(pluginPropertyName);

            if (propertyConfiguredMap.get(pluginPropertyName) != null) {
                sensorTableModel.addRow(new Object[]{pluginPropertyName, propertyConfiguredMap.get(pluginPropertyName)});
            } else if (value != null) {
                sensorTableModel.addRow(new Object[]{pluginPropertyName, value.toString()});
            } else {
                sensorTableModel.addRow(new Object[]{pluginPropertyName, NO_VALUE});
            }
        }
        // Replaces the comment text with the plug-in description and appends the supported states
        // and runtime properties only when the plug-in reports them.
        sensorComment.setText(bnSensorPlugin.getDescription());
        if (bnSensorPlugin.getSupportedStates() != null) {
            sensorComment.append("\nSupported states are: " + Arrays.toString(bnSensorPlugin.getSupportedStates()));
        }
        if (bnSensorPlugin.getRuntimeProperties()!=null && bnSensorPlugin.getRuntimeProperties().length>0)
            sensorComment.append("\nRuntime properties are: " + Arrays.toString(bnSensorPlugin.getRuntimeProperties()));
    }

    /**
     * Mirrors updateSensorTable for the action plug-in selected in the action combo box. It also
     * restores which states trigger the action.
     */
    private void updateActionTable() throws Exception {
        final String methodWithParams = "updateActionTable()";
        BNActionPlugin bnActionPlugin;

        try {
            bnActionPlugin = bnSensorPluginManager.getMapActionPlugs().get(m_actionComboBox.getSelectedItem());
        } catch (Exception e) {
            m_log.warn(methodWithParams + " plugins not initialized " + e.getLocalizedMessage());
            return;
        }
        if (bnActionPlugin == null) {
            m_log.debug("no plugin choice selected");
            return;
        }

        // clear the table
        while (actionTableModel.getRowCount() > 0) {
            actionTableModel.removeRow(0);
        }

        Map<String,String> propertyConfiguredMap = BayesPropertiesUtil.getConfiguredPlugPropertiesAsMap(m_contentsChanceNode.getVariableProperties(), "action");

        // The stored triggered states are selected in the state list; when there are none, the
        // current selection is kept.
        ArrayList<String> triggeredStates = BayesPropertiesUtil.getTriggeredStates(m_contentsChanceNode.getVariableProperties());
        if (triggeredStates!=null && triggeredStates.size()>0) {
            setSelectedValues(actionStateList, triggeredStates);
        }

        // The same three-step precedence as for sensors: stored "action" value, plug-in default,
        // then NO_VALUE.
        for (int i = 0; i < bnActionPlugin.getRequiredProperties().length; i++) {
            String pluginPropertyName = bnActionPlugin.getRequiredProperties()[i];
            Object value = bnActionPlugin.getProperty(pluginPropertyName);

            if (propertyConfiguredMap.get(pluginPropertyName) != null) {
                actionTableModel.addRow(new Object[]{pluginPropertyName, propertyConfiguredMap.get(pluginPropertyName)});
            } else if (value != null) {
                actionTableModel.addRow(new Object[]{pluginPropertyName, value.toString()});
            } else {
                actionTableModel.addRow(new Object[]{pluginPropertyName, NO_VALUE});
            }
        }
        actionComment.setText(bnActionPlugin.getDescription());
    }

    /**
     * Prepare the states table.
     */
    private void updateStatesTable() {
        // The listener is switched off so that removing and re-adding rows does not write
        // categories back to the node or rebuild the function table. It is switched on again at
        // the end.
        m_stateTableListener.setEnabled(false);
        // The OkStates property is split on commas, and each category's row gets true when its
        // name is listed. For example, OkStates "ok,good" with categories [ok, bad] gives rows
        // (ok, true) and (bad, false).
        List<String> OK_states = BayesPropertiesUtil.getStringValues(m_contentsChanceNode.getVariableProperties(), "OkStates", ",");

        while (m_tableModelStates.getRowCount() > 0) {
            m_tableModelStates.removeRow(0);
        }
        for (int i = 0; i < m_contentsChanceNode.getVariable().getCategories().length; i++) {
            String state = m_contentsChanceNode.getVariable().getCategories()[i];
            m_tableModelStates.addRow(new Object[]{state, OK_states.contains(state)});
        }
        m_stateTableListener.setEnabled(true);
    }

    /**
     * Builds a fresh FunctionTableModel on every call, so it also serves as the rebuild step after
     * any state change.
     */
    private void updateFunctionTable() {
        // prepare the function table
        {
            // the states cannot be zero
            int states = m_contentsChanceNode.getVariable().getCategories().length;
            // With no states the row count would divide by zero, so the previous model stays in
            // place.
            if (states == 0) {
                m_log.warn("states are empty");
                return;
            }
            // The probability function's variable count minus one is used as the number of parent
            // columns.
            int parents = m_contentsChanceNode.getProbability().getVariables().length - 1;
            // build a list of nodes
            Collection parentsList = new ArrayList();
            // Collects the source node of every incoming edge, in the order the graph enumerates
            // them; that order sets the column order of the parent part of the table.
            for (Enumeration parentsEnum = m_node.getParents(); parentsEnum != null && parentsEnum.hasMoreElements(); ) {
                Edge edge = (Edge) parentsEnum.nextElement();
                parentsList.add(edge.getNodeOut());
            }
            // table model
            m_tableModelFunction = new FunctionTableModel(m_contentsChanceNode.getProbability().getValues().length / states, parents + states, states);
            // When one cell is edited, the new value is copied into every selected editable cell.
            // Each copy fires another UPDATE, and the equality check keeps those nested events
            // from rewriting cells that already hold the value.
            m_tableModelFunction.addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent event) {
                    // copy an edited value into all other selected editable cells
                    if (event.getType() == TableModelEvent.UPDATE) {
                        int[] columns = m_tableFunction.getSelectedColumns();
                        int[] rows = m_tableFunction.getSelectedRows();
                        for (int i = 0; i < rows.length; i++) {
                            for (int f = 0; f < columns.length; f++) {
                                Object newValue = m_tableModelFunction.getValueAt(event.getFirstRow(), event.getColumn());
                                Object oldValue = m_tableModelFunction.getValueAt(rows[i], columns[f]);
                                if (m_tableModelFunction.isCellEditable(rows[i], columns[f]) && !newValue.equals(oldValue)) {
                                    m_tableModelFunction.setValueAt(newValue, rows[i], columns[f]);
                                }
                            }
                        }
                    }
                }
            });
            // The new model replaces the old one before filling, because the fill methods write
            // through both the table and the model.
            m_tableFunction.setModel(m_tableModelFunction);
            // prepare nodes array
            Collection nodes = new ArrayList();
            // A separate collection is passed because fillTableWithParents removes nodes from
            // whatever collection it receives.
            nodes.addAll(parentsList);
            // fill the table
            fillTableWithParents(0, 0, nodes);
            fillTableWithNode();
        }
    }

    /**
     * Sets each state column's header to its category name, then spreads the flat probability
     * array over the state columns one column at a time. Index i goes to row i % rowCount and
     * column parents + i / rowCount. With 3 rows, 2 states and 1 parent, value 4 lands in row 1,
     * column 2.
     */
    private void fillTableWithNode() {
        int parents = m_contentsChanceNode.getProbability().getVariables().length - 1;
        // fill the names of categories
        for (int i = 0; i < m_contentsChanceNode.getVariable().getCategories().length; i++) {
            m_tableFunction.getColumnModel().getColumn(parents + i).setHeaderValue(m_contentsChanceNode.getVariable().getCategory(i));
        }
        for (int i = 0; i < m_contentsChanceNode.getProbability().getValues().length; i++) {
            m_tableFunction.setValueAt(new Double(m_contentsChanceNode.getProbability().getValues()[i]), i % m_tableFunction.getRowCount(), parents + i / m_tableFunction.getRowCount());
        }
    }

    /**
     * Recursive fill of the parent columns. It takes the first node, names the current column
     * after it, and sets rowSpan to the product of the remaining nodes' category counts. It writes
     * each category into a block of rowSpan rows, recurses into the next column for that block,
     * and merges the block into one spanned cell. For parents A (2 states) and B (3 states),
     * column 0 holds a1 in rows 0 to 2 and a2 in rows 3 to 5, and column 1 holds b1 to b3 once per
     * block, so the last parent varies fastest.
     */
    private void fillTableWithParents(int row, int column, Collection nodes) {
        String methodWithParams = "fillTable(" + row + "," + column + "," + nodes + ");";
        m_log.debug(methodWithParams);
        // An empty collection ends the recursion after the last parent column.
        if (nodes.isEmpty())
            return;
        // step 1 combine the cells
        int rowSpan = 1;
        // we pick the first node
        Node node = (Node) nodes.iterator().next();
        // The chosen node is removed here, so the caller's collection shrinks; this is why each
        // recursive call receives a copy.
        ContentsChanceNode chn = (ContentsChanceNode) node.getContents();
        // remove node from nodes
        nodes.remove(node);
        // fill the node name
        m_tableFunction.getColumnModel().getColumn(column).setHeaderValue(node.getName());
        // fill cells
        for (Iterator it = nodes.iterator(); it.hasNext(); ) {
            Node node2 = (Node) it.next();
            // rowSpan starts at 1, so the last parent covers a single row per category.
            rowSpan *= ((ContentsChanceNode) node2.getContents()).getVariable().getCategories().length;
        }
        for (int i = 0; i < chn.getVariable().getCategories().length; i++) {
            // this is used for multi-row combing
            int[] rows = new int[rowSpan];
            for (int f = 0; f < rowSpan; f++) {
                m_tableModelFunction.setValueAt(chn.getVariable().getCategories()[i], f + i * rowSpan + row, column);
                rows[f] = f + i * rowSpan + row;
            }
            // start the recursion from the next column
            fillTableWithParents(row + i * rowSpan, column + 1, new ArrayList(nodes));
            // combine cells
            CellSpan cellAtt = (CellSpan) m_tableModelFunction.getCellAttribute();
            // Merges the rowSpan cells that repeat the same category into one visible cell in this
            // column.
            cellAtt.combine(rows, new int[]{column});
        }
    }

    /**
     * Lays out three tabs, "Properties", "Function" and "Plugs", above an Ok button. The node's
     * current properties become the initial widget values.
     */
    private void buildGui() {
        // main layout
        JPanel contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(new BorderLayout());

        m_tabbedPane = new JTabbedPane();
        contentPane.add(m_tabbedPane, BorderLayout.CENTER);

        // first panel - the node definition
        JPanel nodeDefinitionPanel = new JPanel(new BorderLayout());
        m_tabbedPane.add(nodeDefinitionPanel, "Properties");
        // node name panel
        JPanel nodePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        m_nodeNameLabel = new JLabel("Node name");
        m_nodeNameTextField = new JTextField(25);
        m_nodeNameTextField.setText(m_node.getName());
        nodePanel.add(m_nodeNameLabel);
        nodePanel.add(m_nodeNameTextField);
        // states panel
        JPanel statesPanel = new JPanel(new BorderLayout());
        // information panel
        JPanel informationPanel = new JPanel(new BorderLayout());
        // The 5 by 2 grid holds exactly the ten components added below in order: cost label and
        // field, Markov label and combo box, then the explanatory, clone, sensor, action and
        // network check boxes and the URL field.
        JPanel propertiesPanel = new JPanel(new GridLayout(5, 2));
        informationPanel.add(propertiesPanel, BorderLayout.NORTH);

        Border emptyBorder = BorderFactory.createEmptyBorder(7, 7, 7, 7);
        propertiesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Node properties"), emptyBorder));

        nodeDefinitionPanel.add(nodePanel, BorderLayout.NORTH);
        nodeDefinitionPanel.add(statesPanel, BorderLayout.WEST);
        nodeDefinitionPanel.add(informationPanel, BorderLayout.CENTER);

        // states table
        m_tableModelStates = new MyTableModel(new String[]{"State", "OK state"});
        m_stateTableListener = new StateTableListener();
        m_tableModelStates.addTableModelListener(m_stateTableListener);
        m_tableStates = new JTable(m_tableModelStates);
        statesPanel.add(new JScrollPane(m_tableStates), BorderLayout.SOUTH);
        statesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("States"), emptyBorder));
        {
            JPanel buttonPanel = new JPanel(new GridLayout(0, 2));
            statesPanel.add(buttonPanel, BorderLayout.CENTER);
            m_buttonAddState = new JButton("Add");
            m_buttonAddState.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    addState();
                }
            });
            buttonPanel.add(m_buttonAddState);
            m_buttonRemoveState = new JButton("Remove");
            m_buttonRemoveState.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    removeState();
                }
            });
            buttonPanel.add(m_buttonRemoveState);
        }

        // properties panel
        {
            // cost
            m_costLabel = new JLabel("Cost");
            propertiesPanel.add(m_costLabel);
            // The cost defaults to 1.0 when the node has no "cost" property.
            m_costTextField = new JTextField("" + BayesPropertiesUtil.getDouble(m_contentsChanceNode.getVariableProperties(), "cost", 1.0));
            propertiesPanel.add(m_costTextField);
            // markov node
            m_markovLabel = new JLabel("(n-1) node");
            propertiesPanel.add(m_markovLabel);
            m_markovComboBox = new JComboBox();

            // Offers every graph node whose name does not contain this node's name. This excludes
            // the node itself and names that extend it: editing "A" drops "A" and "AB" but keeps
            // "B".
            List<String> nodes = new ArrayList<String>();
            for (Iterator it = m_graph.getNodes().iterator(); it.hasNext(); ) {
                Node node = (Node) it.next();
                if (node.getName().contains(m_node.getName()))
                    continue;
                nodes.add(node.getName());
            }
            for (String node : nodes) {
                m_markovComboBox.addItem(node);
            }
            ((DefaultComboBoxModel) m_markovComboBox.getModel()).insertElementAt("--None--", 0);
            String markovNode = BayesPropertiesUtil.getStringValue(m_contentsChanceNode.getVariableProperties(), "markov_node");
            if (markovNode != null) {
                m_markovComboBox.setSelectedItem(markovNode);
            } else {
                m_markovComboBox.setSelectedIndex(0);
            }
            propertiesPanel.add(m_markovComboBox);
            // explanatory node
            m_explanatoryBox = new JCheckBox("Explanatory node");
            m_explanatoryBox.setActionCommand(ON_EXPLANATORY_COMMAND);
            m_explanatoryBox.addActionListener(this);
            m_explanatoryBox.setSelected(m_contentsChanceNode.isExplanatory());
            propertiesPanel.add(m_explanatoryBox);
            // clone flag
            m_cloneFlag = new JCheckBox("Clone");
            // Display only: the box is disabled and checked when the node name ends with "_CLONE".
            m_cloneFlag.setEnabled(false);
            m_cloneFlag.setActionCommand(ON_TEST_COMMAND);
            m_cloneFlag.addActionListener(this);
            m_cloneFlag.setSelected(m_node.getName().endsWith("_CLONE"));
            propertiesPanel.add(m_cloneFlag);
            // test flag
            m_testFlag = new JCheckBox("Sensor not configured");
            m_testFlag.setActionCommand(ON_TEST_COMMAND);
            m_testFlag.addActionListener(this);
            // Checked when the node's configured sensor name is a key in the manager's sensor map.
            // The label is replaced with that name when one is configured, and the box is
            // disabled.
            m_testFlag.setSelected(isSensorConfiguredAndValid());
            propertiesPanel.add(m_testFlag);
            m_testFlag.setEnabled(false);
            try {
                String name = BayesPropertiesUtil.getSensorName(m_contentsChanceNode.getVariableProperties(), "sensor");
                if (name != null)
                    m_testFlag.setText(name);

            } catch (Exception e) {
                m_log.error(e.getLocalizedMessage());
            }
            // action flag
            m_actionFlag = new JCheckBox("Action not configured");
            m_actionFlag.setActionCommand(ON_TEST_COMMAND);
            m_actionFlag.addActionListener(this);
            // Same as the sensor box, using the "action" configuration and the action plug-in map.
            m_actionFlag.setSelected(isActionConfiguredAndValid());
            propertiesPanel.add(m_actionFlag);
            m_actionFlag.setEnabled(false);
            try {
                String name = BayesPropertiesUtil.getSensorName(m_contentsChanceNode.getVariableProperties(), "action");
                if (name != null)
                    m_actionFlag.setText(name);

            } catch (Exception e) {
                m_log.error(e.getLocalizedMessage());
            }
            // BN flag panel
            m_BNCheckBox = new JCheckBox("Network node");
            m_BNCheckBox.setActionCommand(ON_BN_COMMAND);
            m_BNCheckBox.addActionListener(this);
            // Checked when a childNetworkURL property exists; afterwards only the URL listener
            // changes it.
            boolean isBNDefined = BayesPropertiesUtil.getStringValue(m_contentsChanceNode.getVariableProperties(), "childNetworkURL") != null;
            m_BNCheckBox.setSelected(isBNDefined);
            m_BNCheckBox.setEnabled(false);
            propertiesPanel.add(m_BNCheckBox);
            {
                // BN URL
                String stringUrl = BayesPropertiesUtil.getStringValue(m_contentsChanceNode.getVariableProperties(), "childNetworkURL");
                if (isBNDefined && stringUrl != null)
                    m_URLTextField = new JTextField(stringUrl);
                else
                    m_URLTextField = new JTextField();
                // On every key release, tries to load a network from the typed text and checks the
                // network box only if a network comes back. Any exception unchecks it.
                m_URLTextField.addKeyListener(new KeyListener() {
                    public void keyTyped(KeyEvent e) {
                    }

                    public void keyPressed(KeyEvent e) {
                    }

                    public void keyReleased(KeyEvent e) {
                        try {
                            m_BNCheckBox.setSelected(BayesianNetwork.loadFromURL(m_URLTextField.getText()) != null);
                        } catch (Exception ex) {
                            m_BNCheckBox.setSelected(false);
                        }
                    }
                });
                propertiesPanel.add(m_URLTextField);
            }
        }
        // comment
        JPanel commentPanel = new JPanel(new GridLayout(1, 1));
        informationPanel.add(commentPanel, BorderLayout.CENTER);
        // A missing comment becomes "No comment". The same text is the initial content of the
        // sensor and action comment areas until a plug-in description replaces it.
        String comment = BayesPropertiesUtil.getProperty(m_contentsChanceNode.getVariableProperties(), "comment");
        if (comment == null) {
            comment = "No comment";
        }
        m_comment = new JTextArea("" + comment);
        commentPanel.add(new JScrollPane(m_comment));

        // function panel
        m_tabbedPane.add(this.buildEditFunctionPanel(), "Function");

        JPanel sensorActionContainer = new JPanel(new GridLayout(0, 2));

        // sensor panel
        {
            JPanel sensorContainer = new JPanel(new BorderLayout());
            sensorContainer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Sensors"), emptyBorder));

            JPanel sensorPlugPanel = new JPanel(new GridLayout(0, 2));

            m_sensorComboBox = new JComboBox();
            // Iterates the map's keys but shows each plug-in's getName(); updateSensorTable later
            // uses that shown name as the map key.
            for (String sensorName : bnSensorPluginManager.getMapSensorPlugs().keySet()) {
                m_sensorComboBox.addItem(bnSensorPluginManager.getMapSensorPlugs().get(sensorName).getName());
            }
            ((DefaultComboBoxModel) m_sensorComboBox.getModel()).insertElementAt("--None--", 0);
            JLabel sensorLabel = new JLabel("List of plugs");
            sensorPlugPanel.add(sensorLabel);
            sensorPlugPanel.add(m_sensorComboBox);
            m_pollingFrequencyLabel = new JLabel("Polling frequency [sec]");
            m_pollingFrequency = new JTextField(10);
            sensorPlugPanel.add(m_pollingFrequencyLabel);
            sensorPlugPanel.add(m_pollingFrequency);

            sensorTableModel = new MyTableModel(new String[]{"Name", "Value"});
            sensorTable = new JTable(sensorTableModel);
            sensorContainer.add(sensorPlugPanel, BorderLayout.NORTH);
            sensorContainer.add(new JScrollPane(sensorTable), BorderLayout.CENTER);
            sensorComment = new JTextArea("" + comment);
            sensorContainer.add(sensorComment, BorderLayout.SOUTH);

            // A configured sensor is preselected and its polling frequency shown, with "1" when
            // the frequency is absent or not positive. Without a sensor, the polling field stays
            // empty.
            String configuredSensor = BayesPropertiesUtil.getSensorName(m_contentsChanceNode.getVariableProperties(),
                    "sensor");
            if (configuredSensor != null) {
                m_sensorComboBox.setSelectedItem(configuredSensor);
                Long polling = BayesPropertiesUtil.getSensorPollingFrequency (m_contentsChanceNode.getVariableProperties());
                if (polling!=null && polling>0)
                    m_pollingFrequency.setText(polling.toString());
                else
                    m_pollingFrequency.setText("1");
            } else {
                m_sensorComboBox.setSelectedIndex(0);
            }
            // Added after the initial selection, so preselecting does not trigger an update; the
            // constructor fills the sensor table explicitly.
            m_sensorComboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    try {
                        updateSensorTable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            sensorActionContainer.add(sensorContainer);
        }



        // action panel
        {
            JPanel actionContainer = new JPanel(new BorderLayout());
            actionContainer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Actions"), emptyBorder));

            JPanel actionPlugPanel = new JPanel(new GridLayout(0, 2));
            JLabel actionLabel = new JLabel("List of plugs");
            m_actionComboBox = new JComboBox();
            for (String actionName : bnSensorPluginManager.getMapActionPlugs().keySet()) {
                m_actionComboBox.addItem(bnSensorPluginManager.getMapActionPlugs().get(actionName).getName());
            }
            ((DefaultComboBoxModel) m_actionComboBox.getModel()).insertElementAt("--None--", 0);
            // A configured action is preselected by name, otherwise "--None--".
            String configuredAction = BayesPropertiesUtil.getSensorName(m_contentsChanceNode.getVariableProperties(),
                    "action");
            if (configuredAction != null) {
                m_actionComboBox.setSelectedItem(configuredAction);
            } else {
                m_actionComboBox.setSelectedIndex(0);
            }
            m_actionComboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    try {
                        updateActionTable();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            actionPlugPanel.add(actionLabel);
            actionPlugPanel.add(m_actionComboBox);

            actionContainer.add(actionPlugPanel, BorderLayout.NORTH);

            actionTableModel = new MyTableModel(new String[]{"Name", "Value"});
            actionTable = new JTable(actionTableModel);
            actionContainer.add(new JScrollPane(actionTable), BorderLayout.CENTER);

            JPanel actionStatePlugPanel = new JPanel(new GridLayout(0, 2));
            JLabel stateLabel = new JLabel("Select state");
            // The list holds the categories as they are when the dialog opens, and shows all of
            // them without scrolling.
            actionStateList = new JList(m_contentsChanceNode.getVariable().getCategories());
            actionStateList.setVisibleRowCount(m_contentsChanceNode.getVariable().getCategories().length);
            // clicking a selected single entry deselects it
            actionStateList.setSelectionModel(new DefaultListSelectionModel() {
                public void setSelectionInterval(int index0, int index1) {
                    if (index0 == index1 && isSelectedIndex(index0)) {
                        removeSelectionInterval(index0, index0);
                    } else {
                        super.setSelectionInterval(index0, index1);
                    }
                }

                public void addSelectionInterval(int index0, int index1) {
                    if (index0 == index1) {
                        if (isSelectedIndex(index0)) {
                            removeSelectionInterval(index0, index0);
                        } else {
                            super.addSelectionInterval(index0, index1);
                        }
                    }
                }
            });
            JScrollPane scrollPane = new JScrollPane(actionStateList);
            // The triggered probability field shows the stored value, or "1.0" when it is absent
            // or fails to parse.
            Double probability=null;
            try {
                probability = BayesPropertiesUtil.getTriggeredProbability(m_contentsChanceNode.getVariableProperties());
            } catch (ParseException e) {
                m_log.error("error parsing the triggered probability " + e.getLocalizedMessage());
            }
            if (probability!=null)
                m_triggeredProbability = new JTextField (probability.toString());
            else
                m_triggeredProbability = new JTextField("1.0");

            JPanel statesLabelPanel = new JPanel();
            statesLabelPanel.add(stateLabel);
            statesLabelPanel.add(scrollPane);
            actionStatePlugPanel.add(statesLabelPanel);
            JPanel statesProbabilityPanel = new JPanel();
            statesProbabilityPanel.add(new JLabel("probability"));
            statesProbabilityPanel.add(m_triggeredProbability);
            actionStatePlugPanel.add(statesProbabilityPanel);
            actionContainer.add(actionStatePlugPanel, BorderLayout.SOUTH);
            actionComment = new JTextArea("" + comment);
            actionStatePlugPanel.add(actionComment);
            sensorActionContainer.add(actionContainer);
        }

        m_tabbedPane.add(sensorActionContainer, "Plugs");

        // add a button panel
        contentPane.add(buildButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * This method builds the button panel
     */
    private JPanel buildButtonPanel() {
        // The Ok handler validates probabilities before anything is written, so invalid rows leave
        // the node untouched. A failure in saveProperties or in the sensor check leaves the name,
        // states and probabilities already written and keeps the dialog open.
        JPanel buttonPanel = new JPanel(new FlowLayout());
        m_buttonOk = new JButton("Ok");
        m_buttonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // A non-numeric cell or a row that does not sum to one throws here, and the
                    // message is shown as a design error.
                    validateStates();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(EditNodeDialog.this, ex.getMessage(), "Design error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                m_node.setName(m_nodeNameTextField.getText());
                saveStates();
                saveFunctionValues();
                // saveProperties has already shown its own message when it returns false.
                if (!saveProperties()) {
                    return;
                }

                try{
                    validateSensorsAndActions();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(EditNodeDialog.this, ex.getMessage(), "Design error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                dispose();
            }
        });
        buttonPanel.add(m_buttonOk);
        return buttonPanel;
    }

    /**
     * Compares the node's states with those supported by the test command built from the node's
     * properties. It returns quietly when there are no properties, no test command or no supported
     * states. If any node state is missing from the sensor's set, it offers to replace the states.
     * For example, node states [on, off] against sensor states [on, off, unknown] pass, while [up,
     * down] prompt.
     */
    private void validateSensorsAndActions() {
        String [] states = m_contentsChanceNode.getVariable().getCategories();
        Vector properties = m_contentsChanceNode.getVariableProperties();
        if (properties==null) {
            return;
        }
        TestCommand testCommand = bnSensorPluginManager.getTestForNodeWithProperties(properties);
        if (testCommand==null) {
            return;
        }
        String [] sensorStates = testCommand.getSupportedStates ();
        if (sensorStates==null||sensorStates.length==0) {
            return;
        }
        HashSet sensorSet = new HashSet(Arrays.asList(sensorStates));

        if (!sensorSet.containsAll(Arrays.asList(states))) {
            Object[] options = {"Auto fill", "Ignore"};
            int n = JOptionPane.showOptionDialog(parentFrame, "Would you like auto-fill node states from sensor definition?",
                    "Node states are not set correctly",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            if (n==0) {
                // fill from sensor plug in
                m_tableModelStates.setRowCount(0);
                for (String state : sensorStates) m_tableModelStates.addRow(new String[]{state});
            }
        }
    }

    /**
     * This method is used to save the new values for the function table
     */
    private void saveFunctionValues() {
        // Reverses the layout used by fillTableWithNode: index i is read from row i % rowCount and
        // column parents + i / rowCount, then written into the probability function at i.
        int parents = m_contentsChanceNode.getProbability().getVariables().length - 1;

        // the values are stored in one dimension, taken from the state columns of the table column by column
        double[] values = new double[m_tableModelFunction.getRowCount() * m_contentsChanceNode.getVariable().getCategories().length];
        for (int i = 0; i < values.length; i++) {
            // get values from table
            values[i] = Double.parseDouble(m_tableModelFunction.getValueAt(i % m_tableModelFunction.getRowCount(), parents + i / m_tableModelFunction.getRowCount()).toString());
            // set value in node
            m_contentsChanceNode.getProbability().setValue(i, values[i]);
        }
    }

    /**
     * Save new states
     */
    private void saveStates() {
        // Column 0 of the states table, top to bottom, becomes the node's category array.
        String[] newStates = new String[m_tableModelStates.getRowCount()];
        for (int i = 0; i < m_tableModelStates.getRowCount(); i++) {
            newStates[i] = m_tableModelStates.getValueAt(i, 0).toString();
        }
        m_contentsChanceNode.setCategories(newStates);
    }

    /**
     * Sums each row's state columns and throws when the sum is more than 0.001 away from 1,
     * reporting the row number counted from 1. For example, a row of 0.3 and 0.6 sums to 0.9 and
     * fails with "Invalid prior for the row[1]=0.9".
     */
    private void validateStates() {
        int parents = m_contentsChanceNode.getProbability().getVariables().length - 1;

        // prepare states
        String[] states = new String[m_tableModelFunction.getColumnCount() - parents];

        // go through all rows and add
        double[] values = new double[m_tableModelFunction.getRowCount()];
        for (int k = 0; k < m_tableFunction.getRowCount(); k++) {
            // go through all columns of that row and sum the probability - it must be 1.0
            values[k] = 0.;
            for (int i = 0; i < states.length; i++) {
                // get values from table
                states[i] = m_tableModelFunction.getValueAt(k, parents + i).toString();
                // compute normalization sum
                values[k] += Double.parseDouble(states[i]);
            }
            // validate the 1.0 policy
            if (Math.abs(1. - values[k]) > 0.001) {
                throw new RuntimeException("Invalid prior for the row[" + new Integer(k + 1) + "]=" + values[k]);
            }

        }

    }

    /**
     * Creates an empty placeholder model so the table exists before updateFunctionTable installs
     * the real one.
     */
    private JPanel buildEditFunctionPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        m_tableModelFunction = new FunctionTableModel(0, 0, 0);
        m_tableFunction = new MultiSpanCellTable(m_tableModelFunction);
        panel.add(new JScrollPane(m_tableFunction), BorderLayout.CENTER);
        return panel;
    }

    /**
     * Remove selected state from the table
     */
    private void removeState() {
        // check if the row is selected
        if (m_tableStates.getSelectedRow() == -1) {
            JOptionPane.showMessageDialog(this, "Please select the state first");
            return;
        }
        if (m_tableStates.getRowCount() > 2) {
            // The removal fires a DELETE event, which updates the node's categories and rebuilds
            // the function table through the listener.
            m_tableModelStates.removeRow(m_tableStates.getSelectedRow());
        } else {
            // we allow the user to choose two states minimum
            JOptionPane.showMessageDialog(this, "You need at least two states");
        }

    }

    /**
     * Add a new state to the table
     */
    private void addState() {
        // The new row has a name but no OK flag; saveProperties checks for null before reading
        // that flag. The INSERT event adds the state to the node.
        m_tableModelStates.addRow(new String[]{"new state"});
    }

    /**
     * Receives events from the check boxes registered with this dialog and deliberately does
     * nothing.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        // the check boxes need no handling here
    }

    /**
     * True only when an action name is configured and it is a key in the manager's action plug-in
     * map.
     */
    public boolean isActionConfiguredAndValid() {
        String action = BayesPropertiesUtil.getSensorName(m_contentsChanceNode.getVariableProperties(),
                "action");
        if (action != null) {
            return bnSensorPluginManager.getMapActionPlugs().keySet().contains(action);
        }
        return false;
    }

    /**
     * Check if the sensor is configured and known to the plugin manager.
     */
    public boolean isSensorConfiguredAndValid() {
        // True only when a sensor name is configured and it is a key in the manager's sensor
        // plug-in map.
        String sensor = BayesPropertiesUtil.getSensorName(m_contentsChanceNode.getVariableProperties(),
                "sensor");
        if (sensor != null) {
            return bnSensorPluginManager.getMapSensorPlugs().keySet().contains(sensor);
        }
        return false;
    }

    /**
     * Keeps the node's categories in step with the states table and rebuilds the function table
     * after each change it handles. It can be disabled for programmatic refills.
     */
    private class StateTableListener implements TableModelListener {
        private boolean m_enabled = true;

        public StateTableListener() {
        }

        public void setEnabled(boolean enabled) {
            m_enabled = enabled;
        }

        public boolean isEnabled() {
            return m_enabled;
        }

        public void tableChanged(TableModelEvent event) {
            if (!isEnabled()) {
                return;
            }
            switch (event.getType()) {
                case TableModelEvent.INSERT:
                // An insert or delete rebuilds the whole category list from column 0, because row
                // positions shift.
                case TableModelEvent.DELETE: {
                    // update with new list of states
                    String[] newStates = new String[m_tableModelStates.getRowCount()];
                    for (int i = 0; i < m_tableModelStates.getRowCount(); i++) {
                        newStates[i] = m_tableModelStates.getValueAt(i, 0).toString();
                    }
                    m_contentsChanceNode.setCategories(newStates);
                    break;
                }
                // A rename writes the new name into the existing category array at the edited row
                // and sets it back. For example, renaming row 1 from "bad" to "fail" turns [ok,
                // bad] into [ok, fail].
                case TableModelEvent.UPDATE: {
                    // just the state change; the OK state column leaves the names
                    if (event.getColumn() != 0) {
                        return;
                    }
                    String newValue = m_tableModelStates.getValueAt(event.getFirstRow(), event.getColumn()).toString();
                    String[] oldStates = m_contentsChanceNode.getVariable().getCategories();
                    oldStates[event.getFirstRow()] = newValue;
                    m_contentsChanceNode.setCategories(oldStates);
                    break;
                }
                default: {
                    break;
                }
            }
            // The rebuild reloads the probabilities stored on the node, so function table values
            // not yet saved are replaced.
            updateFunctionTable();

        }

    }

    /**
     * This method is used to save the properties
     *
     * @return false when a property is invalid: the node keeps its properties
     */
    private boolean saveProperties() {
        // Builds the new properties on a copy and sets it on the node only at the end. Any
        // exception shows its message and returns false, leaving the node's previous properties in
        // place.
        final String methodWithParams = "saveProperties()";
        m_log.debug(methodWithParams);
        m_contentsChanceNode.setExplanatory(m_explanatoryBox.isSelected());
        String UrlText = "";
        try {
            Vector properties = m_contentsChanceNode.getVariableProperties();
            // A node without properties gets an empty vector at once, so that copy and later reads
            // never see null.
            if (properties == null) {
                properties = new Vector();
                m_contentsChanceNode.setVariableProperties(properties);
            }
            // work on a copy, set on the node once all is valid
            properties = new Vector(properties);
            // A cost that is not a number throws NumberFormatException here and ends the save.
            BayesPropertiesUtil.addProperty(properties, "cost = " + Double.parseDouble(m_costTextField.getText()));
            BayesPropertiesUtil.addProperty(properties, "comment = " + m_comment.getText());
            BayesPropertiesUtil.removeProperty(properties, "markov_node");
            // Reference comparison works for the "--None--" entry because it is the same interned
            // literal that was inserted into the combo box.
            if (m_markovComboBox.getSelectedItem() != "--None--") {
                String markovNode = m_markovComboBox.getSelectedItem().toString();
                BayesPropertiesUtil.addProperty(properties, "markov_node = " + markovNode);
            }

            // collect the OK states
            String OK_States = "";
            for (int i = 0; i < m_tableModelStates.getRowCount(); i++) {
                if (m_tableModelStates.getValueAt(i, 1) != null && (Boolean) m_tableModelStates.getValueAt(i, 1)) {
                    OK_States += m_tableModelStates.getValueAt(i, 0).toString() + ",";
                }
            }
            // remove old  OkStates
            BayesPropertiesUtil.removeProperty(properties, "OkStates");
            if (OK_States.contains(",")) {
                BayesPropertiesUtil.addProperty(properties, "OkStates = " + OK_States.substring(0, OK_States.length() - 1));
            }

            // Reads the Markov node back from the copy, so the port connection follows the current
            // combo choice; it is made only when a graph model was supplied.
            String markovNode = BayesPropertiesUtil.getStringValue(properties, "markov_node");
            if (markovNode != null && m_graphModel != null) {
                m_graphModel.connectMarkovPorts(m_graphModel.getPort(m_node.getName()),m_graphModel.getPort(markovNode));
            }
            // save plugins as properties
            BayesPropertiesUtil.removeProperty(properties, "action");
            BayesPropertiesUtil.removeProperty(properties, "sensor");
            if (m_sensorComboBox.getSelectedItem() != "--None--") {
                String sensorName = m_sensorComboBox.getSelectedItem().toString();
                int rowCount = sensorTableModel.getRowCount();
                // create Properties dictionary to hold all values inputted
                Properties properties1 = new Properties();
                // Every row is stored as shown, including rows still holding NO_VALUE.
                for (int i = 0; i < rowCount; i++) {
                    String property = sensorTableModel.getValueAt(i, 0).toString();
                    String value = sensorTableModel.getValueAt(i, 1).toString();
                    properties1.put(property, value);
                }
                // A polling frequency that does not parse as a long is logged and left out of the
                // sensor configuration.
                if (m_pollingFrequency.getText()!=null) {
                    try {
                        Long pollingFrequency = Long.parseLong(m_pollingFrequency.getText());
                        properties1.put("polling_frequency", pollingFrequency);
                    } catch (Exception e) {
                        m_log.warn("error parsing polling frequency " + e.getMessage());
                    }
                }
                BayesPropertiesUtil.addSensorPlugin(properties, sensorName, properties1);
            }

            if (m_actionComboBox.getSelectedItem() != "--None--") {
                // An action needs at least one selected triggered state; otherwise the exception
                // ends the save with a message.
                if (actionStateList.getSelectedValue() == null) {
                    throw new Exception ("No action state defined");
                }
                if (actionStateList.getSelectedValues().length==0) {
                    throw new Exception ("you must defined at least one triggered state for the action");
                }
                // collect triggering actions states
                Object[] actionStates = actionStateList.getSelectedValues();
                String[] states = new String[actionStates.length];
                for (int i = 0; i < actionStates.length; i++) {
                    states[i] = (String) actionStates[i];
                }
                String actionName = m_actionComboBox.getSelectedItem().toString();
                int rowCount = actionTableModel.getRowCount();
                // create Properties dictionary to hold all values inputted
                Properties properties1 = new Properties();
                for (int i = 0; i < rowCount; i++) {
                    String property = actionTableModel.getValueAt(i, 0).toString();
                    String value = actionTableModel.getValueAt(i, 1).toString();
                    properties1.put(property, value);
                }
                // get triggering probability
                Double p = 1.0;
                try {
                    Double pp = Double.parseDouble(m_triggeredProbability.getText());
                    if (pp>=0. && pp<=1.)
                        p = pp;
                } catch (Exception e) {
                    m_log.warn(e.getLocalizedMessage());
                }
                BayesPropertiesUtil.addActionPlugin(properties, actionName, properties1, states, p);
            }

            // try to save URL but first remove the property
            UrlText = m_URLTextField.getText();
            if (UrlText.length() > 0) {
                BayesPropertiesUtil.removeProperty(properties, "childNetworkURL");
                BayesPropertiesUtil.addProperty(properties, "childNetworkURL = "
                        + UrlText);
                m_log.debug("try to load URL from " + UrlText);
                URL saveUrl = BayesPropertiesUtil.getURL(properties, "childNetworkURL");
                if (saveUrl == null) {
                    m_log.warn("No URL defined at " + UrlText);
                }
                m_log.debug("Successfully loaded " + saveUrl);
            }
            // The copy becomes the node's property vector only here, after every earlier step has
            // succeeded.
            m_contentsChanceNode.setVariableProperties(properties);
            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
            m_log.error(ex.getMessage());
            JOptionPane.showMessageDialog(this, ex.getMessage());
            return false;
        }
    }

    /**
     * Clears the list and selects each value found in its model, skipping values it does not
     * contain. Because the list's selection model toggles single indexes, a value listed twice
     * ends up deselected.
     */
    private void setSelectedValues (JList list,ArrayList<String> values) {
        list.clearSelection();
        for (Object value : values) {
            int index = getIndex(list.getModel(), value);
            if (index >= 0) {
                list.addSelectionInterval(index, index);
            }
        }
        // scroll the first selected value into view
        list.ensureIndexIsVisible(list.getSelectedIndex());
    }

    /**
     * Returns the first index whose element equals the value, or -1 for null or a missing value.
     * It uses indexOf for a DefaultListModel and a linear equals scan for any other model, such as
     * the one a JList builds from an array.
     */
    private int getIndex(ListModel model, Object value) {
        int index = -1;
        if (value != null) {
            if (model instanceof DefaultListModel) {
                index = ((DefaultListModel) model).indexOf(value);
            } else {
                for (int i = 0; i < model.getSize(); i++) {
                    Object current = model.getElementAt(i);
                    if (value.equals(current)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * The number of trailing state columns is fixed at construction; isCellEditable uses it to
     * allow edits only in the probability cells.
     */
    private static class FunctionTableModel extends AttributiveCellTableModel {
        private int m_states;

        public FunctionTableModel(int numRows, int numColumns, int states) {
            super(numRows, numColumns);
            m_states = states;
        }

        public boolean isCellEditable(int row, int column) {
            // Parent columns are read-only. With 1 parent and 2 states there are 3 columns, so
            // columns 1 and 2 are editable.
            return column >= getColumnCount() - m_states;
        }

    }

    /**
     * This classes handles the table model.
     */
    private class MyTableModel extends DefaultTableModel {
        public MyTableModel(String[] headers) {
            super(headers, 0);
        }

        @Override
        public Class getColumnClass(int c) {
            // The class of row 0's value decides each column's renderer and editor, so a Boolean
            // in the first row makes the whole column a check box.
            return getValueAt(0, c).getClass();
        }
    }
}
