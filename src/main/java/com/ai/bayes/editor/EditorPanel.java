/*
 * Builds the main editing view and turns mouse actions on the graph into edits. One
 * ModelController is created with the graph model, a fresh network Graph, the target node, three
 * list models and the status panel. The side panels are given the same controller and list models,
 * so they share that state. GraphHandler takes over right clicks, which open a context menu built
 * by createPopupMenu, and drags that start on a port, which insert edges into the graph model. A
 * left double click opens the node dialog. NodeView and NodeRenderer draw every vertex with its
 * border, marker and tags.
 */
package com.ai.bayes.editor;

import com.ai.util.swing.SwingUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgraph.JGraph;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.Edge;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.Port;
import org.jgraph.graph.PortView;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

/**
 * The panel editing the Bayesian network: the graph of the network, the
 * target node and the sorted node lists at the side and the status bar.
 */
public class EditorPanel extends JPanel {
    private static final Log m_log = LogFactory.getLog(EditorPanel.class);

    private BayesianNetworkGraphModel m_graphModel;
    private ModelController m_controller;
    private StatusPanel m_statusPanel;
    private JGraph m_jgraph;

    public EditorPanel() {
        super(new BorderLayout());
        m_graphModel = new BayesianNetworkGraphModel();
        TargetNode targetNode = new TargetNode();
        SortedNodesListModel sortedNodes = new SortedNodesListModel();
        NodesWithTestListModel nodesWithTests = new NodesWithTestListModel();
        ExplanatoryListModel explanatoryNodes = new ExplanatoryListModel();
        m_statusPanel = new StatusPanel();
        // The controller and the side panels receive the same list model instances, so whatever
        // the controller changes in them is what SortedNodesPanel shows.
        m_controller = new ModelController(m_graphModel, new Graph(), targetNode, sortedNodes, nodesWithTests,
                explanatoryNodes, m_statusPanel);

        // the graph view
        m_jgraph = new JGraph(m_graphModel, new GraphLayoutCache(m_graphModel, new DefaultCellViewFactory() {
            // Every vertex is given a NodeView, so every node is drawn by the one shared
            // NodeRenderer.
            protected VertexView createVertexView(Object cell) {
                return new NodeView(cell);
            }
        }), new GraphHandler());
        m_jgraph.setEditable(false); // renames go through the edit dialog
        m_jgraph.setCloneable(false);
        m_jgraph.setDisconnectable(false);
        // Ports stay visible and on top so a drag can start on them. GraphHandler turns
        // jump-to-default-port off only while it looks up a port.
        m_jgraph.setPortsVisible(true);
        m_jgraph.setPortsOnTop(true);
        m_jgraph.setJumpToDefaultPort(true);
        m_jgraph.setBackground(Color.WHITE);
        m_jgraph.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only a left double click opens the dialog. Clicks on edges, ports or empty space
                // give no name and are ignored.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    String name = getNodeName(m_jgraph.getFirstCellForLocation(e.getX(), e.getY()));
                    if (name != null) {
                        editNode(name);
                    }
                }
            }
        });

        JPanel sidePanel = new JPanel(new BorderLayout());
        sidePanel.add(new TargetNodePanel(m_controller), BorderLayout.NORTH);
        sidePanel.add(new SortedNodesPanel(m_controller, sortedNodes, nodesWithTests, explanatoryNodes),
                BorderLayout.CENTER);
        // Without a minimum width the split pane could shrink the side panel away when the window
        // narrows.
        sidePanel.setMinimumSize(new Dimension(200, 100));
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(m_jgraph), sidePanel);
        // A resize weight of 1.0 gives all extra width to the graph, so the side panel keeps its
        // size.
        splitPane.setResizeWeight(1.0);
        add(splitPane, BorderLayout.CENTER);
        add(m_statusPanel, BorderLayout.SOUTH);
    }

    public ModelController getController() {
        return m_controller;
    }

    public void updateStatus(String message) {
        m_statusPanel.setStatusLabel(message);
    }

    BayesianNetworkGraphModel getGraphModel() {
        return m_graphModel;
    }

    JGraph getJGraph() {
        return m_jgraph;
    }

    private JFrame getFrame() {
        return SwingUtils.getFrame(this);
    }

    /**
     * @return the node name of a vertex, or null if the cell is no vertex
     */
    private static String getNodeName(Object cell) {
        // In JGraph, edges and ports are also DefaultGraphCell instances, so both are excluded to
        // keep only vertices. A vertex with no user object also gives null.
        if (cell instanceof DefaultGraphCell && !(cell instanceof Edge) && !(cell instanceof Port)
                && ((DefaultGraphCell) cell).getUserObject() != null) {
            return ((DefaultGraphCell) cell).getUserObject().toString();
        }
        return null;
    }

    /**
     * Adds a node with a new name at the given point.
     */
    void addNode(Point point) {
        Graph graph = m_controller.getGraph();
        // The search starts at node count plus one and counts up to the first free name. With
        // three nodes it tries Node4; if Node4 is taken it takes Node5. Names are checked against
        // the controller's network graph, not against the graph model.
        int i = graph.getNodes().size() + 1;
        while (graph.getNode("Node" + i) != null) {
            i++;
        }
        // A null point lets the model pick a staggered default position.
        m_graphModel.insert(point, "Node" + i);
        updateStatus("Node" + i + " added");
    }

    /**
     * Deletes the selected cells with their ports and edges.
     */
    void deleteSelection() {
        Object[] cells = m_jgraph.getSelectionCells();
        if (cells.length == 0) {
            return;
        }
        // getDescendants adds the ports of the selected vertices and getEdges adds the edges
        // attached to them. The set drops an edge that was selected and is also connected, so no
        // cell is removed twice.
        Set all = new HashSet(DefaultGraphModel.getDescendants(m_graphModel, cells));
        all.addAll(DefaultGraphModel.getEdges(m_graphModel, cells));
        m_graphModel.remove(all.toArray());
    }

    /**
     * Opens the dialog editing the node, then updates the graph and the lists.
     */
    void editNode(String name) {
        Node node = m_controller.getGraph().getNode(name);
        EditNodeDialog dialog = new EditNodeDialog(getFrame(), m_controller.getGraph(), node,
                m_controller.getPluginManager(), m_graphModel);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // The old name is kept in name and the current name is read from the node after the
        // dialog, so the controller receives both in case the node was renamed.
        m_controller.nodeEdited(name, node.getName());
        m_controller.observationChanged(node.getName());
    }

    /**
     * Asks for the condition and makes the node the target.
     */
    void setTarget(String name) {
        EditConditionDialog dialog = new EditConditionDialog(getFrame(), m_controller.getGraph().getNode(name));
        dialog.setModal(true);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // A cancelled dialog or a missing condition leaves the current target as it is.
        if (!dialog.isCancelled() && dialog.getCondition() != null) {
            m_controller.getTargetNode().setTarget(name, dialog.getCondition());
            updateStatus("target " + name + ": " + dialog.getCondition());
        }
    }

    /**
     * Asks for the order of the nodes with tests and stores it as severities.
     */
    void orderTestSeverities() {
        OrderNodesWithTestSeveritiesDialog dialog = new OrderNodesWithTestSeveritiesDialog(getFrame(), m_controller);
        dialog.setModal(true);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // Only a confirmed reordering notifies the controller. null is passed because no single
        // node changed.
        if (!dialog.isCancelled()) {
            m_controller.observationChanged(null);
        }
    }

    /**
     * @return the popup menu for the given point and cell (or null)
     */
    JPopupMenu createPopupMenu(final Point point, Object cell) {
        JPopupMenu menu = new JPopupMenu();
        final String name = getNodeName(cell);
        // Node items appear only when the clicked cell is a vertex whose name is also in the
        // network graph. Edges, ports and empty space get just the general items.
        if (name != null && m_controller.getGraph().getNode(name) != null) {
            Node node = m_controller.getGraph().getNode(name);
            menu.add(new AbstractAction("Edit node...") {
                public void actionPerformed(ActionEvent e) {
                    editNode(name);
                }
            });
            menu.add(new AbstractAction("Set as target...") {
                public void actionPerformed(ActionEvent e) {
                    setTarget(name);
                }
            });
            JMenu observeMenu = new JMenu("Observe state");
            // The node's contents are cast to ContentsChanceNode to get its variable. Each
            // category becomes a check box that is ticked when the action reports that state as
            // observed.
            String[] states = ((ContentsChanceNode) node.getContents()).getVariable().getCategories();
            for (int i = 0; i < states.length; i++) {
                SetObservedStateAction action = new SetObservedStateAction(m_controller, node, states[i]);
                JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(action);
                menuItem.setSelected(action.isObserved());
                observeMenu.add(menuItem);
            }
            menu.add(observeMenu);
            menu.addSeparator();
        }
        menu.add(new AbstractAction("Add node") {
            public void actionPerformed(ActionEvent e) {
                addNode(point);
            }
        });
        AbstractAction delete = new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent e) {
                deleteSelection();
            }
        };
        // Delete is disabled when nothing is selected. A right click on empty space clears the
        // selection first.
        delete.setEnabled(!m_jgraph.isSelectionEmpty());
        menu.add(delete);
        menu.addSeparator();
        menu.add(new AbstractAction("Order test severities...") {
            public void actionPerformed(ActionEvent e) {
                orderTestSeverities();
            }
        });
        return menu;
    }

    /**
     * Handles the popup menu and connects nodes by dragging from a port to
     * another node.
     */
    private class GraphHandler extends BasicMarqueeHandler {
        /**
         * m_sourcePort is non-null only between a press on a port and the matching release, and
         * that marks a connecting drag. m_sourcePoint is the drag start in screen coordinates and
         * m_currentPoint the last mouse position.
         */
        private PortView m_sourcePort;
        private Point2D m_sourcePoint;
        private Point2D m_currentPoint;

        /**
         * Returning true routes the whole press-drag-release sequence to this handler instead of
         * JGraph's default moving and selection. That happens for popup clicks and for presses on
         * a port.
         */
        public boolean isForceMarqueeEvent(MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                return true;
            }
            // With jump-to-default-port on, the lookup would return a vertex's default port even
            // when the mouse is only over the vertex body. Turning it off finds only a port
            // actually under the pointer, and finally restores the setting even if the lookup
            // throws.
            m_jgraph.setJumpToDefaultPort(false);
            try {
                m_sourcePort = m_jgraph.getPortViewAt(e.getX(), e.getY());
            } finally {
                m_jgraph.setJumpToDefaultPort(true);
            }
            return m_sourcePort != null || super.isForceMarqueeEvent(e);
        }

        public void mousePressed(MouseEvent e) {
            if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                // A right click on an unselected cell selects only that cell, while one on a
                // selected cell keeps a multi-selection, so Delete acts on what the user sees.
                Object cell = m_jgraph.getFirstCellForLocation(e.getX(), e.getY());
                if (cell == null) {
                    m_jgraph.clearSelection();
                } else if (!m_jgraph.isCellSelected(cell)) {
                    m_jgraph.setSelectionCell(cell);
                }
                createPopupMenu(e.getPoint(), cell).show(m_jgraph, e.getX(), e.getY());
            } else if (m_sourcePort != null) {
                // The port location is converted to screen coordinates so paint can draw the
                // rubber-band line in the same space as the mouse position.
                m_sourcePoint = m_jgraph.toScreen(m_sourcePort.getLocation());
            } else {
                super.mousePressed(e);
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (m_sourcePort != null) {
                m_currentPoint = e.getPoint();
                m_jgraph.repaint();
            } else {
                super.mouseDragged(e);
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (m_sourcePort != null) {
                PortView target = m_jgraph.getPortViewAt(e.getX(), e.getY());
                // Releasing on empty space or on the source port itself inserts no edge. Otherwise
                // the plain parent-to-child edge is inserted from the source port to the target
                // port.
                if (target != null && target != m_sourcePort) {
                    m_graphModel.connect((Port) m_sourcePort.getCell(), (Port) target.getCell());
                }
                // Clearing the drag state ends the connect mode, and the repaint removes the
                // rubber-band line.
                m_sourcePort = null;
                m_currentPoint = null;
                m_jgraph.repaint();
            } else if (!SwingUtilities.isRightMouseButton(e)) {
                super.mouseReleased(e);
            }
        }

        public void paint(JGraph graph, Graphics g) {
            super.paint(graph, g);
            // The line is drawn only once the mouse has moved, because m_currentPoint is set only
            // by mouseDragged.
            if (m_sourcePort != null && m_currentPoint != null) {
                g.setColor(Color.BLACK);
                g.drawLine((int) m_sourcePoint.getX(), (int) m_sourcePoint.getY(), (int) m_currentPoint.getX(),
                        (int) m_currentPoint.getY());
            }
        }
    }

    /**
     * The view of a node, drawn by {@link NodeRenderer}.
     */
    private static class NodeView extends VertexView {
        /**
         * One renderer instance serves every node view. JGraph configures the renderer for each
         * cell before painting it, so it holds no per-node state between paints.
         */
        private static final NodeRenderer RENDERER = new NodeRenderer();

        NodeView(Object cell) {
            super(cell);
        }

        public CellViewRenderer getRenderer() {
            return RENDERER;
        }
    }

    /**
     * Draws a node with its border in the line colour, the target or rank
     * marker "T" at the top left, the sensor at the bottom left and the action
     * at the bottom right.
     */
    private static class NodeRenderer extends VertexRenderer {
        private static final Font TAG_FONT = new Font("SansSerif", Font.PLAIN, 9);
        private static final Font MARK_FONT = new Font("SansSerif", Font.BOLD, 10);

        public Component getRendererComponent(JGraph graph, CellView view, boolean sel, boolean focus,
                boolean preview) {
            Component c = super.getRendererComponent(graph, view, sel, focus, preview);
            // The 12 px top and bottom insets leave room for the marker above the name and for the
            // tags below it.
            setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 8, 12, 8));
            return c;
        }

        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            if (view != null) {
                Map attributes = view.getAllAttributes();
                // The node is made wide enough for both tags side by side plus 12 px of margin.
                // For example, if the two tags together measure 70 px, the width becomes at least
                // 82.
                int tags = getFontMetrics(TAG_FONT).stringWidth(tag(attributes, "TEST_TAG") + tag(attributes, "ACTION_TAG")) + 12;
                d.width = Math.max(d.width, tags);
            }
            return d;
        }

        private static String tag(Map attributes, String key) {
            return attributes.get(key) == null ? "" : attributes.get(key).toString();
        }

        public void paint(Graphics g) {
            super.paint(g);
            Map attributes = view.getAllAttributes();
            Graphics2D g2 = (Graphics2D) g;
            Color lineColor = GraphConstants.getLineColor(attributes);
            // The line width is clamped to at least 1 so an unset or zero width still draws a
            // visible border.
            float lineWidth = Math.max(1f, GraphConstants.getLineWidth(attributes));
            g2.setStroke(new BasicStroke(lineWidth));
            g2.setColor(lineColor == null ? Color.BLACK : lineColor);
            // The rectangle is inset by half the stroke so a thick border stays inside the
            // component. With lineWidth 3, half is 1 and the rectangle runs from (1,1) with width
            // w-3.
            int w = getWidth(), h = getHeight(), half = (int) (lineWidth / 2);
            g2.drawRect(half, half, w - 1 - 2 * half, h - 1 - 2 * half);
            g2.setColor(Color.BLACK);
            if (attributes.get("T") != null) {
                g2.setFont(MARK_FONT);
                // The value "T" marks the target and is drawn red. Any other value, such as a
                // rank, is drawn black.
                g2.setColor("T".equals(attributes.get("T")) ? Color.RED : Color.BLACK);
                g2.drawString(attributes.get("T").toString(), 3, 11);
            }
            g2.setFont(TAG_FONT);
            g2.setColor(Color.DARK_GRAY);
            if (attributes.get("TEST_TAG") != null) {
                g2.drawString(tag(attributes, "TEST_TAG"), 3, h - 3);
            }
            if (attributes.get("ACTION_TAG") != null) {
                String action = tag(attributes, "ACTION_TAG");
                // The action tag is right-aligned with a 3 px margin by subtracting its measured
                // width from the right edge.
                g2.drawString(action, w - 3 - g2.getFontMetrics().stringWidth(action), h - 3);
            }
        }
    }
}
