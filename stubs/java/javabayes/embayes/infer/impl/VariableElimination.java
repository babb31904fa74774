/*
 * Stand-in for the javabayes library: exact inference by variable elimination (internal part,
 * written for this project; not the original library).
 */
package javabayes.embayes.infer.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javabayes.embayes.data.BayesNet;
import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.embayes.infer.Inference;

/**
 * Computes each marginal from scratch with the current evidence and tables: the tables of the query, the
 * observed variables and their ancestors are multiplied (evidence fixed), every other variable is summed out
 * (smallest factor first), and the result is normalised once.
 */
class VariableElimination implements Inference {
    private final BayesNet bayesNet;

    VariableElimination(BayesNet bayesNet) {
        this.bayesNet = bayesNet;
    }

    public CategoricalProbability marginal(String variableName) {
        CategoricalVariable query = bayesNet.getVariable(variableName);
        if (query == null)
            throw new IllegalArgumentException("unknown variable " + variableName);
        double[] result = new double[query.getCategories().length];
        CategoricalVariable[] target = new CategoricalVariable[] { query };
        if (query.isObserved()) {
            result[query.indexOfCategory(query.getObservedCategory())] = 1.0;
            return new CategoricalProbability(target, result);
        }
        // the query, the evidence and their ancestors; the other tables sum to 1
        Set<CategoricalVariable> relevant = new LinkedHashSet<CategoricalVariable>();
        List<CategoricalVariable> open = new ArrayList<CategoricalVariable>();
        open.add(query);
        for (CategoricalVariable v : bayesNet.getVariables()) {
            if (v.isObserved())
                open.add(v);
        }
        while (!open.isEmpty()) {
            CategoricalVariable v = open.remove(open.size() - 1);
            if (relevant.add(v)) {
                CategoricalVariable[] family = v.getProbability().getVariables();
                for (int i = 1; i < family.length; i++)
                    open.add(family[i]);
            }
        }
        List<Factor> factors = new ArrayList<Factor>();
        Set<CategoricalVariable> hidden = new LinkedHashSet<CategoricalVariable>();
        for (CategoricalVariable v : relevant) {
            Factor f = Factor.of(v.getProbability());
            factors.add(f);
            hidden.addAll(f.vars);
        }
        hidden.remove(query);
        while (!hidden.isEmpty()) {
            CategoricalVariable next = cheapest(hidden, factors);
            hidden.remove(next);
            Factor product = null;
            for (int i = factors.size() - 1; i >= 0; i--) {
                if (factors.get(i).vars.contains(next)) {
                    Factor f = factors.remove(i);
                    product = product == null ? f : product.times(f);
                }
            }
            factors.add(product.sumOut(next));
        }
        Factor joint = factors.get(0);
        for (int i = 1; i < factors.size(); i++)
            joint = joint.times(factors.get(i));
        double sum = 0;
        for (double p : joint.values)
            sum += p;
        if (!(sum > 0))
            throw new IllegalStateException("impossible evidence for " + variableName);
        for (int i = 0; i < result.length; i++)
            result[i] = joint.values[i] / sum;
        return new CategoricalProbability(target, result);
    }

    /** The variable whose elimination builds the smallest factor. */
    private static CategoricalVariable cheapest(Set<CategoricalVariable> hidden, List<Factor> factors) {
        CategoricalVariable best = null;
        double bestSize = Double.MAX_VALUE;
        for (CategoricalVariable v : hidden) {
            Set<CategoricalVariable> scope = new LinkedHashSet<CategoricalVariable>();
            for (Factor f : factors) {
                if (f.vars.contains(v))
                    scope.addAll(f.vars);
            }
            double size = 1;
            for (CategoricalVariable s : scope)
                size *= s.getCategories().length;
            if (size < bestSize) {
                bestSize = size;
                best = v;
            }
        }
        return best;
    }
}
