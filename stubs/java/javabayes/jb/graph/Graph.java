/*
 * Stand-in for the javabayes library (javabayes.jb.graph.Graph),
 * written from the calls of this project; not the original library.
 */
package javabayes.jb.graph;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javabayes.embayes.data.BayesNet;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.jb.io.in.BIFParser;
import javabayes.jb.io.in.InterchangeFormat;
import javabayes.jb.io.in.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** A directed graph of chance nodes. */
public class Graph {
    private static final Log m_log = LogFactory.getLog(Graph.class);
    /** The JSON reader is the application's own InterchangeFormat, found at run time. */
    private static final String JSON_PARSER = "com.ai.bayes.parser.JSONBNParser";
    private String name;
    private final List<Node> nodes = new ArrayList<Node>();

    /**
     * Reads a network in JSON (first non-blank character '{') or in text BIF.
     */
    public static Graph load(Reader reader) throws ParseException {
        String content = BIFParser.readAll(reader);
        boolean json = content.trim().startsWith("{");
        try {
            InterchangeFormat parser;
            if (json) {
                parser = (InterchangeFormat) Class.forName(JSON_PARSER).getConstructor(Reader.class)
                        .newInstance(new StringReader(content));
            } else {
                parser = new BIFParser(new StringReader(content));
            }
            parser.parse();
            return parser.getGraph();
        } catch (ParseException e) {
            throw e;
        } catch (Exception e) {
            m_log.debug("load()", e);
            throw new ParseException("Invalid " + (json ? "JSON" : "BIF") + " network: " + e);
        }
    }

    /** As load(Reader): the content decides the format, whatever the extension says. */
    public static Graph load(String extension, Reader reader) throws ParseException {
        return load(reader);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** A copy of the node list, in insertion order. */
    public Collection<Node> getNodes() {
        return new ArrayList<Node>(nodes);
    }

    /** The node with this (current) name, or null. */
    public Node getNode(String nodeName) {
        for (Node n : nodes) {
            if (n.getName().equals(nodeName))
                return n;
        }
        return null;
    }

    public void add(Node node) {
        nodes.add(node);
    }

    /** Removes the edge at both ends and drops its parent from the child's table; a second call does nothing. */
    public void delete(Edge edge) {
        Node parent = edge.getNodeOut(), child = edge.getNodeIn();
        parent.children.remove(edge);
        if (child.parents.remove(edge)) {
            Tables.removeParent(((ContentsChanceNode) child.getContents()).getVariable(),
                    ((ContentsChanceNode) parent.getContents()).getVariable());
        }
    }

    /** Removes the node and any edge left at it. */
    public void delete(Node node) {
        for (Enumeration<Edge> e = node.getParents(); e != null && e.hasMoreElements();)
            delete(e.nextElement());
        for (Enumeration<Edge> e = node.getChildren(); e != null && e.hasMoreElements();)
            delete(e.nextElement());
        nodes.remove(node);
    }

    /**
     * A BayesNet over the nodes' own variables (shared, so evidence and tables are seen from both sides).
     * A table that does not match the node's parents and states is replaced by a uniform one.
     */
    public BayesNet convertToBayesNet() throws ConversionException {
        CategoricalVariable[] variables = new CategoricalVariable[nodes.size()];
        for (int i = 0; i < variables.length; i++) {
            Node node = nodes.get(i);
            List<CategoricalVariable> parents = new ArrayList<CategoricalVariable>();
            for (Edge e : node.parents)
                parents.add(((ContentsChanceNode) e.getNodeOut().getContents()).getVariable());
            variables[i] = ((ContentsChanceNode) node.getContents()).getVariable();
            if (Tables.check(variables[i], parents))
                m_log.warn("convertToBayesNet(): table of " + node.getName() + " did not match its parents, made uniform");
        }
        return new BayesNet(name, variables);
    }
}
