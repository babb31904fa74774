/*
 * Stand-in for the javabayes library (javabayes.embayes.data.BayesNet),
 * written from the calls of this project; not the original library.
 */
package javabayes.embayes.data;

/**
 * A named set of variables; each variable carries its own table.
 */
public class BayesNet {
    private String name;
    private final CategoricalVariable[] variables;

    public BayesNet(String name, CategoricalVariable[] variables) {
        this.name = name;
        this.variables = variables.clone();
    }

    /** The variable with this (current) name, or null. */
    public CategoricalVariable getVariable(String variableName) {
        for (CategoricalVariable v : variables) {
            if (v.getName().equals(variableName))
                return v;
        }
        return null;
    }

    public CategoricalVariable[] getVariables() {
        return variables.clone();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
