/*
 * Pushes each broadcast scenario's configuration as a named server-sent event when a client
 * connects. Connections are throttled by one time window shared by all of them: a connection is
 * served only if at least period seconds have passed since the last served one. Scenarios whose
 * lookup or serialization fails are dropped from the broadcast list.
 */
package com.ai.bayes.server.servlet;

import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.server.cache.ScenarioCacheFactory;
import com.ai.bayes.server.cache.ScenarioConfigCache;
import com.ai.bayes.server.json.JSONBayesUtil;
import com.ai.util.resource.Config;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Event source servlet that sends the configuration of each scenario in the
 * broadcast list, at most once per polling period.
 */
public class ScenarioEventServlet extends EventSourceServlet {

	private static final Log m_log = LogFactory.getLog(EventSourceServlet.class);

	ScenarioConfigCache scenarioConfigCache = ScenarioCacheFactory.getScenarioCache();
	Set<Long> broadcastEvents = ScenarioCacheFactory.getBroadcastList();
	final String eventName = "event-";
	/**
	 * Seconds since the epoch, starting at class load, so connections within the first period
	 * after loading emit nothing.
	 */
	static Long lastTimeFired = System.currentTimeMillis()/1000;
	Long currentTime;
	int period = Config.getInstance().getDefaultPollingFrequency();
	
	@Override
	public void init() throws ServletException {
		super.init();
		String eventPeriodParam = getServletConfig().getInitParameter("eventPeriod");
		if(eventPeriodParam!=null){
			// The eventPeriod init parameter overrides the configured default; a non-numeric value
			// makes init throw NumberFormatException.
			period =  Integer.parseInt(eventPeriodParam);
		}
	}
	
	@Override
	protected EventSource newEventSource(HttpServletRequest request) {
		return new EventSource() {

			@Override
			public void onOpen(EventSource.Emitter emitter) throws IOException {
				
				synchronized (ScenarioEventServlet.class) {
					currentTime = System.currentTimeMillis()/1000;
					// Example with period 5: last fired at 100, a connection at 103 gives 3 < 5
					// and returns; one at 105 fires and sets lastTimeFired to 105.
					if((currentTime- lastTimeFired)<period) return;			
					lastTimeFired = currentTime;			
				}
				
				m_log.debug("check if there are events to broadcast");
				// Iterating over a copy lets failing entries be removed from broadcastEvents
				// inside the loop.
				Long[] list = broadcastEvents.toArray(new Long[broadcastEvents.size()]);
				
				for(Long event: list){
					
					try {
						ScenarioConfig scenario = (ScenarioConfig) scenarioConfigCache.getObject(event);
						String data = JSONBayesUtil.getScenarioConfigAsJSON(scenario).toJSONString();
	
						String name = eventName + scenario.getID();
						m_log.debug("sending event " + name + ": " +  data);
	
						emitter.event(name, data);
					} catch (IOException e) {
						// Emitter IOExceptions propagate to the caller, while any other failure
						// removes the scenario so it is not sent again.
						throw e;
					} catch (Exception e) {
						m_log.error(e.getMessage());
						m_log.warn("removing event ["+ event + "] from the list");
						broadcastEvents.remove(event);
					}
				}									
			}

			@Override
			public void onClose() {
			}
		};
	}
}
