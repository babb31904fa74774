package com.ai.bayes.editor;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;

import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.Edge;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.Port;

/**
 * The graph model of the editor: a vertex per node of the Bayesian network,
 * named by the node, with one port, and the edges between them.
 */
public class BayesianNetworkGraphModel extends DefaultGraphModel {

    /** Node referring to a child network. */
    public static final Color BIF_NODE = new Color(200, 160, 255);
    /** Node with an observed state. */
    public static final Color OBSERVED_COLOR = new Color(120, 200, 255);
    /** Explanatory node, not observed. */
    public static final Color EXPLANATORY_COLOR = new Color(255, 230, 120);
    /** Node in the next-actions list. */
    public static final Color OBSERVATION_NEEDED = new Color(255, 160, 120);
    /** Any other node. */
    public static final Color OBSERVATION_NOTNEEDED = new Color(220, 220, 220);

    /**
     * The default size of a new vertex, in pixels.
     */
    private static final int WIDTH = 80;
    private static final int HEIGHT = 30;

    /**
     * Inserts a vertex for the given node, with one port, at the given position.
     * 
     * @param position
     *            the top left corner, or null
     * @param nodeName
     *            the node name, the user object of the vertex
     * @return the vertex
     */
    public DefaultGraphCell insert(Point position, String nodeName) {
        // With no position, new vertices are staggered by the root count, and edges count as roots
        // too. For example, 25 roots place the vertex at (10 + 20 * 5, 10 + 40 * 5) = (110, 210).
        // The x pattern repeats every 20 roots and the y pattern every 10.
        Point p = position == null ? new Point(10 + 20 * (getRootCount() % 20), 10 + 40 * (getRootCount() % 10))
                : position;
        DefaultGraphCell vertex = new DefaultGraphCell(nodeName);
        Map attributes = vertex.getAttributes();
        GraphConstants.setBounds(attributes, new Rectangle2D.Double(p.x, p.y, WIDTH, HEIGHT));
        GraphConstants.setOpaque(attributes, true);
        GraphConstants.setBackground(attributes, OBSERVATION_NOTNEEDED);
        GraphConstants.setBorder(attributes, BorderFactory.createEmptyBorder(4, 8, 4, 8));
        // In-place editing is off, so the user object stays the node name.
        GraphConstants.setEditable(attributes, false);
        // This single port is what getPort returns and what edges attach to.
        vertex.add(new DefaultPort());
        insert(new Object[] { vertex }, null, null, null, null);
        return vertex;
    }

    /**
     * @return the port of the vertex of the given node, or null if there is none
     */
    public Port getPort(String nodeName) {
        for (int i = 0; i < getRootCount(); i++) {
            Object root = getRootAt(i);
            // Edges are DefaultGraphCells too, so they are excluded. A null name matches nothing.
            // The first matching vertex wins, and its first port child is returned.
            if (!(root instanceof Edge) && root instanceof DefaultGraphCell
                    && nodeName != null && nodeName.equals(((DefaultGraphCell) root).getUserObject())) {
                for (int j = 0; j < getChildCount(root); j++) {
                    if (getChild(root, j) instanceof Port) {
                        return (Port) getChild(root, j);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Inserts the edge from a parent to a child node.
     * 
     * @return the edge, or null if a port is missing
     */
    public DefaultEdge connect(Port source, Port target) {
        return connect(source, target, "SOURCE", "TARGET", false);
    }

    /**
     * Inserts the dashed edge from a node to its (n-1) node, unless there is one.
     * 
     * @return the edge, or null if a port is missing or the edge exists
     */
    public DefaultEdge connectMarkovPorts(Port source, Port target) {
        return connect(source, target, "SOURCE_MARKOV", "TARGET_MARKOV", true);
    }

    /**
     * The key pair marks the kind of edge and records both vertices. Only Markov edges are checked
     * for a duplicate; a plain edge is inserted on every call.
     */
    private DefaultEdge connect(Port source, Port target, String sourceKey, String targetKey, boolean markov) {
        if (source == null || target == null) {
            return null;
        }
        // The parent of a port is its vertex.
        Object sourceVertex = getParent(source);
        Object targetVertex = getParent(target);
        if (markov) {
            for (Iterator it = edges(source); it.hasNext();) {
                Edge edge = (Edge) it.next();
                // Only an edge carrying the Markov source key blocks a new one. A plain edge
                // between the same ports does not.
                if (edge.getTarget() == target && edge.getAttributes().get(sourceKey) != null) {
                    return null;
                }
            }
        }
        DefaultEdge edge = new DefaultEdge();
        Map attributes = edge.getAttributes();
        attributes.put(sourceKey, sourceVertex);
        attributes.put(targetKey, targetVertex);
        GraphConstants.setLineEnd(attributes, GraphConstants.ARROW_CLASSIC);
        GraphConstants.setEndFill(attributes, true);
        GraphConstants.setEditable(attributes, false);
        GraphConstants.setDisconnectable(attributes, false);
        if (markov) {
            // Dashes of 5 on and 5 off.
            GraphConstants.setDashPattern(attributes, new float[] { 5f, 5f });
            GraphConstants.setLineColor(attributes, Color.GRAY);
        }
        // The ConnectionSet attaches the edge to both ports in the same insert.
        insert(new Object[] { edge }, null, new ConnectionSet(edge, source, target), null, null);
        return edge;
    }
}
