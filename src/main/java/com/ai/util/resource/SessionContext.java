package com.ai.util.resource;

/**
 * A list of attributes identified by a session id.
 */
public interface SessionContext extends AttributeList {

    /**
     * TestSessionContext always returns a non-null id here.
     */
    public Long getId();
}
