/*
 * Stand-in for the javabayes library (javabayes.embayes.infer.Inference),
 * written from the calls of this project; not the original library.
 */
package javabayes.embayes.infer;

import javabayes.embayes.data.CategoricalProbability;

public interface Inference {
    /**
     * P(variable | all observed variables), a table over [variable], computed from the current evidence and
     * tables. Throws a RuntimeException for an unknown name or impossible evidence.
     */
    CategoricalProbability marginal(String variableName);
}
