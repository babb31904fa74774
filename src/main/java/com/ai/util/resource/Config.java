/*
 * Loads application settings from the bn.properties file, resolved against the working directory,
 * into per-instance fields and into static state shared by every instance: the server port, the
 * master token, the plugin manager and the BNDefinition registry. init copies each recognized key
 * over its default, builds the plugin manager from the sensors_root directory and registers every
 * sensor and action plugin name. reloadNetworks then registers each file under bif_root and its
 * direct subdirectories as a network. saveBifFile writes a new file into bif_root/download and
 * triggers the same rescan.
 */
package com.ai.util.resource;

import com.ai.bayes.plugins.BNActionPlugin;
import com.ai.bayes.plugins.BNSensorPlugin;
import com.ai.bayes.plugins.BNSensorPluginFactory;
import com.ai.bayes.plugins.BNSensorPluginManager;
import com.ai.bayes.server.bn.BNDefinition;
import com.ai.bayes.server.resources.ClassPathAdder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Config {
	private static final Log m_log = LogFactory.getLog(Config.class);
	private String pluginDirectory = "plugins" + File.separator;
	private String backupDirectory = "backup" + File.separator;
	private String httpServerAddress = "http://203.0.113.10/api";
	private String pluginURL = "http://203.0.113.10/webstart/plugins/plugins-2.0.1.jar";
	/**
	 * Relative path, so it is resolved against the process working directory; init, reloadNetworks
	 * and saveBifFile each read the file again.
	 */
	public static String CONFIG_FILE = "bn.properties";
	private boolean diagnosisMode = false; 
	private int defaultPollingFrequency = 10;

	/**
	 * Static and shared by all instances, so every init resets and refills the same registry that
	 * the getAll methods read.
	 */
	private static BNDefinition bnDefinition = new BNDefinition();
	private static BNSensorPluginManager pluginManager = BNSensorPluginFactory.getPluginManager();
	/**
	 * Static, so the last init that finds server_port decides what getPort returns to every
	 * caller.
	 */
	private static int port = 8080;
	private static String masterToken = null;
	private Properties properties = new Properties();
	private String luceneDirectoryIndex = null;

	/**
	 * Each call builds a new instance and reruns init, which rereads the file and refills the
	 * shared static registry and plugin manager.
	 */
	public static Config getInstance() {
	    return new Config();
	}
	
	/**
	 * Any failure in init, such as a missing file or a bad number, is only logged, so the instance
	 * keeps its defaults plus whatever keys were read before the failure.
	 */
	private Config() {
        try {
            this.init();
        } catch (Exception e) {
            m_log.error(e.getLocalizedMessage());
        }
	};

	public synchronized void init() throws Exception {
		// using file based properties file
		m_log.info("init configuration from " + CONFIG_FILE);
		try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
			properties.load(in);
		}
		bnDefinition.resetAll();
		if (properties.containsKey("plugin_directory")) {
			pluginDirectory = properties.getProperty("plugin_directory");
			m_log.info("Load plugin directory " + pluginDirectory);
		}
		if (properties.containsKey("backup_directory")) {
			backupDirectory = properties.getProperty("backup_directory");
			m_log.info("Load backup directory " + backupDirectory);
		}
		if (properties.containsKey("http_server")) {
			httpServerAddress = properties.getProperty("http_server");
			m_log.info("Load remote server " + httpServerAddress);
		}
		if (properties.containsKey("plugin_URL")) {
			pluginURL = properties.getProperty("plugin_URL");
			m_log.info("Load plugin URL " + pluginURL);
		}
		if (properties.containsKey("diagnosisAlwaysOn")) {
			// parseBoolean yields true only for the text true in any letter case; any other value
			// sets false rather than failing.
			diagnosisMode = Boolean.parseBoolean((String) properties.get("diagnosisAlwaysOn"));
			m_log.info("Load diagnostic mode " + diagnosisMode);
		}
		if (properties.containsKey("defaultPollingFrequency")) {
			// A non-numeric value throws NumberFormatException out of init, so the later keys, the
			// sensors, the actions and the networks are not loaded.
			defaultPollingFrequency = Integer.parseInt((String) properties.get("defaultPollingFrequency"));
			m_log.info("Load defaultPollingFrequency " + defaultPollingFrequency);
		}
      
		if (properties.containsKey("server_port")) {
			port = Integer.parseInt((String) properties.get("server_port"));
			m_log.info("Load server port " + port);
		}
		
		if (properties.containsKey("masterToken")) {
		    masterToken = properties.getProperty("masterToken");
		    // Only the presence of the token is logged, never its value.
		    m_log.info("Load master token");
		}

		if (properties.containsKey("luceneDirectoryIndex")) {
            luceneDirectoryIndex = properties.getProperty("luceneDirectoryIndex");
            m_log.info("Load lucene directory index from  " + luceneDirectoryIndex);
        }
		
		// Load the sensor plugin directory
		File dir = new File(properties.getProperty("sensors_root"));
		// sensors_root has no default: if the key is absent, new File(null) throws
		// NullPointerException out of init. The directory is added to the classpath before the
		// plugin manager is built from the same absolute path.
		ClassPathAdder.addFile(dir);
		m_log.info("Add classpath for sensors " + dir);
		// Replaces the shared static manager, so getAction and getSensor on every instance now
		// look up plugins from this directory.
		pluginManager = BNSensorPluginFactory.getPluginManager(dir.getAbsolutePath());
		for (String sensorName : pluginManager.getMapSensorPlugs().keySet()) {
			// The registered name comes from the plugin's getName, not from the map key that is
			// logged.
			bnDefinition.addDefinition("sensor", pluginManager.getMapSensorPlugs().get(sensorName).getName());
			m_log.info("Add test sensor " + sensorName);
		}
		for (String actionName : pluginManager.getMapActionPlugs().keySet()) {
			bnDefinition.addDefinition("action", pluginManager.getMapActionPlugs().get(actionName).getName());
			m_log.info("Add action sensor " + actionName);
		}
		// Networks are registered last, after the registry has been reset and filled with sensors
		// and actions.
		reloadNetworks();
		m_log.info("Configuration loading done"); 
	}

	/**
	 * Reload the network definition and the classpath of network into the
	 * defintions
	 * 
	 * @throws IOException 
	 */
	private static void reloadNetworks() throws IOException {
	    // Static, so it rereads the file into a local Properties instead of using instance fields;
	    // bif_root must be present, since new File(null) throws NullPointerException.
	    Properties properties = new Properties();
	    // Reload it
	    try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
	        properties.load(in);
	    }

		// Path to bif root
		File dir = new File(properties.getProperty("bif_root"));
		ClassPathAdder.addFile(dir);
		m_log.info("Add BN classpath " + dir);
		// search for a list of child dir AND all bif files
		FileFilter dirFilter = new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory();
			}
		};
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File f) {
				return !f.isDirectory();
			}
		};

		// Only bif_root itself and its direct subdirectories are scanned, not deeper levels.
		// listFiles returns null when the path is not a readable directory, hence the empty-array
		// fallback.
		File[] dirs = dir.listFiles(dirFilter);
		if (dirs == null)
			dirs = new File[0];
		ArrayList<File> files = new ArrayList<File>();
		File[] files1 = dir.listFiles(fileFilter);
		if (files1 != null)
			files.addAll(Arrays.asList(files1));
		else
			m_log.debug("no files found");
		for (File d : dirs) {
			files.addAll(Arrays.asList(d.listFiles(fileFilter)));
			ClassPathAdder.addFile(d);
			m_log.info("Add classpath " + d);
		}

		// add bif files as network
		for (File file : files) {
			// Only the bare file name is registered, so files with the same name in two
			// subdirectories yield the same network name.
			bnDefinition.addDefinition("network", file.getName());
			m_log.info("Add network " + file.getName());
		}

	}
	
	public synchronized void saveBifFile(String name, String content) throws IOException {
	    Properties properties = new Properties();
        // Reload it
        try (FileInputStream in = new FileInputStream(CONFIG_FILE)) {
            properties.load(in);
        }
        
        // Path to bif root
        File dir = new File(properties.getProperty("bif_root"));
        // mkdir creates only the last level, so bif_root must already exist. The name is resolved
        // inside download, and its canonical path must start with the download directory's
        // canonical path plus a separator. A name such as ../x.bif resolves outside that directory
        // and throws IOException before anything is written.
        File dirDownload = new File(dir + File.separator + "download" + File.separator);
        if (!dirDownload.isDirectory())
            dirDownload.mkdir();
        File bifFile = new File(dirDownload, name);
        String downloadPath = dirDownload.getCanonicalPath() + File.separator;
        if (!bifFile.getCanonicalPath().startsWith(downloadPath)) {
            throw new IOException("Invalid bif file name: " + name);
        }
        FileWriter stream = new FileWriter(bifFile);
        BufferedWriter out = new BufferedWriter(stream);
        out.write(content);
        out.close();
        // Clears the list returned by getAllBNNetworks, then reloadNetworks re-adds every file
        // under bif_root, including the new file in download.
        getAllBNNetworks().clear();
        reloadNetworks();
	}

	/**
	 * Like getAllSensors and getAllBNNetworks, returns a new empty list when the registry holds
	 * nothing for the kind, and otherwise the list BNDefinition returns.
	 */
	public ArrayList<String> getAllActions() {
		final ArrayList<String> actions = bnDefinition.getDefinitions("action");
		return actions == null ? new ArrayList<String>() : actions;
	}

	/**
	 * Return all the sensor names
	 */
	public ArrayList<String> getAllSensors() {
		final ArrayList<String> sensors = bnDefinition.getDefinitions("sensor");
		return sensors == null ? new ArrayList<String>() : sensors;
	}

	public ArrayList<String> getAllBNNetworks() {
		final ArrayList<String> networks = bnDefinition.getDefinitions("network");
		return networks == null ? new ArrayList<String>() : networks;
	}

	public BNActionPlugin getAction(String name) {
		return pluginManager.getBNActionPlugin(name);
	}

	public BNSensorPlugin getSensor(String name) {
		return pluginManager.getBNSensor(name);
	}

	/**
	 * Static because port is shared; it stays 8080 until some init reads server_port.
	 */
	public static int getPort() {
		return port;
	}

	public String getPluginDirectory() {
		return pluginDirectory;
	}

	public String getBackupDirectory() {
		return backupDirectory;
	}

	public String getHttpServerAddress() {
		return httpServerAddress;
	}

	public void setPluginDirectory(String pluginDirectory) {
		this.pluginDirectory = pluginDirectory;
	}

	public void setHttpServerAddress(String httpServerAddress) {
		this.httpServerAddress = httpServerAddress;
	}

	public boolean isDiagnosisAlwaysOnMode() {
		return diagnosisMode;
	}

	public int getDefaultPollingFrequency() {
		return defaultPollingFrequency;
	}

	/**
	 * Throws URISyntaxException when pluginURL, whether the default or the plugin_URL value, is
	 * not a valid URI.
	 */
	public URI getPluginURI() throws MalformedURLException, URISyntaxException {
		return new URI(pluginURL);
	}

	/**
	 * Returns null until some init has read a masterToken key.
	 */
	public static String getMasterToken() {
		return masterToken;
	}
	
	public String getLuceneDirectoryIndex() {
		return luceneDirectoryIndex;
	}

}
