package com.ai.bayes.server.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * class returns reference to cache that contains scenario configuration objects
 *
 *
 */
public class ScenarioCacheFactory {
    //
    // cache for scenarios
    //
    static ScenarioConfigCache scenarioConfigCache = new ScenarioConfigCache();

    // keep list of scenarios to broadcast
    static Set<Long> broadcastScenarios = new HashSet<Long>();

    /**
     * returns reference to the ScenarioCache
     *
     * @return ScenarioCache
     */
    public static ScenarioConfigCache getScenarioCache() {
        // One static cache shared by every caller in this class loader.
        return scenarioConfigCache;
    }

    public static Set<Long> getBroadcastList() {
        // Returns the shared set itself, not a copy; callers add and remove scenario IDs directly
        // on it.
        return broadcastScenarios;
    }
}
