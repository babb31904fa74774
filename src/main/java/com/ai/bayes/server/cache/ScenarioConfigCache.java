package com.ai.bayes.server.cache;

import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.server.search.LuceneSearch;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ScenarioCache is used by connector to keep scenarios in memory
 * 
 * Cache stores scenarioCOnfig in the TreeMap - <scenarioID, ScenarioConfig>
 *
 *
 */
public class ScenarioConfigCache extends ServerCache {
	/**
	 * Keys are increasing Longs from ServerCache, so the TreeMap iterates in the order scenarios
	 * were added; synchronizedMap guards single calls only.
	 */
	private static final Log m_log = LogFactory.getLog(ScenarioConfigCache.class);

	/**
	 * mapScenarios contains connector scenarioConfigs, the map accesed by the key
	 * every object should carry a key to get it from the list
	 */
	private final Map<Long,ScenarioConfig> mapScenarios =
		Collections.synchronizedMap(new TreeMap());

	/**
	 * search fields for the ScenarioCache
	 */
	public final static String SEARCH_SCENARIO_NAME="scenario";
	public final static String SEARCH_RESOURCE_NAME="resource";
	
	/**
	 * search object will keep all scenario keys in very fast search
	 */
	private static LuceneSearch scenarioSearch = LuceneSearch.getInstance();

	/**
	 * Return set of the Map.Entry objects that contains scenarios and IDs where they are
	 * registered in the map
	 * @return set of map entries
	 */
	public Set<Map.Entry<Long,ScenarioConfig>> getEntrySet() {
		return mapScenarios.entrySet();
	}

	/**
	 * get reference to the map that keeps data
	 * @see com.ai.bayes.server.cache.ServerCache#getCache()
	 */
	protected Map getCache() {
		return mapScenarios;
	}

	@Override
	protected String getDescription() {
		return "Scenario config cache";
	}

	/**
	 * remove object from the map by key, and erase it
	 * from the search.
	 *
	 * @param key
	 * @return boolean operation result
	 * @throws Exception
	 */
	public boolean removeFromCacheAndSearch(Long key) throws Exception {
		// erase from the search
		scenarioSearch.removeEntryThatStartsWith(SEARCH_SCENARIO_NAME, "key("+key+")" );
		// Both fields are cleared before the map entry; if a search removal throws, the scenario
		// stays in the cache.
		scenarioSearch.removeEntryThatStartsWith(SEARCH_RESOURCE_NAME, "key("+key+")" );

		return removeFromCache(key);
	}
	
	/**
	 * add object to the map
	 * Also add to the search
	 * 
	 * @param scenarioConfig
	 * @return Long key
	 */
	public synchronized Long addScenarioToCache(
			ScenarioConfig scenarioConfig) {
		// Synchronized on this cache, the same lock addToCache takes, so key assignment and
		// indexing of one scenario are not interleaved with another add.
		m_log.debug("addScenarioToCache: "+scenarioConfig.toString());
		// add to the cache and update info
		Long key = addToCache(scenarioConfig);
		// add indexes to the resource name for fast search
		try { 
			// A null resource is indexed as "not defined", so such scenarios can still be found
			// under that text.
			String res = scenarioConfig.getResource() == null ?
					"not defined" :
					scenarioConfig.getResource().toString();
			
			// index scenario name and resource under their search fields
			String[] searchFields = {SEARCH_SCENARIO_NAME,SEARCH_RESOURCE_NAME};
			String[] content = {scenarioConfig.getName(),res};
			// The content array matches searchFields by position: name under "scenario", resource
			// under "resource".
			scenarioSearch.addEntries(key, searchFields, content);
		} catch (Exception e) {
			// An indexing failure is only logged; the scenario remains cached under its key but
			// may be missing from search.
			m_log.error(e.getLocalizedMessage());
		}
		
		return key; // return key for this scenario
	}
	
	
	/**
	 * find in the list scenario for the resource name that start with some word
	 * @param field search field
	 * @param name, String req by browser like "SYS1_HMM"
	 * @param hits maximum number of search hits
	 * @return Set<ScenarioConfig> one or more of the scenarios that started with the name
	 */
	public Set<ScenarioConfig> getObjectsForRange(String field,String name,int hits) {
		m_log.debug("getObjectsForRange("+field+","+name+","+hits+")");
		SortedSet<ScenarioConfig> set = new TreeSet<ScenarioConfig>();
		List<Long> scenarios =
			scenarioSearch.getKeysForField(field,name,hits);
		//
		// by size
		int tmpNum=0;
		// Search keys may outlive their cache entries; such keys are skipped and not counted
		// toward hits.
		for (Long key:scenarios) {
			if (tmpNum > hits) {
				m_log.debug("skip all further entries");
				break;
			}
			ScenarioConfig sc = (ScenarioConfig)getObject(key);
			if (sc != null) {
				set.add(sc);
				tmpNum++;
			}
			else {
				m_log.warn("`object not found for the key: "+key);
			}
		}
		return set;
	}			
}
