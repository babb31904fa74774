package com.ai.bayes.server.cache;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ServerCache is a implemetation of cache on the connector side
 * Cache keeps objects under increasing Long keys, e.g.
 *
 * ScenarioConfigCache 1..n of the ScenarioConfig objects
 *
 */
public abstract class ServerCache {
	private static final Log m_log = LogFactory.getLog(ServerCache.class);

	// cache current key
	private AtomicLong atomicLong = new AtomicLong(0l);


	/**
	 * abstract method that returns map where we can put any object
	 * @return Map
	 */
	protected abstract Map getCache();

	/**
	 * Return description of the cache
	 * @return description
	 */
	protected abstract String getDescription();


	/**
	 * Add object to the cache. If the object exposes a setID(Long) method,
	 * the new key is set on the object before registering it
	 *
	 * @param value Object to add
	 * @return Long key that correspond to the place where this object sit in the map
	 */
	public synchronized Long addToCache(Object value) {

		// keep key for this scenario
		Long key = atomicLong.incrementAndGet();
		// value must be non-null; toString is called on it. The key is taken before this, so keys
		// start at 1.
		m_log.info("Add to cache "+getDescription()+" ["+ key+ "]="+value.toString());

		try {
			 // Only a public setID taking a Long matches; otherwise a warning is logged and the
			 // object is stored without an ID.
			 Method addIDMethod = value.getClass().getMethod("setID", Long.class);
			 addIDMethod.invoke(value, key);
			 m_log.debug("new ID set on the object: "+key);
		} catch (Exception e) {
			 m_log.warn(e.getLocalizedMessage());
		 }

		// add to the cache
		getCache().put(key, value);
		return key;
	}

	/**
	 * remove from cache by key
	 *
	 * @param key
	 * @return boolean, if key was found and removed from the cache
	 */
	public boolean removeFromCache(Long key){
		m_log.debug("removeFromCache("+key+")");
		Object obj = getCache().get(key);
		if (obj == null) {
			m_log.warn("Remove object from the cache "+getDescription() + " ["+key+"] not found");
			return false;
		}
		else {
			m_log.info("Remove object from the cache "+getDescription() + "["+key+"] "+ obj);
			// A key mapped to null is reported as not found and returns false.
			getCache().remove(key);
			return true;
		}
	}

	/**
	 * Warm up cache by the  collection of objects, as a result
	 * external entity can backup the cache or fill it up with default
	 * values. Each object gets a new key, so all objects that come to
	 * the cache later (after warmcache) have a bigger key
	 *
	 * @param collection
	 * @return Long maxkey, largest key that we have in the cache
	 */
	public synchronized Long warmCache(Collection collection){
		// traverse collection and add objects
		for (Object value:collection) {
			// use addToCache to automaticaly update current ID
			addToCache(value);
		}
		// Returns the largest key ever issued, e.g. a counter at 0 plus three objects gives keys
		// 1, 2 and 3 and returns 3.
		return getCurrentKey();
	}

	/**
	 * Returns maximum key that we have in the cache
	 * @return current key
	 */
	public synchronized Long getCurrentKey(){
		// Keys of removed objects are never reused, so this key may no longer be present in the
		// map.
		return atomicLong.get();
	}

	/**
	 *
	 * @param key
	 * @return Object stored for the key, or null
	 */
	public Object getObject(Long key) {
		return getCache().get(key);
	}

	/**
	 *
	 * @return int, number of scenarios registered in the manager
	 */
	public synchronized int getSize() {
		return getCache().size();
	}

	/**
	 *
	 * @return collection of the scenario values
	 */
	public synchronized Collection getValues() {
		// This is the map's own view, not a copy; later cache changes show through it.
		return getCache().values();
	}


	/**
	 *
	 * @return collection of the scenario keys
	 */
	public synchronized Collection getKeys() {
		return getCache().keySet();
	}

	/**
	 * Find objects registered from the start key on, up to stopInd objects
	 *
	 * @param startInd
	 * @param stopInd
	 * @return SortedSet<Object>
	 */
	public SortedSet<Object> getObjectsForRange(int startInd, int stopInd) {
		m_log.debug("getScenariosForRange("+startInd+","+stopInd+")");
		int tmp=0;
		Long maxKey = getCurrentKey();

		SortedSet<Object> set = new TreeSet<Object>();
		if (maxKey < startInd) {
			m_log.warn("maxim key ["+maxKey+"] < "+startInd+" , returning empty set");
			return set;
		}
		//
		// by size
		for (Long i=new Long(startInd);tmp < stopInd;i++) {
			if (i > maxKey) {
				return set;
			}
			Object obj = getObject(i);
			if (obj != null) {
				// The TreeSet orders by the objects' natural ordering, so stored objects must be
				// mutually comparable.
				set.add(obj); // keep key reference here
				tmp++;
			}
		}
		return set;
	}

}
