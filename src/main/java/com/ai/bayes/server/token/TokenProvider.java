/*
 * Holds one Token shared across the process. When the class loads, it adds the configured master
 * token if there is one, then starts a timer that sweeps out expired entries once a minute.
 */
package com.ai.bayes.server.token;

import com.ai.util.resource.Config;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TokenProvider {
    private final static Log m_log = LogFactory.getLog(TokenProvider.class);

    private static final Token tokenInstance = new Token();

    static {
        if(Config.getInstance().getMasterToken()!=null){
        // master token is valid for one year (in seconds)
        tokenInstance.addToken(Config.getInstance().getMasterToken(), 60 * 60 * 24 * 365);
        }
        // Daemon timer, so it does not keep the JVM alive; it runs first with no delay and then
        // every 1000*60 ms, which is 60 seconds.
        new Timer(true).scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				m_log.debug("check expired tokens");
				Long currentTime = System.currentTimeMillis() / 1000;
				
				Set<Map.Entry<String, Long>> entries = tokenInstance.getEntries();
				for (Map.Entry<String, Long> entry : entries) {
					// The test is strict: an entry stored as 1300 survives a sweep at second 1300.
					// An expired token can therefore still pass hasToken for up to a minute.
					if(entry.getValue()<currentTime){
						tokenInstance.removeToken(entry.getKey());
					}
				}
			}
		}, 0,1000*60);
    }

    public static Token getInstance() {
        return tokenInstance;
    }

    private TokenProvider() {
        // Prevent instantiation of this utility class
    }

}
