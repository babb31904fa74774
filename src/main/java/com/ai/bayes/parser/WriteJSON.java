/*
 * Writes a javabayes Graph as JSON in the shape JSONBNParser reads: a name, a nodes array sorted
 * by node name, a posterior array for nodes with parents, and optional rawData from test results.
 * Each node carries states, a mode, and a properties object that includes position. Nodes without
 * parents put their table under priors. Output is compact by default, or pretty-printed through
 * JsonFormatter when shortFormat is false.
 */
package com.ai.bayes.parser;

import com.ai.bayes.model.BayesPropertiesUtil;

import java.awt.Point;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;
import javabayes.jb.io.out.WriteFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class WriteJSON implements WriteFormatter{
	
	private static final Log m_log = LogFactory.getLog(WriteJSON.class);

	private String networkName = null;
	/**
	 * Defaults to compact output; only the boolean constructor changes it.
	 */
	boolean shortFormat = true;

	public WriteJSON() {}
	
	public WriteJSON(boolean shortFormat) {
		this.shortFormat = shortFormat;
	}	
	
	/**
	 * Overrides the graph's name in the output; shortFormat stays true.
	 */
	public WriteJSON(String networkName) {
		this.networkName = networkName;
	}

	@Override
	public void write(Writer writer, Graph graph) throws IOException {
		write(writer, graph, null);
	}
	
	@SuppressWarnings("unchecked")
	public void write(Writer writer, Graph graph, Map<String,Object> testResults) throws IOException {
	    m_log.info("Write BN network "+graph.getName());
	    List nodes = new ArrayList(graph.getNodes());
	    JSONArray posteriorObject = null;

	    // Sorting by name makes the order of the nodes array independent of the graph's internal
	    // order.
	    java.util.Collections.sort(nodes, new Comparator() {
	    	public int compare(Object o1, Object o2) {
	    		return ((Node) o1).getName().compareTo(((Node) o2).getName());
	    	}
	      });
	    JSONObject fullObject = new JSONObject(); // creates some json object
	    fullObject.put("name", (networkName==null ? graph.getName():networkName)); // puts name and value in it
	    JSONArray nodesArray = new JSONArray(); // creates some json object
	    for (Object n : nodes) {
	    	Node node = (Node)n;
			ContentsChanceNode ccn = (ContentsChanceNode)node.getContents();
			JSONObject m = new JSONObject(); // creates some json object
			// Checked only when assertions are enabled.
			assert(ccn.getName().equals(node.getName()));
			m.put("name",ccn.getName());
			m.put("type", "discrete");
			m.put("mode", (ccn.isExplanatory() ?"explanation":"nature") );
			// setup states array
			JSONArray jStates = new JSONArray();
			for(String state : ccn.getVariable().getCategories())
				jStates.add(state);
			// setup priors array
			JSONArray jPriors = new JSONArray();
			// The node's table values are written either as priors or, for a node with parents, as
			// the posterior function.
			for(double d : ccn.getProbability().getValues())
				jPriors.add(d);
			
			// node has no parents?
			if(node.getParents()==null)
			{
				// yes, it's just a marginal priors
				m.put("priors", jPriors);
			}else{
				// it's a posterior probability object
				if(posteriorObject==null)
					posteriorObject = new JSONArray();
				JSONObject obj1 = new JSONObject();
				Enumeration<Edge> parentEn = node.getParents();
				java.util.ArrayList<String> parents = new java.util.ArrayList<String>();
				// The node's own name goes first, followed by its parents in edge order; this is
				// the child-first order that parseMarginal expects, for example ["C","A","B"].
				parents.add(node.getName());
				while(parentEn.hasMoreElements())
				{
					Edge parent = parentEn.nextElement();
					parents.add(parent.getNodeOut().getName());
				}
				JSONArray pArray = new JSONArray();
				pArray.addAll(parents);
				obj1.put("nodes",pArray);
				obj1.put("function",jPriors);
				posteriorObject.add(obj1);
			}
				
			m.put("states", jStates);
			java.util.Vector vProperties = ccn.getVariableProperties();
			JSONObject propObject = new JSONObject();
			// cost defaults to 1 and comment defaults to "No comment" when the properties lack
			// them.
			propObject.put("cost", BayesPropertiesUtil.getDouble(vProperties, "cost",1));
			propObject.put("comment", 
					(BayesPropertiesUtil.getStringValue(vProperties, "comment")==null ? "No comment": BayesPropertiesUtil.getStringValue(vProperties, "comment")));
			if(BayesPropertiesUtil.getStringValue(vProperties, "childNetworkURL")!=null)
				propObject.put("childNetworkURL", BayesPropertiesUtil.getStringValue(vProperties, "childNetworkURL"));
			if(BayesPropertiesUtil.getStringValue(vProperties, "markov_node")!=null)
				propObject.put("markov_node", BayesPropertiesUtil.getStringValue(vProperties, "markov_node"));
			// sensor, action and OkStates are stored as text and written as nested JSON when they
			// parse; otherwise the stack trace is printed and the raw text is kept.
			if(BayesPropertiesUtil.getStringValue(vProperties, "sensor")!=null)
				try {
					propObject.put("sensor", (new org.json.simple.parser.JSONParser())
							.parse(BayesPropertiesUtil.getStringValue(vProperties, "sensor").toString()));
				} catch (org.json.simple.parser.ParseException e) {
					e.printStackTrace();
					propObject.put("sensor", BayesPropertiesUtil.getStringValue(vProperties, "sensor")); // kept as text
				}
			if(BayesPropertiesUtil.getStringValue(vProperties, "action")!=null)
				try {
					propObject.put("action", (new org.json.simple.parser.JSONParser())
							.parse(BayesPropertiesUtil.getStringValue(vProperties, "action").toString()));
				} catch (org.json.simple.parser.ParseException e) {
					e.printStackTrace();
					propObject.put("action", BayesPropertiesUtil.getStringValue(vProperties, "action")); // kept as text
				}
			if(BayesPropertiesUtil.getStringValue(vProperties, "OkStates")!=null)
				try {
					propObject.put("OkStates", (new org.json.simple.parser.JSONParser())
							.parse(BayesPropertiesUtil.getStringValue(vProperties, "OkStates")));
				} catch (org.json.simple.parser.ParseException e) {
					e.printStackTrace();
					propObject.put("OkStates", BayesPropertiesUtil.getStringValue(vProperties, "OkStates")); // kept as text
				}
			// The position goes inside properties, which is where the parser reads it back.
			Point point = node.getPosition();
			JSONArray pointArray = new JSONArray();
			pointArray.add((int)point.getX());
			pointArray.add((int)point.getY());
			propObject.put("position", pointArray);
			m.put("properties", propObject);
			nodesArray.add(m);
	    }
	    fullObject.put("nodes", nodesArray);
	    if(posteriorObject!=null)
	    	fullObject.put("posterior", posteriorObject);
	    // Each test result entry becomes its own single-key object in the rawData array.
	    if(testResults!=null)
	    {
		    JSONArray array = new JSONArray();
		    for(Map.Entry<String, Object> key : testResults.entrySet()) {
		    	JSONObject obj1 = new JSONObject();
				obj1.put(key.getKey(), key.getValue());
				array.add(obj1);
		    }
		    fullObject.put("rawData", array);
	    }

	    if (shortFormat) {
	        writer.write(fullObject.toJSONString());
	    } else {
	        try {
				writer.write(JsonFormatter.format(fullObject));
			} catch (Exception e) {
				m_log.error("Failed to write the file: "+e.getMessage());
				// Formatter failures are logged and rethrown as IOException with the original
				// cause attached.
				throw new IOException("Failed to write the file: " + e.getMessage(), e);
			}
	    }
	}
}
