package com.ai.bayes.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class BayesPropertiesUtil {
	
	private static final Log m_log = LogFactory.getLog(BayesPropertiesUtil.class);
	
	public static double getDouble(Vector properties, String startString, double defaultValue)
	{
		String value = getProperty(properties,startString);
		
		if (value == null)
		{
			return defaultValue;
		}
			
		// A present value that does not parse throws NumberFormatException. The default is used
		// only when the key is absent or has no '='.
		return Double.parseDouble(value);
	}

	public static int getInt(Vector properties, String startString, int defaultValue)
	{
		String value = getProperty(properties,startString);
		
		if (value == null)
		{
			return defaultValue;
		}
			
		return Integer.parseInt(value);
	}
	
	public static boolean getBoolean(Vector properties, String startString, boolean defaultValue)
	{
		String value = getProperty(properties,startString);
		
		if (value == null)
		{
			return defaultValue;
		}
			
		// Only "true", ignoring case, gives true. Any other present value gives false, not the
		// default.
		return Boolean.valueOf(value);
	}

	public static String getStringValue(Vector properties, String startString)
	{
		return getProperty(properties,startString);
	}
	
	public static List<String> getStringValues(Vector properties, String startString, String del)
	{
		String value = getProperty(properties,startString);
		if ( value == null){
			return new ArrayList<String>();
		}
		// The delimiter is a set of characters, not a string. Empty tokens are skipped, so "a,
		// b,,c" split on "," gives [a, b, c].
		StringTokenizer stringTokenizer = new StringTokenizer(value, del);
		List<String> stringList = new ArrayList<String>();
		while (stringTokenizer.hasMoreTokens()){
			stringList.add(stringTokenizer.nextToken().trim());
		}
		return stringList;
	}
	

	public static URL getURL(Vector properties, String startString)
	{
		String value = getProperty(properties,startString);
		// The value is resolved as a resource of the context class loader, and the call returns
		// null when no such resource exists.
		return Thread.currentThread().getContextClassLoader().getResource(value);
	}

	public static String getProperty(Vector properties, String startString) {
		
		int index = getIndexOfProperty(properties, startString);
		if (index >=0) {

			String s = (String) properties.get(index);
			
			if (s.indexOf("=") > -1) {
				
				// The value is everything after the first '=', trimmed. An entry with no '=' reads
				// as null, the same as a missing key.
				return s.substring(s.indexOf("=") + 1).trim();
				
			}
			
			else {
				
				return null;
				
			}
		}
		
		else {
			
			return null;
			
		}
		
	}
	
	public static int getIndexOfProperty(Vector properties, String startString) {
		
		int i = 0;
		// A null vector behaves like an empty one, so every reader returns its "not found" result.
		if (properties == null) return -1;
		Enumeration e = properties.elements();

		while (e.hasMoreElements()) {
			
			String ss = (String)e.nextElement();

			// Entries match by prefix of the trimmed text, and the first match wins, so a key such
			// as "sensor" also matches a later-added "sensorX=..." entry if it comes first.
			if ((ss.trim().startsWith(startString))) {

				return i;

			}

			i++;

		}

		return -1;
		
	}

	@SuppressWarnings("unchecked")
	public static void addProperty(BayesianNetwork bayesianNetwork, String node, String property) {
		
		Vector properties = bayesianNetwork.getProperties(node);

		addProperty(properties, property);
		
	}

	/**
	 * Removes this property's current value and adds and new value
	 * 
	 * @param properties
	 * @param property
	 */
	@SuppressWarnings("unchecked")
	public static void addProperty(Vector properties, String property) {
		
		// The key is the text before the first '='. A property with no '=' makes indexOf return
		// -1, and substring then throws.
		String key = property.substring(0, property.indexOf("=")).trim();
		// Only the first entry matching the key by prefix is removed. The new entry is always
		// appended at the end, so order within the vector is not kept.
		removeProperty(properties, key);
		properties.add(property);
		
	}
	
	public static void removeProperty(BayesianNetwork bayesianNetwork, String node, String property) {
		
		Vector properties = bayesianNetwork.getProperties(node);

		removeProperty(properties, property);
		
	}

	
	/**
	 * Removes this property's current value
	 * 
	 * @param properties
	 * @param startString
	 */
	public static void removeProperty(Vector properties, String startString) {
		int index = getIndexOfProperty(properties, startString);
		if (index >=0) {

			properties.remove(index);
			
		}
	}
	
	/**
	 * This method adds a sensor to monitor. Sensors could be SNMP checks, http checks etc.e.t.c
	 * You should also include description of all the required input parameters needed by the sensor, with values that will be substituted at runtime.
	 * The sensor data will populate attributes of this node.
	 * <example>
	 * Properties requiredProperties = new Properties();<br>
	 * requiredProperties.put("target_url", "http://203.0.113.10:5000/targets");<br>
	 * requiredProperties.put("request_type","get");<br>
	 * requiredProperties.put("target_string", "running");<br>
	 * requiredProperties.put("polling_frequency", "300000");<br>
	 * String sensorName = "httpSensor";<br>
	 * addSensorPlugin(bayesianNetwork, nodeName, sensorName, requiredProperties);<br>
	 * </example>
	 * @param bayesianNetwork
	 * @param node
	 * @param sensorName
	 * @param requiredProperties
	 */
	public static void addSensorPlugin(BayesianNetwork bayesianNetwork, String node, String sensorName, Properties requiredProperties){
		
		addSensorPlugin(bayesianNetwork.getProperties(node), sensorName, requiredProperties);
	}
	
	@SuppressWarnings("unchecked")
	public static void addSensorPlugin(Vector properties, String sensorName, Properties requiredProperties){
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", sensorName);

		JSONArray array = new JSONArray();

		for (Object property : requiredProperties.keySet()) {
			JSONObject obj = new JSONObject();
			obj.put(property, requiredProperties.get(property));
			array.add(obj);
		}

		// The array is stored as its JSON text, so the property holds an encoded string inside the
		// object. getPropertyAsJSONArray decodes it again.
		jsonObject.put("requiredProperties", array.toJSONString());

		addProperty(properties, "sensor" + "="
				+ jsonObject.toJSONString());

	}
	
	/**
	 * This method adds an action to be run as a response to the node of network transitioning to the target state.
	 * You should also include description of all the required input parameters needed by the sensor, with values that will be substituted at runtime.
	 * The sensor data will populate attributes of this node.
	 * <example>
	 * Properties requiredProperties = new Properties();<br>
	 * requiredProperties.put("target_url", "http://203.0.113.10:5000/start");<br>
	 * requiredProperties.put("request_type","post");<br>
	 * requiredProperties.put("request_body", "{\"target_id\":\"345345345\"}");<br>
	 * requiredProperties.put("target_string", "running");<br>
	 * requiredProperties.put("request_header", "content-type:application/json");<br>
	 * requiredProperties.put("polling_frequency", "300000");<br>
	 * String sensorName = "httpActuator";<br>
	 * String[] triggeredStates = {"States.false"}; //We use the namespace.state scheme to describe states<br>
	 * addActionPlugin(bayesianNetwork, nodeName, sensorName, requiredProperties, triggeredStates);<br>
	 * </example>
	 * @param bayesianNetwork
	 * @param node
	 * @param sensorName
	 * @param requiredProperties
	 * @param triggeredStates
	 */
	public static void addActionPlugin(BayesianNetwork bayesianNetwork, String node, String sensorName, Properties requiredProperties, String[] triggeredStates ){
		addActionPlugin(bayesianNetwork.getProperties(node), sensorName, requiredProperties, triggeredStates);
	}
	
	public static void addActionPlugin(BayesianNetwork bayesianNetwork, String node, String sensorName, Properties requiredProperties, String[] triggeredStates, Double probability ){
		addActionPlugin(bayesianNetwork.getProperties(node), sensorName, requiredProperties, triggeredStates, probability);
	}
	
	public static void addActionPlugin(Vector properties, String sensorName, Properties requiredProperties, String[] triggeredStates ){
		addActionPlugin(properties, sensorName, requiredProperties, triggeredStates, null);
	}
	
	/**
	 * Overloaded method that takes into account probability of setting states.
	 * @param properties
	 * @param sensorName
	 * @param requiredProperties
	 * @param triggeredStates
	 * @param probability
	 */
	@SuppressWarnings("unchecked")
	public static void addActionPlugin(Vector properties, String sensorName, Properties requiredProperties, String[] triggeredStates, Double probability ){
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", sensorName);
		// A missing probability is stored as 1.0 rather than left out. getTriggeredProbability
		// also falls back to 1.0 when there is no action or no value.
		if( probability != null)
			jsonObject.put("triggeredProbability", probability);
		else
			jsonObject.put("triggeredProbability", 1.0);

		JSONArray array = new JSONArray();

		for (Object property : requiredProperties.keySet()) {
			JSONObject obj = new JSONObject();
			obj.put(property, requiredProperties.get(property));
			array.add(obj);
		}

		jsonObject.put("requiredProperties", array.toJSONString());
		// json-simple writes a List as a JSON array, so triggeredStates stays a real array, unlike
		// requiredProperties.
		jsonObject.put("triggeredStates", Arrays.asList(triggeredStates));

		addProperty(properties, "action" + "="
				+ jsonObject.toJSONString());

	}
	
	@SuppressWarnings("unchecked")
	public static String getSensorName(BayesianNetwork bayesianNetwork, String node,
			String property) {
		Vector properties = bayesianNetwork.getProperties(node);
		return getSensorName(properties, property);
	}
	
	
	@SuppressWarnings("unchecked")
	public static String getSensorName(Vector properties,
			String property) {
		String p = getProperty(properties, property);
		
		if (p == null){
			return null;
		}
		JSONObject obj;

		try {
			 // Malformed JSON, or a value that is not an object, gives null instead of an
			 // exception.
			 obj = ((JSONObject) new JSONParser().parse(p));
			return (String) obj.get("name");
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Helper method to get the frequency with which the node's sensor should be polled. If null is returned the sensor should either be run immidiately or does not need repeated polling.
	 * @return
	 */
	public static Long getSensorPollingFrequency(
			BayesianNetwork bayesianNetwork, String node) {
		Vector properties = bayesianNetwork.getProperties(node);
		return getSensorPollingFrequency(properties);
	}
	

	@SuppressWarnings("unchecked")
	public static Long getSensorPollingFrequency(
			Vector properties) {
		// sensor part
		try {
			// With no sensor property this returns null, and array.size() throws. Any failure,
			// including a value that is not a number, is logged and gives null.
			JSONArray array = getPropertyAsJSONArray(properties, "sensor", "requiredProperties");	

			for (int i = 0; i < array.size(); i++) {
				JSONObject o = (JSONObject) array.get(i);

				for (Object key : o.keySet()) {
					if(key.equals("polling_frequency"))
						return Long.valueOf(o.get(key).toString());
				}
			}
		} catch (Exception e) {
			m_log.warn("getSensorPollingFrequency " + e.getMessage());
		}
		
		return null;
	}
	

	/**
	 * Helper meethod that retrieves the triggered state that will cause responds action for the node to execute.
	 * @param bayesianNetwork
	 * @param nodeName
	 * @return
	 * @throws ParseException
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getTriggeredStates(
			BayesianNetwork bayesianNetwork, String nodeName) throws ParseException {
		return getTriggeredStates(bayesianNetwork.getProperties(nodeName));
	}
	@SuppressWarnings("unchecked")
	public static Map<String, String> getConfiguredPlugPropertiesAsMap(Vector p, String plugType) {
		
		Map<String, String> propertyConfiguredMap = new HashMap<String, String>();
		
		JSONArray array = null;
		try {
			array = getPropertyAsJSONArray(p, plugType, "requiredProperties");
		} catch (ParseException e) {
			m_log.error(e.getLocalizedMessage());
			return propertyConfiguredMap;
		}
		
		if (array!=null){
			
			for (int i = 0; i < array.size(); i++) {
				JSONObject o = (JSONObject) array.get(i);
				for (Object name: o.keySet()) {
					// Each element is a single-key object. A key repeated in a later element
					// overwrites the earlier value.
					propertyConfiguredMap.put(name.toString(), o.get(name).toString());
				}
	
			}
		}
		
		return propertyConfiguredMap;
	}
	
	public static JSONArray getPropertyAsJSONArray(Vector p, String key, String property) throws ParseException{
		
		String configuredProperty = getProperty(p, key);
		
		if (configuredProperty == null) {
			//A plugin has gone missing
			m_log.warn("Configured plug type " + key + " not known by the system");
			return null;
		} else {
		
			JSONObject obj = ((JSONObject) new JSONParser().parse(configuredProperty));  
			JSONArray array;
			// either already a JSON array or a JSON string that still needs parsing
			try {
				// addSensorPlugin and addActionPlugin store requiredProperties as a JSON string,
				// not as an array. The cast then fails and the string is parsed a second time
				// below.
				array = ((JSONArray) obj.get(property));
			} catch (Exception e) {
				array = ((JSONArray) new JSONParser().parse((String) obj.get(property)));
			}	
			
			return array;
		
		}
	}
	
	public static ArrayList<String> getTriggeredStates(Vector p )
			throws ParseException {
		
		String configuredProperty = getProperty(p,
				"action");
		
		if (configuredProperty != null) {
		
			JSONObject obj = ((JSONObject) new JSONParser().parse(configuredProperty));
			// The parser returns JSONArray, which extends ArrayList, so this cast holds. The
			// result is null when the node has no action property.
			return (ArrayList) obj.get("triggeredStates");
			
		}
		
		return null;

	}
	
	public static Double getTriggeredProbability(Vector p) throws ParseException{
		String configuredProperty = getProperty(p,
				"action");
		
		if (configuredProperty != null) {
		
			JSONObject obj = ((JSONObject) new JSONParser().parse(configuredProperty));
			// json-simple parses numbers with a fraction or exponent as Double and plain integers
			// as Long. The cast holds only for values written with a decimal point, such as the
			// 1.0 default written by addActionPlugin.
			return obj.get("triggeredProbability")==null?1.0:(Double) obj.get("triggeredProbability");
			
		}
		
		return 1.0;
	}
	
	public static Double getTriggeredProbability(BayesianNetwork bayesianNetwork, String node) throws ParseException {
		return getTriggeredProbability(bayesianNetwork.getProperties(node));
	}
	
	@SuppressWarnings("unchecked")
	public static JSONArray getAllPropertiesAsJSONArray(Vector properties) {
		JSONArray array = new JSONArray();
		Iterator it = properties.iterator();
		while (it.hasNext()) {
			String s = (String) it.next();
			// The limit of 2 keeps any '=' inside the value. For example, "sensor={\"a\":\"x=y\"}"
			// gives name "sensor" and the whole JSON as the value. An entry with no '=' gets "".
			String[] st = s.trim().split("=", 2);
			String propertyName = st[0];
			String propertyValue = st.length > 1 ? st[1] : "";
			JSONObject obj = new JSONObject();
			obj.put(propertyName, propertyValue);
			array.add(obj);
		}
		return array;
	}
	private static final String PLUGIN_RUNTIME_RAW_DATA = "runtime_raw_data";
	private static final String PLUGIN_NODE_RUNTIME_RAW_DATA = "runtime_node_provider";
	
	/**
	 * Stores the runtime raw data of each node as a JSON array property.
	 * @param properties
	 * @param rawDataProperties
	 */
	@SuppressWarnings("unchecked")
	public static void addRuntimeRawDataForPlugin(Vector properties, Map<String,Properties> rawDataProperties) {

				
		JSONArray jsonArray = new JSONArray();
		
		for (Map.Entry<String,Properties> entry : rawDataProperties.entrySet()) {
			JSONObject jsonObject = new JSONObject(); 
			jsonObject.put("node", entry.getKey());
			JSONArray array = new JSONArray();
			for (Object property: entry.getValue().keySet()){
				JSONObject obj = new JSONObject();
				obj.put(property, entry.getValue().get(property));
				array.add(obj);
			}
			
			// Unlike the sensor and action plugins, the nested array is stored directly rather
			// than as JSON text, so it is read back with a plain cast.
			jsonObject.put(PLUGIN_RUNTIME_RAW_DATA, array);
			
			jsonArray.add(jsonObject);
		}
		
		addProperty(properties, PLUGIN_NODE_RUNTIME_RAW_DATA+ "="
				+ jsonArray.toJSONString());

	}

	public static Map<String,Properties> getRuntimeRawDataForPluginAsMap(Vector p) {
		Map<String,Properties> propertyConfiguredMap = new HashMap<String,Properties>();
		
		
		// A missing property or unparseable JSON gives an empty map, never null.
		String res = getProperty(p, PLUGIN_NODE_RUNTIME_RAW_DATA);
		if(res==null){
			m_log.error("property "+PLUGIN_NODE_RUNTIME_RAW_DATA+" not found");
			return propertyConfiguredMap;
		}
		JSONArray array = null;
		try {
			array = (JSONArray) new JSONParser().parse(res);
		} catch (ParseException e) {
			m_log.error(e.getMessage());
			return propertyConfiguredMap;
		}
		
		if (array!=null){
			
			for (int i = 0; i < array.size(); i++) {
				JSONObject o = (JSONObject) array.get(i);
				String node = (String) o.get("node");
				Properties properties = new Properties();
				JSONArray array1 = (JSONArray)o.get(PLUGIN_RUNTIME_RAW_DATA);
				for (Object obj: array1) {
					JSONObject oo = (JSONObject)obj;
					for (Object key : oo.keySet()) {
						properties.put(key.toString(), oo.get(key));   			 
					}
				}
			
				// A node that appears twice in the stored array keeps only its last set of
				// properties.
				propertyConfiguredMap.put(node, properties);
			}
		}
		
		return propertyConfiguredMap;
	}

}
