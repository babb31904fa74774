package com.ai.bayes.model;

/**
 * Two values kept together, read through the public fields.
 */
public class Pair<A, B> {
    /**
     * Pair has no equals or hashCode, so two pairs compare by identity.
     */
    public final A fst;
    public final B snd;

    public Pair(A fst, B snd) {
        this.fst = fst;
        this.snd = snd;
    }

    @Override
    public String toString() {
        return "(" + fst + ", " + snd + ")";
    }
}
