/*
 * Stand-in for the javabayes library (javabayes.jb.graph.Edge),
 * written from the calls of this project; not the original library.
 */
package javabayes.jb.graph;

/** A directed edge parent (out) -> child (in). */
public class Edge {
    private final Node nodeOut;
    private final Node nodeIn;

    private Edge(Node parent, Node child) {
        this.nodeOut = parent;
        this.nodeIn = child;
    }

    /** A new edge parent -> child; it is not registered at either node. */
    public static Edge getDefaultDirectedEdge(Node parent, Node child) {
        return new Edge(parent, child);
    }

    /** The parent. */
    public Node getNodeOut() {
        return nodeOut;
    }

    /** The child. */
    public Node getNodeIn() {
        return nodeIn;
    }
}
