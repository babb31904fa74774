/*
 * Outcome of a repair action: a success flag and the observed state.
 */
package com.ai.bayes.scenario;

public interface ActionResult {
    boolean isSuccess();

    String getObserverState();
}
