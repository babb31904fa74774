/*
 * Finds sensor and action plugin classes in jar files and keeps one shared instance of each, keyed
 * by the name the plugin reports. loadFromURI and loadFromDirectory resolve the jars, and loadJar
 * lists their classes and registers every public concrete class that implements one of the two
 * plugin interfaces. For a node, getTestForNodeWithProperties and getActionForNodeWithProperties
 * look up the plugin named in its properties and return a fresh instance configured with that
 * node's settings, so the shared instances only act as prototypes.
 */
package com.ai.bayes.plugins;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.scenario.TestCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads the sensor and action plugins found in jars and keeps them by name.
 */
public class BNSensorPluginManager {
    private static final Log m_log = LogFactory.getLog(BNSensorPluginManager.class);

    /**
     * The skip-list maps keep plugins sorted by name and allow reads while another thread loads
     * jars. They reject null keys, which is why the getters check for a null name first.
     */
    private final Map<String, BNSensorPlugin> sensorPlugs = new ConcurrentSkipListMap<String, BNSensorPlugin>();
    private final Map<String, BNActionPlugin> actionPlugs = new ConcurrentSkipListMap<String, BNActionPlugin>();

    /**
     * The live map is returned, so changes made by callers or by later loads are visible through
     * it.
     */
    public Map<String, BNSensorPlugin> getMapSensorPlugs() {
        return sensorPlugs;
    }

    public Map<String, BNActionPlugin> getMapActionPlugs() {
        return actionPlugs;
    }

    /**
     * @return the shared instance of the sensor plugin, null if unknown
     */
    public BNSensorPlugin getBNSensor(String name) {
        return name == null ? null : sensorPlugs.get(name);
    }

    /**
     * @return the shared instance of the action plugin, null if unknown
     */
    public BNActionPlugin getBNActionPlugin(String name) {
        return name == null ? null : actionPlugs.get(name);
    }

    public TestCommand getTestForNode(BayesianNetwork bayesianNetwork, String node) {
        return getTestForNodeWithProperties(bayesianNetwork.getProperties(node));
    }

    /**
     * @param properties node properties
     * @return a new instance of the node's sensor configured with the node's sensor properties, null when the node
     * has no sensor or the sensor is unknown
     */
    public TestCommand getTestForNodeWithProperties(Vector properties) {
        // The plugin name is read with the "sensor" prefix. Nodes without a sensor get null and
        // are not logged.
        String name = BayesPropertiesUtil.getSensorName(properties, "sensor");
        if (name == null) {
            return null;
        }
        BNSensorPlugin plugin = sensorPlugs.get(name);
        if (plugin == null) {
            m_log.warn("sensor plugin " + name + " not found");
            return null;
        }
        // A fresh instance is configured, so one node's property values never leak into the shared
        // prototype or into another node.
        plugin = newInstance(plugin);
        for (Map.Entry<String, String> entry : BayesPropertiesUtil.getConfiguredPlugPropertiesAsMap(properties, "sensor").entrySet()) {
            plugin.setProperty(entry.getKey(), entry.getValue());
        }
        return plugin;
    }

    /**
     * @param properties node properties
     * @return a new instance of the node's action configured with the node's action properties, null when the node
     * has no action or the action is unknown
     */
    public BNActionPlugin getActionForNodeWithProperties(Vector properties) {
        String name = BayesPropertiesUtil.getSensorName(properties, "action");
        if (name == null) {
            return null;
        }
        BNActionPlugin plugin = actionPlugs.get(name);
        if (plugin == null) {
            m_log.warn("action plugin " + name + " not found");
            return null;
        }
        plugin = newInstance(plugin);
        for (Map.Entry<String, String> entry : BayesPropertiesUtil.getConfiguredPlugPropertiesAsMap(properties, "action").entrySet()) {
            plugin.setProperty(entry.getKey(), entry.getValue());
        }
        return plugin;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(T plugin) {
        try {
            // A new instance needs a no-argument constructor. If creation fails, the shared
            // instance is returned instead and later setProperty calls then change that shared
            // object.
            return (T) plugin.getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            m_log.warn("cannot create a new " + plugin.getClass().getName() + ", the shared one is used: " + e);
            return plugin;
        }
    }

    /**
     * Loads the plugins of every jar in the directory.
     */
    public void loadFromDirectory(File dir) {
        // listFiles returns null when dir is not a directory or cannot be read.
        File[] jars = dir.listFiles();
        if (jars == null) {
            m_log.warn("no plugin directory " + dir);
            return;
        }
        for (File jar : jars) {
            // Only plain files ending in .jar are loaded. Subdirectories are not searched.
            if (jar.isFile() && jar.getName().endsWith(".jar")) {
                try {
                    loadJar(jar.toURI().toURL());
                } catch (IOException e) {
                    // A jar that fails is logged and skipped, and the remaining jars still load.
                    m_log.error("cannot load plugins from " + jar + ": " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Loads the plugins from a jar or a directory of jars. A relative file: URI resolves against the working
     * directory.
     */
    public void loadFromURI(URI uri) throws IOException {
        m_log.info("load plugins from " + uri);
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            // An opaque URI such as "file:plugins/a.jar", or one with no scheme, keeps its
            // relative path and so resolves against the working directory. An absolute
            // hierarchical file URI goes through the File(URI) constructor.
            File file = uri.isOpaque() || uri.getScheme() == null ? new File(uri.getSchemeSpecificPart()) : new File(uri);
            if (file.isDirectory()) {
                loadFromDirectory(file);
            } else {
                loadJar(file.toURI().toURL());
            }
        } else {
            // Other schemes, such as http, are read through the URL stream as a single jar.
            loadJar(uri.toURL());
        }
    }

    private void loadJar(URL url) throws IOException {
        List<String> classNames = new ArrayList<String>();
        // The first pass only lists entry names and turns "com/x/Foo.class" into "com.x.Foo". The
        // stream is closed before any class is loaded.
        InputStream in = url.openStream();
        try {
            JarInputStream jar = new JarInputStream(in);
            JarEntry entry;
            while ((entry = jar.getNextJarEntry()) != null) {
                String name = entry.getName();
                if (name.endsWith(".class")) {
                    classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                }
            }
        } finally {
            in.close();
        }
        // The parent loader is the one that loaded the plugin interfaces, so plugin classes see
        // the same BNSensorPlugin and BNActionPlugin types and isAssignableFrom can match them.
        ClassLoader loader = new URLClassLoader(new URL[]{url}, BNSensorPlugin.class.getClassLoader());
        for (String className : classNames) {
            try {
                // Static initializers are not run here. They run only when a matching class is
                // instantiated.
                Class<?> c = Class.forName(className, false, loader);
                if (c.isInterface() || Modifier.isAbstract(c.getModifiers()) || !Modifier.isPublic(c.getModifiers())) {
                    continue;
                }
                // The sensor check comes first, so a class implementing both interfaces is
                // registered only as a sensor. A plugin whose name is already present replaces the
                // earlier one.
                if (BNSensorPlugin.class.isAssignableFrom(c)) {
                    BNSensorPlugin plugin = (BNSensorPlugin) c.getConstructor().newInstance();
                    sensorPlugs.put(plugin.getName(), plugin);
                    m_log.info("sensor plugin " + plugin.getName() + " loaded from " + url);
                } else if (BNActionPlugin.class.isAssignableFrom(c)) {
                    BNActionPlugin plugin = (BNActionPlugin) c.getConstructor().newInstance();
                    actionPlugs.put(plugin.getName(), plugin);
                    m_log.info("action plugin " + plugin.getName() + " loaded from " + url);
                }
            } catch (Throwable e) {
                m_log.debug("skip class " + className + ": " + e);
            }
        }
    }
}
