/*
 * Stand-in for the javabayes library (javabayes.embayes.infer.impl.InferBasicFactory),
 * written from the calls of this project; not the original library.
 */
package javabayes.embayes.infer.impl;

import javabayes.embayes.data.BayesNet;
import javabayes.embayes.data.DataFactory;
import javabayes.embayes.infer.InferFactory;
import javabayes.embayes.infer.Inference;

public class InferBasicFactory implements InferFactory {
    private static final InferBasicFactory INSTANCE = new InferBasicFactory();

    public static InferFactory getInstance(DataFactory dataFactory) {
        return INSTANCE;
    }

    public Inference newInference(BayesNet bayesNet) {
        return new VariableElimination(bayesNet);
    }
}
