/*
 * Stand-in for the javabayes library (javabayes.embayes.data.impl.DataBasicFactory),
 * written from the calls of this project; not the original library.
 */
package javabayes.embayes.data.impl;

import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.embayes.data.DataFactory;

public class DataBasicFactory implements DataFactory {
    private static final DataBasicFactory INSTANCE = new DataBasicFactory();

    public static DataFactory getInstance() {
        return INSTANCE;
    }

    public CategoricalVariable newCategoricalVariable(String name, String[] categories) {
        return new CategoricalVariable(name, categories);
    }

    public CategoricalProbability newCategoricalProbability(CategoricalVariable variable, double[] values) {
        return new CategoricalProbability(new CategoricalVariable[] { variable }, values);
    }

    public CategoricalProbability newCategoricalProbability(CategoricalVariable child, CategoricalVariable[] parents,
            double[] values) {
        CategoricalVariable[] variables = new CategoricalVariable[parents.length + 1];
        variables[0] = child;
        System.arraycopy(parents, 0, variables, 1, parents.length);
        return new CategoricalProbability(variables, values);
    }
}
