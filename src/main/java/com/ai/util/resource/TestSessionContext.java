/*
 * An in-memory SessionContext that keeps attributes in a ConcurrentHashMap under a fixed numeric
 * id and logs each read and write. cloneContext yields a new context with the same id and a copy
 * of the entries, though the value objects stay shared.
 */
package com.ai.util.resource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unchecked")
public class TestSessionContext implements SessionContext {
    private static final Log m_log = LogFactory.getLog(TestSessionContext.class);
    
    private Map map = new ConcurrentHashMap();

    private Long id;
    
    public TestSessionContext(long id) {
        this.id = new Long(id);
    }
    
    public Long getId() {
        return id;
    }
    
    /**
     * Returns the live map, so changes made through it skip the logging in setAttribute.
     */
    public Map getAllAttributes() {
        return map;
    }
    
    /**
     * Null values are dropped with a warning, and any earlier value for the name stays in place. A
     * null name still reaches put and throws NullPointerException.
     */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            m_log.warn("ID[" + id + "] setAttribute is null");
            return;
        }
        m_log.debug("ID[" + id + "] setAttribute(" + name + "," + value.toString() + ")");
        map.put(name, value);
    }

    /**
     * Since null values are never stored, a missing name and a null result are the same case here,
     * and both return defaultValue.
     */
    public Object getAttribute(String name, Object defaultValue) {
        m_log.debug("ID[" + id + "] getAttribute(" + name + ")");
        Object result = map.get(name);
        if (result == null)
            result = defaultValue;
        m_log.debug("ID[" + id + "] getAttribute(" + name + ") returns: " + result);
        return result;
    }

    public Object getAttribute(String name) {
        return getAttribute(name, null);
    }
    
    /**
     * Gets a map that is immune to changes to the original map.
     */
    private Map<String, Object> getShallowMapCopy() {
        return new ConcurrentHashMap(map);
    }

    /**
     * The map is copied at the time of the call, so later writes to either context do not show in
     * the other.
     */
    public TestSessionContext cloneContext() {
        TestSessionContext testSessionContext = new TestSessionContext(getId());
        testSessionContext.map = getShallowMapCopy();
        return testSessionContext;
    }
}
