/*
 * Keeps an in-memory table of string tokens, each mapped to an absolute expiry time in epoch
 * seconds, in a ConcurrentHashMap. Tokens are added either under a random UUID or under a value
 * the caller supplies. Callers can then check, remove, clear or iterate them. Expiry is never
 * checked here; it is left to whoever walks getEntries.
 */
package com.ai.bayes.server.token;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Token {
    private final static Log m_log = LogFactory.getLog(Token.class);

    // token -> expiry time in seconds
    private Map<String, Long> tokenMap = new ConcurrentHashMap<String, Long>();

    public synchronized String addToken(int timeout) {
        m_log.debug("add token with timeout " + timeout);
        String token = generateToken();
        // The stored value is a point in time, not a duration: at second 1000 a timeout of 300
        // stores 1300.
        tokenMap.put(token, System.currentTimeMillis() / 1000 + timeout);
        return token;
    }

    private String generateToken() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    public Long removeToken(String key) {
        m_log.debug("remove token");
        return tokenMap.remove(key);
    }

    public boolean hasToken(String key) {
        return tokenMap.containsKey(key);
    }

    public void removeAll() {
        m_log.debug("remove all tokens");
        tokenMap.clear();
    }

    public synchronized int getSize() {
        return tokenMap.size();
    }

    /**
     * This returns the map's live entry view, so removals made while iterating it reach the map
     * without a ConcurrentModificationException.
     */
    public Set<Map.Entry<String, Long>> getEntries() {
        return tokenMap.entrySet();
    }

    public void addToken(String masterToken, int timeout) {
        tokenMap.put(masterToken, System.currentTimeMillis() / 1000 + timeout);
    }


}
