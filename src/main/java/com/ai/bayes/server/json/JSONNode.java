/*
 * Serializes one node of a Bayesian network as JSON through JSONAware. The two-argument network
 * constructor fills every field once in prepare(), giving the full form: most likely state,
 * explanatory flag, position, parents, children, comment and the sensor and action properties. The
 * name-and-states constructor gives a short form with only the name and bare state names.
 * toJSONString switches on shortForm for the detail fields, and on whether a network is present
 * for the state list.
 */
package com.ai.bayes.server.json;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class JSONNode implements JSONAware {

	private String name;
	private double probability;
	private String mostLikelyState;
	private String[] states;
	Point2D point2D = null;
	private ArrayList<String> parents = new ArrayList<String>();
	private ArrayList<String> children = new ArrayList<String>();
	/**
	 * Also decides which branch toJSONString takes; a true value means bayesianNetwork is null.
	 */
	boolean shortForm = false;
	private BayesianNetwork bayesianNetwork;
	

	public JSONNode(String name, String[] states) {
		this.name = name;
		this.states = states;
		shortForm = true;
	}
	
	public JSONNode(BayesianNetwork bayesianNetwork, String name) {
		this.name = name;
		this.bayesianNetwork = bayesianNetwork;
		prepare();
	}
	
	/**
	 * Snapshots the network at construction, so later changes to the network do not update these
	 * fields. States are still queried live in toJSONString.
	 */
	private void prepare() {
		probability = bayesianNetwork.queryProbabilityValue(name, bayesianNetwork.getMostLikelyState(name));
		// Same five-decimal rounding as the scenario target, e.g. 0.987654 becomes 0.98765.
		probability= new Double(Math.round(100000*probability))/100000;
		mostLikelyState = bayesianNetwork.getMostLikelyState(name);
		states = bayesianNetwork.getStates(name);
		point2D = bayesianNetwork.getPosition(name);
		// The cast requires getParents and getChildren to return ArrayList instances, otherwise a
		// ClassCastException is thrown.
		parents = (ArrayList<String> )bayesianNetwork.getParents(name);
		children = (ArrayList<String> )bayesianNetwork.getChildren(name);
		shortForm = false;
	}

	public String toJSONString() {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", name);
		if (!shortForm ) {
			JSONObject mostLikelyStateObj = new JSONObject();
			mostLikelyStateObj.put("state", mostLikelyState);
			mostLikelyStateObj.put("probability", probability);
			jsonObject.put("mostLikelyState", mostLikelyStateObj);

			jsonObject.put("explanatory", bayesianNetwork.isExplanatory(name));

			JSONArray pointArray = new JSONArray();
			// Coordinates are truncated toward zero by the int cast, e.g. 12.9 becomes 12.
			pointArray.add((int)point2D.getX());
			pointArray.add((int)point2D.getY());

			jsonObject.put("position", pointArray);

			jsonObject.put("parents", JSONBayesUtil.arrayToJSONString(parents.toArray()));
			jsonObject.put("children", JSONBayesUtil.arrayToJSONString(children.toArray()));
			Vector vProperties = bayesianNetwork.getProperties(this.name);
			// A missing comment is reported as "No comment" rather than null.
			jsonObject.put("comment", BayesPropertiesUtil.getStringValue(vProperties, "comment") == null? "No comment":
				BayesPropertiesUtil.getStringValue(vProperties, "comment"));		

			if ( BayesPropertiesUtil.getStringValue(vProperties, "sensor") != null)
				try {
					// Sensor and action properties hold JSON text. Parsing embeds them as objects;
					// unparsable text leaves the key out and only prints the trace.
					jsonObject.put("sensor", new JSONParser().parse( BayesPropertiesUtil.getStringValue(vProperties, "sensor")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			if ( BayesPropertiesUtil.getStringValue(vProperties, "action") != null)
				try {
					jsonObject.put("action", new JSONParser().parse( BayesPropertiesUtil.getStringValue(vProperties, "action")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
		}

		JSONArray jsonArray = new JSONArray();
		for (String state : states) {
			JSONObject o = new JSONObject();
			// With a network each state maps to its current probability, e.g. {"true":0.8}. In
			// short form the array holds plain state names.
			if ( bayesianNetwork != null) {
				o.put(state, bayesianNetwork.queryProbabilityValue(name, state));
				jsonArray.add(o);
			} else {
				jsonArray.add(state);
			}
		}
		jsonObject.put("states", jsonArray);
		
		return jsonObject.toJSONString();
	}
}
