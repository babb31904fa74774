/*
 * Stand-in for the javabayes library: a reader of text BIF (internal part, written for this
 * project; not the original library).
 */
package javabayes.jb.io.in;

import java.awt.Point;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javabayes.embayes.data.CategoricalVariable;
import javabayes.embayes.data.DataFactory;
import javabayes.embayes.data.impl.DataBasicFactory;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;

/**
 * Reads text BIF:
 * <pre>
 * network "name" { }
 * variable "A" {
 *     type discrete[2] { "OK", "NOK" };
 *     property "key = value";          // also "position = (x, y)" and "mode = explanation|nature"
 * }
 * probability ( "B" | "A", "C" ) {
 *     table 0.9, 0.1, ...;             // child slowest, last parent fastest
 * }
 * </pre>
 * Names are quoted (escapes \" \\ \n \r) or bare words; commas are optional; // and /* comments are skipped.
 */
public class BIFParser implements InterchangeFormat {
    private static final String PUNCTUATION = "{}()[]|,;";
    private final Reader reader;
    private final Graph graph = new Graph();
    private final DataFactory factory = DataBasicFactory.getInstance();
    private final List<String> tokens = new ArrayList<String>(); // quoted strings keep a leading '"'
    private final List<Integer> lines = new ArrayList<Integer>();
    private final List<String> withTable = new ArrayList<String>();
    private int pos;

    public BIFParser(Reader reader) {
        this.reader = reader;
    }

    public Graph getGraph() throws ParseException {
        return graph;
    }

    public void parse() throws ParseException {
        tokenize();
        keyword("network");
        String name = name();
        graph.setName(name.length() == 0 ? null : name);
        expect("{");
        while (!accept("}")) {
            keyword("property");
            string();
            expect(";");
        }
        while (pos < tokens.size()) {
            if (accept("variable"))
                variable();
            else if (accept("probability"))
                probability();
            else
                throw error("'variable' or 'probability' expected");
        }
    }

    private void variable() throws ParseException {
        String name = name();
        if (graph.getNode(name) != null)
            throw error("variable " + name + " defined twice");
        expect("{");
        List<String> states = null;
        Vector properties = new Vector();
        Node node = new Node();
        boolean explanatory = false;
        while (!accept("}")) {
            if (accept("type")) {
                keyword("discrete");
                expect("[");
                int size = integer();
                expect("]");
                expect("{");
                states = new ArrayList<String>();
                while (!accept("}")) {
                    states.add(name());
                    accept(",");
                }
                if (states.size() != size)
                    throw error("variable " + name + " declares " + size + " states but lists " + states.size());
                expect(";");
            } else {
                keyword("property");
                String property = string();
                expect(";");
                String key = property.indexOf('=') < 0 ? "" : property.substring(0, property.indexOf('=')).trim();
                String value = property.substring(property.indexOf('=') + 1).trim();
                if (key.equals("position")) {
                    Matcher m = Pattern.compile("-?\\d+").matcher(value);
                    if (!m.find())
                        throw error("bad position of " + name + ": " + value);
                    int x = Integer.parseInt(m.group());
                    if (!m.find())
                        throw error("bad position of " + name + ": " + value);
                    node.setPosition(new Point(x, Integer.parseInt(m.group())));
                } else if (key.equals("mode")) {
                    explanatory = value.equals("explanation");
                } else {
                    properties.add(property);
                }
            }
        }
        if (states == null)
            throw error("variable " + name + " has no type");
        ContentsChanceNode contents = new ContentsChanceNode(
                factory.newCategoricalVariable(name, states.toArray(new String[0])));
        contents.setVariableProperties(properties);
        contents.setExplanatory(explanatory);
        node.setContents(contents);
        graph.add(node);
    }

    private void probability() throws ParseException {
        expect("(");
        Node child = node(name());
        if (withTable.contains(child.getName()))
            throw error("second probability block for " + child.getName());
        withTable.add(child.getName());
        List<Node> parents = new ArrayList<Node>();
        if (accept("|")) {
            while (!accept(")")) {
                parents.add(node(name()));
                accept(",");
            }
        } else {
            expect(")");
        }
        expect("{");
        List<Double> table = null;
        // Only a table statement or a property may appear in a probability block in this stub, so
        // a row of values keyed by parent states or a default row, both of which the BIF format of
        // JavaBayes allows, ends here with "'property' expected".
        while (!accept("}")) {
            if (accept("table")) {
                table = new ArrayList<Double>();
                while (!accept(";")) {
                    table.add(number());
                    accept(",");
                }
            } else {
                keyword("property");
                string();
                expect(";");
            }
        }
        CategoricalVariable[] parentVariables = new CategoricalVariable[parents.size()];
        int size = variable(child).getCategories().length;
        for (int i = 0; i < parentVariables.length; i++) {
            Node parent = parents.get(i);
            Edge edge = Edge.getDefaultDirectedEdge(parent, child);
            child.addParent(edge);
            parent.addChild(edge);
            parentVariables[i] = variable(parent);
            size *= parentVariables[i].getCategories().length;
        }
        double[] values = null; // no table: uniform
        if (table != null) {
            if (table.size() != size)
                throw error("table of " + child.getName() + " has " + table.size() + " values instead of " + size);
            values = new double[size];
            for (int i = 0; i < size; i++)
                values[i] = table.get(i);
        }
        variable(child).setProbability(factory.newCategoricalProbability(variable(child), parentVariables, values));
    }

    private static CategoricalVariable variable(Node node) {
        return ((ContentsChanceNode) node.getContents()).getVariable();
    }

    private Node node(String name) throws ParseException {
        Node node = graph.getNode(name);
        if (node == null)
            throw error("unknown variable " + name);
        return node;
    }

    /* ---- tokens ---- */

    /** The whole text of the reader. */
    public static String readAll(Reader reader) throws ParseException {
        StringBuilder text = new StringBuilder();
        try {
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) > 0;)
                text.append(buffer, 0, n);
        } catch (IOException e) {
            throw new ParseException("Cannot read the network: " + e.getMessage());
        }
        return text.toString();
    }

    private void tokenize() throws ParseException {
        String in = readAll(reader);
        int line = 1;
        for (int i = 0; i < in.length();) {
            char c = in.charAt(i);
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (in.startsWith("//", i)) {
                while (i < in.length() && in.charAt(i) != '\n')
                    i++;
            } else if (in.startsWith("/*", i)) {
                int end = in.indexOf("*/", i + 2);
                if (end < 0)
                    throw new ParseException("BIF line " + line + ": unclosed comment");
                for (; i < end + 2; i++)
                    line += in.charAt(i) == '\n' ? 1 : 0;
            } else if (c == '"') {
                StringBuilder s = new StringBuilder("\"");
                int start = line;
                for (i++;; i++) {
                    if (i >= in.length())
                        throw new ParseException("BIF line " + start + ": unclosed string");
                    char d = in.charAt(i);
                    if (d == '"')
                        break;
                    if (d == '\n')
                        line++;
                    if (d == '\\' && i + 1 < in.length()) {
                        d = in.charAt(++i);
                        d = d == 'n' ? '\n' : d == 'r' ? '\r' : d == 't' ? '\t' : d;
                    }
                    s.append(d);
                }
                i++;
                add(s.toString(), start);
            } else if (PUNCTUATION.indexOf(c) >= 0) {
                add(String.valueOf(c), line);
                i++;
            } else {
                int start = i;
                while (i < in.length() && !Character.isWhitespace(in.charAt(i))
                        && PUNCTUATION.indexOf(in.charAt(i)) < 0 && in.charAt(i) != '"')
                    i++;
                add(in.substring(start, i), line);
            }
        }
    }

    private void add(String token, int line) {
        tokens.add(token);
        lines.add(line);
    }

    private ParseException error(String message) {
        String where = pos < tokens.size() ? "BIF line " + lines.get(pos) : "BIF end of input";
        return new ParseException(where + ": " + message);
    }

    /** Consumes the next token if it is this word or punctuation (not a quoted string). */
    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equals(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String punctuation) throws ParseException {
        if (!accept(punctuation))
            throw error("'" + punctuation + "' expected" + found());
    }

    private void keyword(String word) throws ParseException {
        if (!accept(word))
            throw error("'" + word + "' expected" + found());
    }

    private String found() {
        return pos < tokens.size() ? ", found '" + tokens.get(pos).replaceFirst("^\"", "") + "'" : "";
    }

    /** A quoted string or a bare word. */
    private String name() throws ParseException {
        if (pos >= tokens.size() || (tokens.get(pos).length() == 1 && PUNCTUATION.indexOf(tokens.get(pos)) >= 0))
            throw error("name expected" + found());
        String token = tokens.get(pos++);
        return token.startsWith("\"") ? token.substring(1) : token;
    }

    private String string() throws ParseException {
        if (pos >= tokens.size() || !tokens.get(pos).startsWith("\""))
            throw error("quoted string expected" + found());
        return tokens.get(pos++).substring(1);
    }

    private double number() throws ParseException {
        try {
            return Double.parseDouble(tokens.get(pos++));
        } catch (RuntimeException e) {
            pos--;
            throw error("number expected" + found());
        }
    }

    private int integer() throws ParseException {
        try {
            return Integer.parseInt(tokens.get(pos++));
        } catch (RuntimeException e) {
            pos--;
            throw error("integer expected" + found());
        }
    }
}
