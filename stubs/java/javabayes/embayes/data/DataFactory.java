/*
 * Stand-in for the javabayes library (javabayes.embayes.data.DataFactory),
 * written from the calls of this project; not the original library.
 */
package javabayes.embayes.data;

public interface DataFactory {
    /** A new, unobserved variable with a uniform prior. */
    CategoricalVariable newCategoricalVariable(String name, String[] categories);

    /** The prior of a root: values in category order. */
    CategoricalProbability newCategoricalProbability(CategoricalVariable variable, double[] values);

    /** A table over [child, parents...], child slowest, last parent fastest. */
    CategoricalProbability newCategoricalProbability(CategoricalVariable child, CategoricalVariable[] parents,
            double[] values);
}
