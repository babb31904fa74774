/*
 * Stand-in for the javabayes library (javabayes.jb.graph.Node),
 * written from the calls of this project; not the original library.
 */
package javabayes.jb.graph;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

/** A node of the graph; its name is the name of its contents' variable. */
public class Node {
    private ContentsChanceNode contents;
    private Point position = new Point(0, 0);
    final Vector<Edge> parents = new Vector<Edge>();
    final Vector<Edge> children = new Vector<Edge>();

    public String getName() {
        return contents == null ? null : contents.getName();
    }

    /** Renames the node and its variable. */
    public void setName(String name) {
        contents.getVariable().setName(name);
    }

    public Object getContents() {
        return contents;
    }

    public void setContents(ContentsChanceNode contents) {
        this.contents = contents;
        contents.node = this;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    /** A snapshot of the edges into this node, in insertion order, or null when there are none. */
    public Enumeration<Edge> getParents() {
        return parents.isEmpty() ? null : new Vector<Edge>(parents).elements();
    }

    /** A snapshot of the edges out of this node, or null when there are none. */
    public Enumeration<Edge> getChildren() {
        return children.isEmpty() ? null : new Vector<Edge>(children).elements();
    }

    public void addParent(Edge edge) {
        parents.add(edge);
    }

    public void addChild(Edge edge) {
        children.add(edge);
    }

    public boolean isObserved() {
        return contents.getVariable().isObserved();
    }

    /**
     * Adds the edge from -> to (unless it exists) and appends from as the last parent of to's table, copying
     * the old distribution into each of from's states.
     */
    public static Edge connectDirected(Node from, Node to) {
        for (Edge e : to.parents) {
            if (e.getNodeOut() == from)
                return e;
        }
        Edge edge = Edge.getDefaultDirectedEdge(from, to);
        to.addParent(edge);
        from.addChild(edge);
        Tables.addParent(to.contents.getVariable(), from.contents.getVariable());
        return edge;
    }
}
