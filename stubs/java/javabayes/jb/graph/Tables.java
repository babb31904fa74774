/*
 * Stand-in for the javabayes library: table edits behind the graph operations (internal part,
 * written for this project; not the original library).
 */
package javabayes.jb.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;

/** Rewrites a child's table [child, parents...] (child slowest, last parent fastest) after a graph edit. */
final class Tables {
    private Tables() {
    }

    /** Appends parent as the last (fastest) variable; every parent state gets the old row. */
    static void addParent(CategoricalVariable child, CategoricalVariable parent) {
        CategoricalProbability old = child.getProbability();
        List<CategoricalVariable> vars = new ArrayList<CategoricalVariable>(Arrays.asList(old.getVariables()));
        vars.add(parent);
        int k = parent.getCategories().length;
        double[] values = new double[old.getValues().length * k];
        for (int i = 0; i < values.length; i++)
            values[i] = old.getValue(i / k);
        set(child, vars, values);
    }

    /** Drops parent from the table, averaging over its states. Does nothing if it is not there. */
    static void removeParent(CategoricalVariable child, CategoricalVariable parent) {
        CategoricalProbability old = child.getProbability();
        List<CategoricalVariable> vars = new ArrayList<CategoricalVariable>(Arrays.asList(old.getVariables()));
        int j = vars.lastIndexOf(parent);
        if (j < 1)
            return;
        int k = parent.getCategories().length, stride = stride(vars, j);
        double[] values = new double[old.getValues().length / k];
        for (int i = 0; i < old.getValues().length; i++)
            values[i / (k * stride) * stride + i % stride] += old.getValue(i) / k;
        vars.remove(j);
        set(child, vars, values);
    }

    /** Resizes the parent's dimension after its states changed from oldSize; a new state copies the last old one. */
    static void resizeParent(CategoricalVariable child, CategoricalVariable parent, int oldSize) {
        CategoricalProbability old = child.getProbability();
        List<CategoricalVariable> vars = Arrays.asList(old.getVariables());
        int j = vars.indexOf(parent);
        if (j < 1)
            return;
        if (oldSize == 0) { // no old rows: uniform, as for a new parent
            set(child, vars, null);
            return;
        }
        int k = parent.getCategories().length, stride = stride(vars, j);
        double[] values = new double[old.getValues().length / oldSize * k];
        for (int i = 0; i < values.length; i++) {
            int high = i / (k * stride), state = i / stride % k, low = i % stride;
            values[i] = old.getValue((high * oldSize + Math.min(state, oldSize - 1)) * stride + low);
        }
        set(child, vars, values);
    }

    /** Replaces the table by a uniform one over [child, parents] if it does not match them; true if replaced. */
    static boolean check(CategoricalVariable child, List<CategoricalVariable> parents) {
        List<CategoricalVariable> vars = new ArrayList<CategoricalVariable>(parents);
        vars.add(0, child);
        CategoricalProbability p = child.getProbability();
        if (vars.equals(Arrays.asList(p.getVariables())) && p.getValues().length == stride(vars, -1))
            return false;
        child.setProbability(new CategoricalProbability(vars.toArray(new CategoricalVariable[0]), null));
        return true;
    }

    /** The product of the state counts of the variables after index j. */
    private static int stride(List<CategoricalVariable> vars, int j) {
        int s = 1;
        for (int m = j + 1; m < vars.size(); m++)
            s *= vars.get(m).getCategories().length;
        return s;
    }

    private static void set(CategoricalVariable child, List<CategoricalVariable> vars, double[] values) {
        child.setProbability(new CategoricalProbability(vars.toArray(new CategoricalVariable[0]), values));
    }
}
