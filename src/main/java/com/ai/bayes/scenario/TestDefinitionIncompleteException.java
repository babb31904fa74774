/*
 * A checked exception with the same four constructor shapes as Exception, each forwarding the
 * message and cause unchanged; throwing it forces callers to catch or declare it.
 */
package com.ai.bayes.scenario;

public class TestDefinitionIncompleteException extends Exception {

    public TestDefinitionIncompleteException() {
        super();
    }

    public TestDefinitionIncompleteException(String message) {
        super(message);
    }

    public TestDefinitionIncompleteException(String message, Throwable cause) {
        super(message, cause);
    }

    public TestDefinitionIncompleteException(Throwable cause) {
        super(cause);
    }
}
