/*
 * Stand-in for the javabayes library (javabayes.jb.graph.ContentsChanceNode),
 * written from the calls of this project; not the original library.
 */
package javabayes.jb.graph;

import java.util.Enumeration;
import java.util.Vector;

import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.embayes.data.impl.DataBasicFactory;

/** The contents of a chance node: its variable (shared with the BayesNet), properties and mode. */
public class ContentsChanceNode {
    private final CategoricalVariable variable;
    private Vector variableProperties = new Vector();
    private boolean explanatory;
    Node node; // the node holding these contents, set by Node.setContents

    public ContentsChanceNode(CategoricalVariable variable) {
        this.variable = variable;
    }

    /** Contents with a new variable of this name, states OK/NOK and a uniform prior. */
    public static ContentsChanceNode newDefaultContents(String name) {
        return new ContentsChanceNode(DataBasicFactory.getInstance().newCategoricalVariable(name,
                new String[] { "OK", "NOK" }));
    }

    public String getName() {
        return variable.getName();
    }

    public CategoricalVariable getVariable() {
        return variable;
    }

    public CategoricalProbability getProbability() {
        return variable.getProbability();
    }

    /** The live vector of "key = value" strings. */
    public Vector getVariableProperties() {
        return variableProperties;
    }

    public void setVariableProperties(Vector properties) {
        this.variableProperties = properties;
    }

    public boolean isExplanatory() {
        return explanatory;
    }

    public void setExplanatory(boolean explanatory) {
        this.explanatory = explanatory;
    }

    /**
     * Replaces the states. With another number of states this table becomes uniform at the new size and each
     * child's table is resized (a new state takes the rows of the last old one).
     */
    public void setCategories(String[] categories) {
        int oldSize = variable.getCategories().length;
        variable.setCategories(categories);
        if (node != null && categories.length != oldSize) {
            for (Enumeration<Edge> e = node.getChildren(); e != null && e.hasMoreElements();) {
                Node child = e.nextElement().getNodeIn();
                Tables.resizeParent(((ContentsChanceNode) child.getContents()).getVariable(), variable, oldSize);
            }
        }
    }

    public void setUnobserved() {
        variable.setUnobserved();
    }
}
