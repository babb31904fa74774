package com.ai.util.resource;

/**
 * Has methods to get and retrieve attribute values. Typical examples, HTTP
 * session, thread local variables, ...
 */
public interface AttributeList {
    /**
     * Overwrites any value already stored under name.
     */
    public void setAttribute(String name, Object value);

    /**
     * defaultValue is the fallback when name has no value, as TestSessionContext shows.
     */
    public Object getAttribute(String name, Object defaultValue);
}
