package com.ai.bayes.plugins;

import com.ai.util.resource.Config;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the plugin manager; each directory is loaded once into it.
 */
public class BNSensorPluginFactory {
    private static final Log m_log = LogFactory.getLog(BNSensorPluginFactory.class);

    private static BNSensorPluginManager pluginManager = new BNSensorPluginManager();
    /**
     * Absolute paths are stored so different spellings of one directory load only once.
     */
    private static Set<String> loadedDirectories = new HashSet<String>();

    /**
     * @param dir plugin directory, loaded once it exists unless the manager already holds it; may be null
     */
    public static synchronized BNSensorPluginManager getPluginManager(String dir) {
        // add returns false for a known path, so a directory is loaded only the first time. A path
        // that is not a directory is not recorded and is checked again on the next call.
        if (dir != null && new File(dir).isDirectory() && loadedDirectories.add(new File(dir).getAbsolutePath())) {
            m_log.info("load plugins from " + dir);
            pluginManager.loadFromDirectory(new File(dir));
        }
        return pluginManager;
    }

    public static BNSensorPluginManager getPluginManager() {
        return getPluginManager(null);
    }

    /**
     * Replaces the manager by a new one that holds the plugins of the directory and, through Config, those of
     * sensors_root; Config registers their names again.
     */
    public static synchronized BNSensorPluginManager reloadPluginManager(String dir) {
        // A new manager and an empty set make every directory load again. Callers that still hold
        // the old manager keep its plugins.
        pluginManager = new BNSensorPluginManager();
        loadedDirectories = new HashSet<String>();
        getPluginManager(dir);
        Config.getInstance();
        return pluginManager;
    }
}
