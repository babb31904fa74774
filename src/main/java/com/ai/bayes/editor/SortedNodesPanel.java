/*
 * Builds a side panel that lists ranked nodes in three tabs and has toolbar actions to clear
 * observations and to start or stop a scenario, each of which forwards to the shared
 * ModelController. The caller supplies the three list models, and each list draws its rows through
 * its own StatesListCellRenderer, so the panel itself holds no node data. Right-clicking a row in
 * the first two tabs selects that row and opens a popup built from the clicked node: one tickable
 * item per state of its variable under "Next actions", and test or repair commands under "Tests".
 * The third tab is display-only.
 */
package com.ai.bayes.editor;

import com.ai.util.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Node;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a Swing panel containing all data related to the analysis proposition.
 */
public class SortedNodesPanel extends JPanel
{
    /**
     * Shared logger, used here only to report failures while stopping a scenario.
     */
    private static final Log m_log                       = LogFactory.getLog(SortedNodesPanel.class);

    private JToolBar         m_toolBar;

    // //////////////////////////////////////////////////////////////////////////
    // GUI components
    // //////////////////////////////////////////////////////////////////////////
    private JList            m_listNextActions;
    private JList            m_listNodesWithTests;
    private JList            m_listExplanatoryNodes;

    // //////////////////////////////////////////////////////////////////////////
    // Actions
    // //////////////////////////////////////////////////////////////////////////

    private Action           m_actionClearObservations;
    private Action           m_actionRunScenario;
    private Action           m_actionStopScenario;
    private ModelController  m_controller;

    /**
     * The three models become the models of the "Next actions", "Tests" and "Explanatory nodes"
     * lists, in that order. The controller is kept because every action and popup item calls into
     * it when fired.
     */
    public SortedNodesPanel(ModelController controller, SortedNodesListModel sortedNodesListModel, NodesWithTestListModel nodesWithTestListModel,
        ExplanatoryListModel explanatoryListModel)
    {
        m_controller = controller;

        // The icon is looked up on the classpath by bare name, so the image must sit at the
        // resource root.
        URL removeIconUrl = getClass().getClassLoader().getResource("rembkmrk_tsk.gif");

        ImageIcon removeIcon = new ImageIcon(removeIconUrl);

        // Icon-only action with an empty name; its text is given as the tooltip description set
        // just below.
        m_actionClearObservations = new AbstractAction("", removeIcon)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                m_controller.clearObservations();
            }
        };
        m_actionClearObservations.putValue(Action.SHORT_DESCRIPTION, "Clear observations");

        m_actionRunScenario = new AbstractAction("Start scenario")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A scenario needs a target, so with no target node name the user gets a message
                // dialog and nothing is started.
                if (m_controller.getTargetNode().getName() == null)
                {
                    JOptionPane.showMessageDialog(SwingUtils.getFrame(SortedNodesPanel.this), "target node not selected");
                    return;
                }
                // Remote networks are driven by polling the server instead of running the local
                // scenario.
                if (m_controller.isRemoteNetwork())
                {
                    m_controller.startPollingRemoteServer();
                }
                else
                {
                    m_controller.startScenario();
                }
            }
        };

        m_actionStopScenario = new AbstractAction("Stop scenario")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Shutdown failures are logged and swallowed so that observations are still
                // cleared afterwards.
                try
                {
                    m_controller.shutdown();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                    m_log.error("error in stopping scenario: " + e1.getLocalizedMessage());
                }
                m_controller.clearObservations();
            }

        };

        // //////////////////////////////////////////////////////////////////////////
        // Actual Layout
        // //////////////////////////////////////////////////////////////////////////
        setLayout(new BorderLayout());

        // Children are stacked top to bottom: title, toolbar, separator, then the tabbed pane that
        // takes the remaining height.
        Box content = Box.createVerticalBox();
        add(content, BorderLayout.CENTER);

        // Title label
        JLabel labelTop = new JLabel(" Sorted nodes");
        labelTop.setOpaque(true);
        labelTop.setBackground(Color.BLACK);
        labelTop.setForeground(Color.WHITE);
        // The stacked children are given left alignment and unbounded maximum width so they line
        // up and stretch across the panel.
        labelTop.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The height cap keeps the title from taking vertical space that should go to the tabbed
        // pane.
        labelTop.setMaximumSize(new Dimension(Integer.MAX_VALUE, 0));
        content.add(labelTop);

        // Tool bar
        m_toolBar = new JToolBar();
        m_toolBar.setFloatable(false);
        content.add(m_toolBar);

        // Configure tool bar and menu
        m_toolBar.add(m_actionClearObservations);
        m_toolBar.add(m_actionRunScenario);
        m_toolBar.add(m_actionStopScenario);

        m_toolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_toolBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 0));

        content.add(new JSeparator());

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        // This is the child with unbounded maximum height, so it absorbs the extra vertical space.
        tabbedPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        content.add(tabbedPane);

        // //////////////////////////////////////////////////////////////////////////
        // List of next actions
        // //////////////////////////////////////////////////////////////////////////
        m_listNextActions = new JList(sortedNodesListModel);
        m_listNextActions.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each list gets its own renderer instance because a renderer reuses one chart and one
        // dataset for every cell it paints.
        m_listNextActions.setCellRenderer(new StatesListCellRenderer());

        m_listNextActions.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {

                // Checks both the platform popup trigger and a plain right button, since some
                // platforms report the trigger on press rather than release.
                if (e.isPopupTrigger() || javax.swing.SwingUtilities.isRightMouseButton(e))
                {
                    // Selects the row under the pointer first so the popup refers to it.
                    // locationToIndex gives the nearest row even below the last one, and -1 on an
                    // empty list, which clears the selection and leaves node null.
                    m_listNextActions.setSelectedIndex(m_listNextActions.locationToIndex(e.getPoint()));
                    final Node node = (Node) m_listNextActions.getSelectedValue();

                    if (node != null)
                    {
                        JPopupMenu menu = new JPopupMenu();

                        // Expects each listed node to carry chance-node contents; its variable's
                        // categories give the state names offered in the menu.
                        ContentsChanceNode chn = (ContentsChanceNode) node.getContents();
                        String[] states = chn.getVariable().getCategories();

                        for (int i = 0; i < states.length; i++)
                        {
                            // Creates one item per state, e.g. a node with states "ok" and
                            // "faulty" gets two items. Each item is ticked when its action reports
                            // that state as currently observed.
                            SetObservedStateAction action = new SetObservedStateAction(m_controller, node, states[i]);
                            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);
                            menuItem.setSelected(action.isObserved());
                            menu.add(menuItem);
                        }

                        // Shown at the release point, in the list's coordinates.
                        menu.show(m_listNextActions, e.getX(), e.getY());
                    }
                }
            }
        });

        JScrollPane scrollPaneNextActions = new JScrollPane(m_listNextActions);
        tabbedPane.add("Next actions", scrollPaneNextActions);

        // //////////////////////////////////////////////////////////////////////////
        // List of tests
        // //////////////////////////////////////////////////////////////////////////
        m_listNodesWithTests = new JList(nodesWithTestListModel);
        m_listNodesWithTests.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_listNodesWithTests.setCellRenderer(new StatesListCellRenderer());

        m_listNodesWithTests.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseReleased(MouseEvent e)
            {

                if (e.isPopupTrigger() || javax.swing.SwingUtilities.isRightMouseButton(e))
                {
                    // Uses the same select-then-read step as the first list, so a click on an
                    // empty list opens no menu.
                    m_listNodesWithTests.setSelectedIndex(m_listNodesWithTests.locationToIndex(e.getPoint()));
                    final Node node = (Node) m_listNodesWithTests.getSelectedValue();

                    if (node != null)
                    {
                        JPopupMenu menu = new JPopupMenu();

                        // Testing is always offered, and the panel is passed along with the node
                        // name on each test call.
                        JMenuItem menuItem = new JMenuItem("Execute test");
                        menuItem.addActionListener(new ActionListener()
                        {

                            public void actionPerformed(ActionEvent e)
                            {
                                m_controller.testNode(node.getName(), SortedNodesPanel.this);
                            }
                        });
                        menu.add(menuItem);


                        // Repair is offered only when the network lists repair actions for this
                        // node's name.
                        if(m_controller.getBayesianNetwork().hasRepairActions(node.getName()))
                        {
                            JMenuItem actionItem = new JMenuItem("Execute repair action");
                            actionItem.addActionListener(new ActionListener()
                            {

                                public void actionPerformed(ActionEvent e)
                                {
                                    m_controller.executeAction(node.getName());
                                }
                            });
                            menu.add(actionItem);
                        }

                        menu.show(m_listNodesWithTests, e.getX(), e.getY());
                    }
                }
            }
        });

        JScrollPane scrollPaneNodesWithTests = new JScrollPane(m_listNodesWithTests);
        tabbedPane.add("Tests", scrollPaneNodesWithTests);

        // //////////////////////////////////////////////////////////////////////////
        // List of explantory nodes
        // //////////////////////////////////////////////////////////////////////////
        m_listExplanatoryNodes = new JList(explanatoryListModel);
        // Selection and rendering match the other tabs, but no mouse listener is attached, so this
        // tab only displays.
        m_listExplanatoryNodes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_listExplanatoryNodes.setCellRenderer(new StatesListCellRenderer());

        JScrollPane scrollPaneExplantory = new JScrollPane(m_listExplanatoryNodes);
        tabbedPane.add("Explanatory nodes", scrollPaneExplantory);
    }
}
