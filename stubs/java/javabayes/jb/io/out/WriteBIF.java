/*
 * Stand-in for the javabayes library (javabayes.jb.io.out.WriteBIF),
 * written from the calls of this project; not the original library.
 */
package javabayes.jb.io.out;

import java.awt.Point;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

/**
 * Writes a graph as text BIF (read back by Graph.load): every name and string quoted, the properties as
 * "key = value" strings, position and mode as properties, each table with the parents in getParents() order,
 * child slowest and last parent fastest.
 */
public class WriteBIF implements WriteFormatter {

    public void write(Writer writer, Graph graph) throws IOException {
        StringBuilder out = new StringBuilder();
        out.append("// Bayesian network in text BIF; tables: child slowest, last parent fastest\n");
        out.append("network ").append(quote(graph.getName() == null ? "" : graph.getName())).append(" {\n}\n");
        for (Node node : graph.getNodes()) {
            ContentsChanceNode contents = (ContentsChanceNode) node.getContents();
            String[] states = contents.getVariable().getCategories();
            out.append("variable ").append(quote(node.getName())).append(" {\n");
            out.append("\ttype discrete[").append(states.length).append("] {");
            for (int i = 0; i < states.length; i++)
                out.append(i == 0 ? " " : ", ").append(quote(states[i]));
            out.append(" };\n");
            for (Object property : contents.getVariableProperties()) {
                String s = property.toString();
                String key = s.indexOf('=') < 0 ? "" : s.substring(0, s.indexOf('=')).trim();
                // position, mode and type are written from the node itself
                if (!key.equals("position") && !key.equals("mode") && !key.equals("type"))
                    property(out, s);
            }
            Point position = node.getPosition();
            property(out, "position = (" + position.x + ", " + position.y + ")");
            property(out, "mode = " + (contents.isExplanatory() ? "explanation" : "nature"));
            out.append("}\n");
        }
        for (Node node : graph.getNodes()) {
            out.append("probability ( ").append(quote(node.getName()));
            Enumeration<Edge> parents = node.getParents();
            for (int i = 0; parents != null && parents.hasMoreElements(); i++)
                out.append(i == 0 ? " | " : ", ").append(quote(parents.nextElement().getNodeOut().getName()));
            out.append(" ) {\n\ttable");
            double[] values = ((ContentsChanceNode) node.getContents()).getProbability().getValues();
            for (int i = 0; i < values.length; i++)
                out.append(i == 0 ? " " : ", ").append(values[i]);
            out.append(";\n}\n");
        }
        writer.write(out.toString());
    }

    private static void property(StringBuilder out, String property) {
        out.append("\tproperty ").append(quote(property)).append(";\n");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
