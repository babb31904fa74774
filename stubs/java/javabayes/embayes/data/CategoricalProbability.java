/*
 * Stand-in for the javabayes library (javabayes.embayes.data.CategoricalProbability),
 * written from the calls of this project; not the original library.
 */
package javabayes.embayes.data;

/**
 * A table over [child, parent1, ..., parentN]: values[c * R + r] = P(child = c | parent configuration r),
 * child slowest, last parent fastest.
 */
public class CategoricalProbability {
    private final CategoricalVariable[] variables;
    private final double[] values;

    /** values == null gives a uniform distribution over the first variable for every parent configuration. */
    public CategoricalProbability(CategoricalVariable[] variables, double[] values) {
        this.variables = variables.clone();
        if (values == null) {
            int size = 1;
            for (CategoricalVariable v : variables)
                size *= v.getCategories().length;
            values = new double[size];
            java.util.Arrays.fill(values, 1.0 / variables[0].getCategories().length);
        }
        this.values = values;
    }

    public double getValue(int index) {
        return values[index];
    }

    /** The live table. */
    public double[] getValues() {
        return values;
    }

    public void setValue(int index, double value) {
        values[index] = value;
    }

    public CategoricalVariable[] getVariables() {
        return variables.clone();
    }

    public CategoricalVariable getVariable(int index) {
        return variables[index];
    }

    public int numberVariables() {
        return variables.length;
    }

    /** Only the first variable stands before the "|". */
    public int getConditionalBarPosition() {
        return 1;
    }
}
