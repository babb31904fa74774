/*
 * Stand-in for the javabayes library (javabayes.embayes.infer.InferFactory),
 * written from the calls of this project; not the original library.
 */
package javabayes.embayes.infer;

import javabayes.embayes.data.BayesNet;

public interface InferFactory {
    Inference newInference(BayesNet bayesNet);
}
