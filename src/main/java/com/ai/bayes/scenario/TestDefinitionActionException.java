/*
 * A checked exception, so callers must catch or declare it; each of the four constructors passes
 * its message and cause straight to Exception.
 */
package com.ai.bayes.scenario;

public class TestDefinitionActionException extends Exception {

    public TestDefinitionActionException() {
        super();
    }

    public TestDefinitionActionException(String message) {
        super(message);
    }

    public TestDefinitionActionException(String message, Throwable cause) {
        super(message, cause);
    }

    public TestDefinitionActionException(Throwable cause) {
        super(cause);
    }
}
