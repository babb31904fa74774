/*
 * Stand-in for the javabayes library: a factor of the variable elimination (internal part,
 * written for this project; not the original library).
 */
package javabayes.embayes.infer.impl;

import java.util.ArrayList;
import java.util.List;

import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;

/** A table over some variables, row-major (first variable slowest). */
final class Factor {
    final List<CategoricalVariable> vars;
    final int[] cards;
    final double[] values;

    Factor(List<CategoricalVariable> vars) {
        this.vars = vars;
        this.cards = new int[vars.size()];
        int size = 1;
        for (int i = 0; i < cards.length; i++)
            size *= cards[i] = vars.get(i).getCategories().length;
        this.values = new double[size];
    }

    /** The table p with each observed variable fixed at its observed state. */
    static Factor of(CategoricalProbability p) {
        CategoricalVariable[] all = p.getVariables();
        double[] source = p.getValues();
        int[] strides = new int[all.length];
        int size = 1;
        for (int i = all.length - 1; i >= 0; i--) {
            strides[i] = size;
            size *= all[i].getCategories().length;
        }
        if (source.length != size)
            throw new IllegalStateException("table of " + all[0].getName() + " has " + source.length
                    + " values instead of " + size);
        List<CategoricalVariable> free = new ArrayList<CategoricalVariable>();
        List<Integer> freeStrides = new ArrayList<Integer>();
        int base = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i].isObserved()) {
                base += all[i].indexOfCategory(all[i].getObservedCategory()) * strides[i];
            } else {
                free.add(all[i]);
                freeStrides.add(strides[i]);
            }
        }
        Factor f = new Factor(free);
        int[] s = new int[free.size()];
        for (int i = 0; i < s.length; i++)
            s[i] = freeStrides.get(i);
        int[] a = new int[s.length];
        for (int k = 0; k < f.values.length; k++) {
            f.values[k] = source[base + dot(a, s)];
            f.next(a);
        }
        return f;
    }

    Factor times(Factor o) {
        List<CategoricalVariable> union = new ArrayList<CategoricalVariable>(vars);
        for (CategoricalVariable v : o.vars) {
            if (!union.contains(v))
                union.add(v);
        }
        Factor r = new Factor(union);
        int[] sa = stridesFor(union), sb = o.stridesFor(union);
        int[] a = new int[union.size()];
        for (int k = 0; k < r.values.length; k++) {
            r.values[k] = values[dot(a, sa)] * o.values[dot(a, sb)];
            r.next(a);
        }
        return r;
    }

    Factor sumOut(CategoricalVariable v) {
        List<CategoricalVariable> rest = new ArrayList<CategoricalVariable>(vars);
        rest.remove(v);
        Factor r = new Factor(rest);
        int[] s = r.stridesFor(vars);
        int[] a = new int[vars.size()];
        for (int k = 0; k < values.length; k++) {
            r.values[dot(a, s)] += values[k];
            next(a);
        }
        return r;
    }

    /** This factor's strides for each of the given variables (0 for a variable it does not hold). */
    private int[] stridesFor(List<CategoricalVariable> target) {
        int[] s = new int[target.size()];
        for (int i = 0; i < s.length; i++) {
            int j = vars.indexOf(target.get(i));
            if (j >= 0) {
                s[i] = 1;
                for (int m = j + 1; m < cards.length; m++)
                    s[i] *= cards[m];
            }
        }
        return s;
    }

    /** Advances an assignment of this factor's variables (last variable fastest). */
    private void next(int[] a) {
        for (int i = a.length - 1; i >= 0 && ++a[i] == cards[i]; i--)
            a[i] = 0;
    }

    private static int dot(int[] a, int[] s) {
        int index = 0;
        for (int i = 0; i < a.length; i++)
            index += a[i] * s[i];
        return index;
    }
}
