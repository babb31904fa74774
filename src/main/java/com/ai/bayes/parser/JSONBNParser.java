/*
 * Reads a JSON network description from a Reader and builds a javabayes Graph from it. parse first
 * turns each node entry into a categorical variable, keeps its properties by name, and queues a
 * prior table when one is given. It then adds one graph node per variable, taking position, mode
 * and properties from the stored entry. Next it reads the optional posterior entries, which add
 * parent edges and queue conditional tables. Finally it attaches every queued table to its
 * variables. getGraph only returns a populated graph after parse has run.
 */
package com.ai.bayes.parser;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;

import java.awt.Point;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.embayes.data.DataFactory;
import javabayes.embayes.data.impl.DataBasicFactory;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;
import javabayes.jb.io.in.InterchangeFormat;
import javabayes.jb.io.in.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * This is JSON format BN parser.
 * The class is responsible for reading the file and load it to the Infrastructure
 */
public class JSONBNParser implements InterchangeFormat{

	private static final Log m_log = LogFactory.getLog(JSONBNParser.class);
	/**
	 * Variables by name; filled by parseNode and read both when graph nodes are built and by
	 * parseMarginal.
	 */
	Map<String, CategoricalVariable> categoricalVariables = new HashMap<>();
	/**
	 * Prior and conditional tables in parse order, attached to their variables by
	 * setProbabilities.
	 */
	ArrayList<CategoricalProbability> categoricalProbabilities = new ArrayList<CategoricalProbability>();
	/**
	 * Each node's properties object, with type and mode copied in, keyed by node name.
	 */
	Map<String, JSONObject> properties = new HashMap<>();
	Graph graph = new Graph();
	DataFactory factory = DataBasicFactory.getInstance();
	Reader reader = null;

    /**
     * Constructs a new <code>JSONBNParser</code>.
     *
     * @param stream
     *            The Buffered read for the file.
     */
    public JSONBNParser(Reader stream)
    {
    	this.reader = stream;
    }

    public void parse() throws ParseException {
        m_log.debug("start parsing the JSON file");
    	JSONParser jsonParser = new JSONParser();
    	JSONObject obj = null;
		try {
			// Any reader or syntax error is rethrown as the javabayes ParseException, keeping only
			// its message.
			obj = (JSONObject)jsonParser.parse(reader);
		} catch (Exception e) {
			throw new ParseException(e.getMessage());
		};
		this.graph.setName((String)obj.get("name"));
		JSONArray array = (JSONArray)obj.get("nodes");
		// Every node must be parsed before any posterior entry, because parseMarginal looks up
		// graph nodes by name.
		for (Object node : array) {
			parseNode((JSONObject) node);
		}
		//load nodes to the graph
		for (CategoricalVariable categoricalVariable : categoricalVariables.values()) {
	        Node node = new Node();
	        JSONObject jsonObject = this.properties.get(categoricalVariable.getName());
	        JSONArray position = (JSONArray) jsonObject.get("position"); 
	        // The position must be an array of two integer numbers; json-simple reads integers as
	        // Long, so a fractional value fails this cast.
	        node.setPosition(new Point(((Long) position.get(0)).intValue(), ((Long) position.get(1)).intValue()));
	        ContentsChanceNode contents = new ContentsChanceNode(categoricalVariable);
	        java.util.Vector vProperties = getProperties(jsonObject);
	        contents.setVariableProperties(vProperties);
	        // Only the exact mode "explanation" marks a node explanatory; every node needs a mode
	        // string here.
	        contents.setExplanatory(jsonObject.get("mode").equals("explanation"));
	        node.setContents(contents);
	        graph.add(node);
		}
		// The posterior section is optional; without it only prior tables exist.
		array = (JSONArray)obj.get("posterior");
		if(array!=null) {
    		// set posterior probabilities on read graph
    		for (Object function : array) {
    			parseMarginal((JSONObject) function);
    		}
		}
		// Runs after all tables are queued, so both prior and conditional tables get attached.
		setProbabilities();
        m_log.debug("parsed file\n"+(new BayesianNetwork(this.getGraph())).toJSONString());
    }

	/**
	 * Each key becomes a "key = value" string, so type, mode and position are stored alongside the
	 * file's own properties.
	 */
	private java.util.Vector getProperties(JSONObject jsonObject) {
		Set keys = jsonObject.keySet();
		java.util.Vector vProperties = new java.util.Vector<String>();
		for(Object key : keys.toArray())
			BayesPropertiesUtil.addProperty(vProperties, key.toString() + " = "+jsonObject.get(key));
		return vProperties;
	}

	public Graph getGraph() throws ParseException {
		return this.graph;
	}

	private void parseNode(
			JSONObject node) 
	{
		String name = (String) node.get("name");
		String type = (String) node.get("type");
		String mode = (String) node.get("mode");
		JSONObject nProperties = (JSONObject) node.get("properties");
		// type and mode are copied into the properties object so they travel with the node's
		// properties and feed the mode check in parse; a node must have a properties object.
		nProperties.put("type", type);
		nProperties.put("mode", mode);
		Object[] values = ((JSONArray) node.get("states")).toArray();
		// Any state entry that is not a string makes the copy throw ArrayStoreException.
		String[] states  = Arrays.copyOf(values, values.length, String[].class);
		CategoricalVariable categoricalVariable = factory.newCategoricalVariable(name,states);
		categoricalVariables.put(name, categoricalVariable);
		// With priors the node gets an unconditional table; without them its table is expected
		// from the posterior section.
		if(node.get("priors")!=null)
		{
			values = ((JSONArray) node.get("priors")).toArray();
			// json-simple yields Long or Double values, both of which are Numbers.
			Number[] numbers  = Arrays.copyOf(values, values.length, Number[].class);
			double[] probabilities = new double[numbers.length];
			int i=0;
			for(Number v : numbers)
				probabilities[i++] = v.doubleValue();
			CategoricalProbability categoricalProbability = factory.newCategoricalProbability(categoricalVariable, probabilities);
			categoricalProbabilities.add(categoricalProbability);
            m_log.debug("Node "+categoricalVariable.getName()+" is a node with priors");
        }else{
            m_log.debug("Node "+categoricalVariable.getName()+" is with marginal probabilities");
		}
		this.properties.put(name, nProperties);
	}
	
	/**
	 * The first name is the child and the rest are its parents in order; for example, nodes
	 * ["C","A","B"] add edges A→C and B→C and build C's table over A then B.
	 */
	private void parseMarginal(JSONObject f) 
	{
		JSONArray nodes = (JSONArray) f.get("nodes");
		JSONArray function = (JSONArray) f.get("function");
		Number[] numbers  = Arrays.copyOf(function.toArray(), function.toArray().length, Number[].class);
		double[] probabilities = new double[numbers.length];
		int i=0;
		for(Number v : numbers)
			probabilities[i++] = v.doubleValue();
		String[] nodeNames  = Arrays.copyOf(nodes.toArray(), nodes.toArray().length, String[].class);
		String child = nodeNames[0];
		Node childNode = graph.getNode(child);
		ArrayList<CategoricalVariable> variables = new ArrayList<CategoricalVariable>();
		for(i=1;i<nodeNames.length;i++)
		{
			Node parentNode = graph.getNode(nodeNames[i]);
			Edge edge = Edge.getDefaultDirectedEdge (parentNode, childNode);
			childNode.addParent(edge);
			parentNode.addChild(edge);
			variables.add(categoricalVariables.get(nodeNames[i]));
		}
		CategoricalProbability cp = 
			factory.newCategoricalProbability(
					categoricalVariables.get(child), 
					Arrays.copyOf(variables.toArray(), variables.toArray().length, CategoricalVariable[].class),
					probabilities);
		categoricalProbabilities.add(cp);
	}
	
	/**
	 * For each table, every variable before its conditional bar position gets that table as its
	 * probability.
	 */
	public void setProbabilities()
	{
		CategoricalProbability[] probabilities = Arrays.copyOf(
				categoricalProbabilities.toArray(), 
				categoricalProbabilities.toArray().length, 
				CategoricalProbability[].class);
	    for (int i = 0; i < probabilities.length; i++) 
	    {
	      for (int j = 0; j < probabilities[i].getConditionalBarPosition(); j++) 
	      {
	        CategoricalVariable pv = probabilities[i].getVariable(j);
	        pv.setProbability(probabilities[i]);
            m_log.debug("set probability for variable "+pv.getName());
	      }
	    }
	}
}
