/*
 * Converts scenario configurations and Bayesian networks to json-simple objects, and parses a JSON
 * request back into a ScenarioConfig. The static methods build JSON; the map form carries an ID,
 * node list and target object, the other form a plain target name and start flag. The constructor
 * reads that second form and builds the input through ScenarioFormInputBuilder. It then attaches
 * sensor and action plugins from an optional "properties" array, and keeps the resulting
 * ScenarioConfig and start flag in a ScenarioConfigWrapper for the two getters.
 * getTestScenarioTarget reads the map form's "target" object and "condition", which
 * ScenarioBackupUtil relies on when restoring backups.
 */
package com.ai.bayes.server.json;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.TestScenarioGoal;
import com.ai.bayes.server.bn.ScenarioFormInput;
import com.ai.bayes.server.bn.ScenarioFormInputBuilder;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONBayesUtil {

	private static final Log m_log = LogFactory.getLog(JSONBayesUtil.class);

	/**
	 * Compared case-insensitively in the constructor, so "Troubleshooting", as written by the
	 * serializers, also matches; any other value, or a missing type, counts as diagnosis.
	 */
	private static final String TROUBLESHOOTING_TYPE = "troubleshooting"; // otherwise, diagnosis
	
	/**
	 * Handles a greeting and returns a html
	 * @return html greeting
	 */
	public static String handleGreetingAsHTML() {
		return "<h>Bayesian Network</h>";
	}
	
	/**
	 * 
	 * @param scenario
	 * @return jsonObject representing scenario
	 */
	public static JSONObject getScenarioConfigAsJSON(ScenarioConfig scenario) {
		// Delegates to the keyed overload using the scenario's own ID as the "ID" value.
		return getScenarioConfigAsJSON(scenario.getID(), scenario);
	}
	
	/**
	 * Non-static inner class, so it can only be created from an instance, which the constructor
	 * does as its last step.
	 */
	protected class ScenarioConfigWrapper {
		// Simple Wrapper/field class, which is used by Constructor JSONBayesUtil() to return the ScenarioConfig, along with a start flag: 
		ScenarioConfig scenarioConfig;
		Boolean toStart = Boolean.valueOf(false);
		public ScenarioConfigWrapper(ScenarioConfig scenarioConfig, Boolean toStart) {
			this.scenarioConfig = scenarioConfig;
			this.toStart = toStart;
		}
	}


	/**
	 * Builds the full map form, including ID, status, condition, the target's most likely state, a
	 * "nodes" array of JSONNode entries and the network text. Status and condition are
	 * dereferenced unconditionally, so both must be non-null.
	 */
	public static JSONObject getScenarioConfigAsJSON(Long key, ScenarioConfig scenarioConf) {
		m_log.debug("getScenarioConfigAsJSON("+key+") "+scenarioConf.getName());

		BayesianNetwork bayesianNetwork = scenarioConf.getBayesianNetwork();
		String targetNode = scenarioConf.getTestScenarioInput().getTestScenarioGoal().getTargetNode();
		String name = scenarioConf.getName();
		Condition condition = scenarioConf.getTestScenarioInput().getTestScenarioGoal().getCondition();

		JSONObject obj = new JSONObject();
		// A null key is written as -1 rather than omitted.
		obj.put("ID", Long.valueOf(key==null?-1L:key));
		obj.put("name", name);
		obj.put("status", scenarioConf.getScenarioStatus().toString());
		obj.put("type", scenarioConf.isTroubleShooting()?"Troubleshooting":"Diagnosis");
		obj.put("resource", scenarioConf.getResource());
		obj.put("frequency", scenarioConf.getTestFrequency());
		obj.put("alwaysOn", scenarioConf.getTestScenarioInput().getTestScenarioGoal().isAlwaysOn());

		JSONObject conditionObj = new JSONObject();
		conditionObj.put("stopState", condition.getStopState());
		conditionObj.put("threshold", condition.getThreshold());
		conditionObj.put("operator", condition.getOperator());

		obj.put("condition", conditionObj);

		if (targetNode != null) {
			JSONObject tObj = new JSONObject();
			tObj.put("name", targetNode);
			tObj.put("state", bayesianNetwork.getMostLikelyState(targetNode));
			String mostLikelyState = bayesianNetwork.getMostLikelyState(targetNode);
			double prob =  bayesianNetwork.queryProbabilityValue(targetNode,  mostLikelyState);
			// Rounds to five decimals: 0.123456 becomes 12345.6, rounds to 12346, and divides back
			// to 0.12346.
			prob= new Double(Math.round(100000*prob))/100000;
			tObj.put("probability", prob);
			obj.put("target", tObj);

			// Next commands are emitted only when a target node exists, so clients must treat
			// "commands" as optional.
			obj.put("commands", JSONBayesUtil.arrayToJSONString(scenarioConf.getAvailableNextCommands().toArray()));
		}

		JSONArray array = new JSONArray();
		for (String node : bayesianNetwork.getAllNodes()) {
			array.add(new JSONNode(bayesianNetwork, node));
		}
		obj.put("nodes", array);

		////////////////////////////// add rawData here -> send Raw  Data
		if (scenarioConf.getMapTestResult() != null) {
			// Each raw test result becomes its own one-key object, e.g. {"cpu":0.7}, giving an
			// array of single-entry maps rather than one merged map.
			array = new JSONArray();
			for (Map.Entry<String, Object> key1: scenarioConf.getMapTestResult().entrySet() ) {
				JSONObject obj1 = new JSONObject();
				obj1.put(key1.getKey(), key1.getValue());
				array.add(obj1);
			}
			obj.put("rawData", array );
		}
		obj.put("network", scenarioConf.getBayesianNetwork().toJSONString());

		return obj;
	}
	
	
	
	/**
	 * Produces the shape the constructor parses. "target" is the bare node name, and "start"
	 * carries the given flag. It has no ID, nodes, commands or raw data.
	 */
	public static JSONObject getScenarioConfigAsJSON(ScenarioConfig scenarioConf, Boolean start) {
		m_log.debug("getScenarioConfigAsJSON "+scenarioConf.getName());
		
		String targetNode = scenarioConf.getTestScenarioInput().getTestScenarioGoal().getTargetNode();
		String name = scenarioConf.getName();
		Condition condition = scenarioConf.getTestScenarioInput().getTestScenarioGoal().getCondition();

		JSONObject obj = new JSONObject();
		obj.put("name", name);
		obj.put("status", scenarioConf.getScenarioStatus().toString());
		obj.put("type", scenarioConf.isTroubleShooting()?"Troubleshooting":"Diagnosis");
		obj.put("resource", scenarioConf.getResource());
		obj.put("frequency", scenarioConf.getTestFrequency());
		obj.put("alwaysOn", scenarioConf.getTestScenarioInput().getTestScenarioGoal().isAlwaysOn());

		obj.put("start", start);
		
		JSONObject conditionObj = new JSONObject();
		conditionObj.put("stopState", condition.getStopState());
		conditionObj.put("threshold", condition.getThreshold());
		conditionObj.put("operator", condition.getOperator());

		obj.put("condition", conditionObj);

		obj.put("target", targetNode);
		obj.put("network", scenarioConf.getBayesianNetwork().toJSONString());

		return obj;
	}

	/**
	 * Returns only the "nodes" array, with one JSONNode per node in getAllNodes order, and no
	 * scenario fields.
	 */
	public static JSONObject getBayesianNetworkAsJSON(BayesianNetwork bayesianNetwork) {

		JSONObject obj = new JSONObject();

		JSONArray array = new JSONArray();
		for (String node : bayesianNetwork.getAllNodes()) {
			array.add(new JSONNode(bayesianNetwork, node));
		}
		obj.put("nodes", array);
		return obj;
	}

	/**
	 * Every element must be non-null, because toString is called on each. The result holds
	 * strings, not the original objects.
	 */
	public static JSONArray arrayToJSONString(Object[] array) {

		JSONArray jsonArray = new JSONArray();
		for (Object obj : array) {
			jsonArray.add(obj.toString());
		}
		return jsonArray;
	}
	
	/**
	 * Expects the map form written by the keyed overload. "target" must be an object with "name",
	 * and "condition" must have threshold and operator numbers, or a ClassCastException or
	 * NullPointerException follows.
	 */
	public static TestScenarioGoal getTestScenarioTarget(JSONObject sc) {
		JSONObject targetObj = (JSONObject) sc.get("target");
		JSONObject conditionObj = (JSONObject) sc.get("condition");
		String stopState = (String) conditionObj.get("stopState");
		Number thr =  (Number) conditionObj.get("threshold");
		Number operator =  (Number) conditionObj.get("operator");
		String targetNode = (String) targetObj.get("name");
		String type = (String) sc.get("type");
		// Exact, case-sensitive match against "Troubleshooting"; a missing "type" throws.
		Boolean bType = Boolean.valueOf(type.equals("Troubleshooting"));
		// A missing or non-boolean "alwaysOn" yields false.
		Boolean alwaysOn = Boolean.valueOf( Boolean.TRUE.equals(sc.get("alwaysOn")) );
		
		TestScenarioGoal testScenarioGoal = new TestScenarioGoal(
				targetNode, 
				new Condition(thr.doubleValue(), operator.intValue(), stopState),
				bType.booleanValue(),
				alwaysOn.booleanValue()
				);
		return testScenarioGoal;
	}

	/**
	 * Parses the whole scenario at construction time, so a failed parse or missing field surfaces
	 * as an exception from new rather than from a getter.
	 */
	public JSONBayesUtil(String scenarioConfAsJSON) throws Exception {
		m_log.debug("getScenarioConfig " + scenarioConfAsJSON);

		ScenarioFormInputBuilder scenarioFormInputBuilder = ScenarioFormInput.createBuilder();
		JSONObject jsonObject;
		try {
			jsonObject = (JSONObject) new JSONParser().parse(scenarioConfAsJSON);
		} catch (ParseException e) {
			m_log.error(e.getMessage());
			e.printStackTrace();
			// The ParseException is rethrown after logging, so callers still see the original
			// failure.
			throw e;
		} 

		String name = (String) jsonObject.get("name");
		// Required field; a missing "network" throws a NullPointerException here. The value may be
		// a URL or the network text itself.
		String network = jsonObject.get("network").toString();
		String resource = (String) jsonObject.get("resource");
		String target = (String) jsonObject.get("target");

		JSONObject conditionObj = (JSONObject) jsonObject.get("condition");
		
		String type = (String) jsonObject.get("type");
		Boolean startFlag = (Boolean) jsonObject.get("start");
		// json-simple parses integer literals as Long, so a fractional frequency would fail this
		// cast.
		Long frequency = (Long) jsonObject.get("frequency");
		Boolean alwaysOnFlag = (Boolean) jsonObject.get("alwaysOn");
		// The operator must be an integer literal for the Long cast, while the threshold may be
		// any Number.
		Condition condition = new Condition((Number) conditionObj.get("threshold"), 
				((Long) conditionObj.get("operator")).intValue(), (String) conditionObj.get("stopState") );



		scenarioFormInputBuilder.setName(name);
		try {
			// Tries the value as a URL first; any exception falls back to loading the string as
			// inline network text.
			scenarioFormInputBuilder.setBayesianNetworkURL(network);
		} catch (Exception e) {
			m_log.debug("network defined in the request, try to load the network");
			scenarioFormInputBuilder.setBayesianNetwork(BayesianNetwork.load(network));
		}
		scenarioFormInputBuilder.setTarget(target);
		scenarioFormInputBuilder.setResourceContext(resource);
		scenarioFormInputBuilder.setTroubleshooting(TROUBLESHOOTING_TYPE.equalsIgnoreCase(type));				
		scenarioFormInputBuilder.setCondition(condition);
		if (alwaysOnFlag != null) scenarioFormInputBuilder.setAlwaysOn(alwaysOnFlag.booleanValue());
		// Frequency is applied only to diagnosis scenarios; for troubleshooting the builder keeps
		// whatever default it has.
		if (!TROUBLESHOOTING_TYPE.equalsIgnoreCase(type) && 
				frequency != null)
			scenarioFormInputBuilder.setDiagnosisFrequency(frequency.intValue());

		
		ScenarioFormInput input = scenarioFormInputBuilder.build();

		//////////////////////


		JSONArray jsonArray = (JSONArray) jsonObject.get("properties");
		// Plugins are attached to the network already held by the built input, so they must come
		// after build().
		if ( jsonArray != null && jsonArray.size() > 0) {

			BayesianNetwork bayesianNetwork = input.getBayesianNetwork();
			for ( int i = 0; i < jsonArray.size(); i++) {
				JSONObject  o = (JSONObject ) jsonArray.get(i);

				String node = (String) o.get("node");

				String testName = (String) o.get("test");
				JSONObject testObj = (JSONObject) o.get("testProperties");
				
				String actionName = (String) o.get("action");
				JSONObject actionObj = (JSONObject) o.get("actionProperties");

				// A "test" name adds a sensor plugin whose properties are copied from
				// "testProperties", which is empty when absent.
				if (testName != null) {
					Properties testProperties = new Properties();
					if ( testObj != null)
						for (Object key : testObj.keySet() ) {
							testProperties.put(key, testObj.get(key));
						}
					BayesPropertiesUtil.addSensorPlugin(bayesianNetwork, node, testName, testProperties);
				}
				
				if (actionName != null) {
					Properties actionProperties = new Properties();
					// Stays empty unless the action properties contain a "states" key.
					String[] triggeredStates = new String[0];
					if ( actionObj != null)
					for (Object key : actionObj.keySet() ) {
						// "states" is lifted out as the triggered-state array instead of a
						// property, e.g. {"states":["ok","fail"],"cmd":"x"} gives states [ok,
						// fail] and properties {cmd=x}.
						if ( !"states".equals(key)) {
							actionProperties.put(key, actionObj.get(key));
						} else {
							JSONArray states = (JSONArray) actionObj.get(key);
							triggeredStates = new String[states.size()];
							for ( int k=0; k< states.size(); k++) {
								triggeredStates[k] = (String) states.get(k);
							}
						}
					}
					BayesPropertiesUtil.addActionPlugin(bayesianNetwork, node, actionName, actionProperties, triggeredStates);
				}
			}
		}
		// //////////////////////
		TestScenarioGoal testScenarioGoal = new TestScenarioGoal(
				input.getTarget(), 
				input.getCondition(),
				input.isTroubleshooting(),
				input.isAlwaysOn()
				);

		// Uses the builder's normalised values rather than the raw JSON, so defaults applied by
		// the builder flow into the config.
		ScenarioConfig scenarioConfig = new ScenarioConfig(input.getName(), input.getBayesianNetwork(), testScenarioGoal);
		scenarioConfig.setTestFrequency(input.getFrequency());
		scenarioConfig.setResource(input.getResourceContext());

		// startFlag is null when the request has no "start" key.
		scenarioConfigWrapper = new ScenarioConfigWrapper(scenarioConfig, startFlag);
	}

	public ScenarioConfig getScenarioConfig() {
		return scenarioConfigWrapper.scenarioConfig;
	}

	public Boolean getStartFlag() {
		return scenarioConfigWrapper.toStart;
	}
	
	private ScenarioConfigWrapper scenarioConfigWrapper;

}
