/*
 * Holds an immutable threshold test on a probability: an operator code, a threshold and the name
 * of the stop state. isTrue compares a probability with the threshold, and equals and hashCode use
 * all three fields so conditions can be compared or used as keys.
 */
package com.ai.bayes.model;

/**
 * Condition on the probability of the stop state of a target node.
 * Operator code: 0 for greater, 1 for smaller.
 */
public class Condition {
    public static final int GREATER = 0;
    public static final int SMALLER = 1;

    private final double threshold;
    private final int operator;
    private final String stopState;

    public Condition(Number threshold, int operator, String stopState) {
        // The threshold is stored as a double, so any Number type gives the same value. A null
        // threshold throws here.
        this.threshold = threshold.doubleValue();
        this.operator = operator;
        this.stopState = stopState;
    }

    public String getStopState() {
        return stopState;
    }

    public double getThreshold() {
        return threshold;
    }

    public int getOperator() {
        return operator;
    }

    /**
     * The comparison is strict, and any operator other than GREATER is treated as smaller. With
     * GREATER and threshold 0.99, 0.995 is true and 0.99 itself is false.
     */
    public boolean isTrue(double probability) {
        return operator == GREATER ? probability > threshold : probability < threshold;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Condition))
            return false;
        Condition other = (Condition) o;
        // Two null stop states count as equal, so conditions without a state can still match.
        return threshold == other.threshold && operator == other.operator
                && (stopState == null ? other.stopState == null : stopState.equals(other.stopState));
    }

    @Override
    public int hashCode() {
        // The hash combines the same three fields that equals compares.
        return Double.valueOf(threshold).hashCode() * 31 + operator * 7 + (stopState == null ? 0 : stopState.hashCode());
    }

    @Override
    public String toString() {
        return "P(" + stopState + ") " + (operator == GREATER ? ">" : "<") + " " + threshold;
    }
}
