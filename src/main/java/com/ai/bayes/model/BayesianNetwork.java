/*
 * Wraps a JavaBayes Graph together with the BayesNet converted from it and an Inference engine
 * over that BayesNet, and exposes probability queries, evidence changes and node property access
 * by node name. Each loader parses network text from a URL, classpath resource, string or file
 * into a Graph, and the constructor then performs the conversion and builds the engine. Setting or
 * clearing evidence on a node whose name lacks the clone suffix re-syncs every clone node whose
 * base node exists: the clone gets the base node's certain state, or is cleared when the base has
 * none. Properties such as cost, sensor, severity, action, child network URL, OK states and Markov
 * node live as "key = value" entries in each graph node's property Vector, handled through
 * BayesPropertiesUtil. Evidence and inference methods are mostly synchronized on the instance.
 */
package com.ai.bayes.model;

import com.ai.bayes.parser.WriteJSON;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javabayes.embayes.data.BayesNet;
import javabayes.embayes.data.CategoricalProbability;
import javabayes.embayes.data.CategoricalVariable;
import javabayes.embayes.data.DataFactory;
import javabayes.embayes.data.impl.DataBasicFactory;
import javabayes.embayes.infer.InferFactory;
import javabayes.embayes.infer.Inference;
import javabayes.embayes.infer.impl.InferBasicFactory;
import javabayes.jb.graph.ContentsChanceNode;
import javabayes.jb.graph.ConversionException;
import javabayes.jb.graph.Edge;
import javabayes.jb.graph.Graph;
import javabayes.jb.graph.Node;
import javabayes.jb.io.in.ParseException;
import javabayes.jb.io.out.WriteBIF;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BayesianNetwork {
    private static final Log m_log = LogFactory.getLog(BayesianNetwork.class.getName());
    /**
     * Tolerance for treating a marginal as certain (isNodeDefined, getInferredState) and as a real
     * change (haveNodesInfluenceOnEachOther); e.g. 0.999999995 counts as 1.0 because its distance
     * 5e-9 is below 1e-8.
     */
    private static final double DELTA = 0.00000001; // tolerance for 1.0 probabilities
    public static final String COST = "cost"; // test properties
    public static final String SENSOR = "sensor";
    public static final String SEVERITY = "severity"; // node properties
    public static final String COMMENT = "comment";
    /**
     * A node named "Pump_CLONE" is treated as the clone of "Pump"; checkAllClones finds the base
     * name by cutting at the first occurrence of this suffix.
     */
    public static final String CLONE = "_CLONE"; // pseudo-node clones
    public static final String ACTION = "action"; // repair actions
    public static final String BN = "childNetworkURL"; // child networks
    public static final String OK_STATES = "OkStates"; // valid (e.g. "OK") states for nodes
    public static final String REQUIRED_PROPERTIES = "requiredProperties"; // node properties needed on runtime and provided
    // through node provider interface
    public static final String TRIGGERED_STATES = "triggeredStates"; // To set actions triggers
    public static final String TRIGGERED_PROBABILITY = "triggeredProbability"; // triggered only if this probability is violated
    public static final String RUNTIME_RAW_DATA = "runtime_raw_data"; // runtime data from data source as in node provider configuration
    public static final String RUNTIME_NODE_DATA = "runtime_node_provider"; // runtime data provided from according node provider instance
    public static final String MARKOV_NODE = "markov_node"; // Markov property: previous node
    public static final String POLLING_FREQUENCY = "polling_frequency"; // node provider's polling frequency
    private BayesNet bayesNet;
    private Graph graph;
    private Inference inference; // to query the bayesianNetwork
    /**
     * Used as a set: a node counts as skipped while any value is stored for it, and only
     * Boolean.TRUE is ever stored.
     */
    private Map skipped = new HashMap(); // nodes to be skipped
    /**
     * Same set-style use as skipped; an entry is only added, never removed, by the shown methods.
     */
    private Map ignored = new HashMap(); // map with hypotheses nodes that are not interesting (e.g. not provides any new information)

    public BayesianNetwork(Graph graph) {
        this.graph = graph;
        // Conversion happens once, here; the Inference engine below is bound to this BayesNet and
        // answers every later queryProbabilityValue call.
        try {
            this.bayesNet = graph.convertToBayesNet();
            DataFactory df = DataBasicFactory.getInstance();
            InferFactory factory = InferBasicFactory.getInstance(df);
            this.inference = factory.newInference(bayesNet);
        } catch (ConversionException e) {
            // A failed conversion surfaces as an unchecked exception, without the
            // ConversionException attached, so callers never have to declare it.
            throw new RuntimeException();
        }
    }

    public static BayesianNetwork loadFromURL(URL url) throws IOException, ParseException {
        // The stream is decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
        try {
            // The finally block closes the reader whether parsing succeeds or throws
            // ParseException.
            Graph graph = Graph.load(reader); // extended Graph (with properties handling)
            return new BayesianNetwork(graph);
        } finally {
            reader.close();
        }
    }

    public static BayesianNetwork loadFromURL(String text) throws IOException, ParseException {
        // The text is a classpath resource name resolved by the context class loader, not a URL
        // string; nothing is opened when the lookup returns null.
        URL url = Thread.currentThread().getContextClassLoader().getResource(text);
        if (url == null)
            throw new FileNotFoundException("resource not found: " + text);
        return loadFromURL(url);
    }

    public static BayesianNetwork load(final String network) throws ParseException {
        // Parses network text already held in memory; no stream needs closing.
        Graph graph = Graph.load(new StringReader(network)); // extended Graph (with properties handling)
        return new BayesianNetwork(graph);
    }

    public static BayesianNetwork load(File fileName) throws ParseException, IOException {
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        StringBuffer content = new StringBuffer();
        String line;
        // readLine drops line terminators, so "\n" is appended after each line to keep the text's
        // line structure intact for the parser.
        while ((line = reader.readLine()) != null) {
            content.append(line);
            content.append("\n");
        }
        reader.close();
        return load(content.toString());
    }

    /* -------------------------------------------------------------------------- */
    /**
     * Returns the underlying bayesian network
     *
     * @return the bayesian network
     */
    public BayesNet getBayesNet() {
        return bayesNet;
    }

    /* -------------------------------------------------------------------------- */
    /**
     * Get the graph to access its properties
     *
     * @return the graph
     */
    public Graph getGraph() {
        return graph;
    }

    /* -------------------------------------------------------------------------- */
    /**
     * Returns the probability of a value of a variable in the probability tabe of a bayesianNetwork node
     * the probability table should be provided! normally this is the case because of the inference engine
     * but if observations are set on the variable the probability table could be null and the method check directly that
     * the value to be queried is on an observed
     *
     * @param node  the node
     * @param state the state of interest
     * @return the probability of the state
     */
    synchronized public double queryProbabilityValue(String node, String state) {
        // Builds the log prefix, e.g. "getProbabilityValue(Pump) for state OK ".
        String methodWithParams = "getProbabilityValue(" + node + ") for state " + state + " ";
        double pbValue = 0;
        try {
            // Asks the inference engine for the node's marginal distribution.
            CategoricalProbability pb = inference.marginal(node);
            if (pb == null) {
                // With no marginal, the answer is 1.0 or 0.0 depending on whether the node is
                // observed in that state; an unobserved node yields a null category here, which
                // throws and lands in the catch below.
                if (getBayesNet().getVariable(node).getObservedCategory().equals(state)) {
                    pbValue = 1.0;
                } else {
                    pbValue = 0.0;
                }
            } else {
                // The state's position in the variable's category list indexes the marginal's
                // values, e.g. categories {OK, FAIL} make FAIL index 1.
                int index = getBayesNet().getVariable(node).indexOfCategory(state);
                pbValue = pb.getValue(index);
            }
            // this is an inference operation, usually slow!
            if (m_log.isDebugEnabled())
                m_log.debug(methodWithParams + pbValue);
        } catch (Exception e) {
            // Any failure, such as an unknown node or state, is only logged, so the method returns
            // 0 and callers cannot tell it apart from a genuine zero probability.
            m_log.error(methodWithParams + " " + e.getLocalizedMessage());
        }
        return pbValue;
    }

    /**
     * Set observations on a given node. A state with value 1.0 is set as the observation,
     * otherwise the values are set as the priors of the node.
     *
     * @param node        the node name to set the observation on
     * @param nodeObserve the values per state
     */
    synchronized public void setObservations(String node, Map<String, Number> nodeObserve) {
        // Chooses between hard evidence and new priors from the values given per state.
        String methodWithParams = "setObservations(" + node + "," + nodeObserve + ")";
        m_log.debug(methodWithParams);
        // if there is one element then I set the observation
        for (String nodeS : nodeObserve.keySet()) {
            // The test is exact equality with 1.0, not DELTA: {"OK":1.0,"FAIL":0.0} observes OK,
            // while {"OK":0.7,"FAIL":0.3} falls through to setPriors; if several keys map to 1.0
            // the map's iteration order decides.
            if (nodeObserve.get(nodeS).doubleValue() == 1.0) {
                setObservation(node, nodeS);
                return;
            }
        }
        // here the map has more element with their probability
        // so I set up the probability table on this node
        setPriors(node, nodeObserve);
    }

    /**
     * Only the first map in the list is used; an empty list throws IndexOutOfBoundsException.
     */
    synchronized public void setObservations(String node, List<Map<String, Number>> nodeObserve) {
        String methodWithParams = "setObservations(" + node + "," + nodeObserve + ")";
        m_log.debug(methodWithParams);
        // then the map should be a single element
        setObservations(node, nodeObserve.get(0));
    }


    synchronized public void setObservation(String node, String state) {
        String methodWithParams = "setObservation(" + node + "," + state + ")";
        m_log.debug(methodWithParams);
        // Unknown states are only warned about: no exception is thrown and the node's evidence
        // stays as it was.
        if (Arrays.asList(this.getStates(node)).contains(state)) {
            this.getBayesNet().getVariable(node).setObservedCategory(state);
            // The guard stops recursion, because checkAllClones itself calls setObservation on
            // clone names, which fail this test.
            if (!isClone(node)) // if the event is not on a clone we check for all the clones
                checkAllClones();
        } else {
            m_log.warn(methodWithParams + " node " + node + " has no state " + state);
        }
    }

    /**
     * Brings every clone in line with its base node after evidence on a non-clone node changes.
     */
    private void checkAllClones() {
        Collection clonNodes = this.getAllCloneNodes();
        for (Iterator iterator = clonNodes.iterator(); iterator.hasNext(); ) {
            String clone = (String) iterator.next();
            // Strips the suffix, e.g. "Pump_CLONE" becomes "Pump"; isClone guarantees the suffix
            // is present, so indexOf is never -1 here.
            String node = clone.substring(0, clone.indexOf(CLONE));
            if (node != null && exist(node)) {
                // A defined base is observed or has a state with marginal within DELTA of 1.0;
                // e.g. Pump with P(OK)=1.0 sets Pump_CLONE to OK, otherwise the clone's evidence
                // is cleared.
                if (isNodeDefined(node)) {
                    setObservation(clone, getInferredState(node));
                } else {
                    resetObservation(clone);
                }
            }
        }
    }

    /**
     * Reset a the evidence (observation) on a bayesianNetwork node
     *
     * @param node the variable to be reseted
     */
    synchronized public void resetObservation(String node) {
        // Clears the node's evidence in the BayesNet variable, then, for non-clone nodes, re-syncs
        // the clones just as setObservation does.
        this.getBayesNet().getVariable(node).setUnobserved();
        if (!isClone(node)) // if the event is not on a clone we check for all the clones
            checkAllClones();
    }

    /* -------------------------------------------------------------------------- */
    /**
     * Returns true for leaf nodes, that can be both clones and non-clones
     *
     * @param node to check
     * @return true if the input node is a leaf (i.e. has just parents nodes or just children)
     */
    public boolean isLeafNode(String node) {
        // Explanatory nodes are never reported as leaves, whatever their edges.
        boolean explanatory = isExplanatory(node);
        if (explanatory) {
            return false;
        }
        boolean noParents = getParents(node).size() == 0;
        boolean noChildren = getChildren(node).size() == 0;
        // Both roots (no parents) and sinks (no children) count, so an isolated node is a leaf as
        // well.
        return noParents || noChildren;
    }

    /* -------------------------------------------------------------------------- */
    /**
     * Set the probability table of a node in case the node has no parents and not evidence set not already set
     * Each name represent the probability value assigned to that state
     * the probabilityTable is static in the root variable cases
     *
     * @param probabilityTable where the keys are states names and values are the probability ones
     */
    synchronized public void setPriors(String node, Map<String, Number> probabilityTable) {
        String methodWithParams = "setPriors()";
        // Only unobserved root nodes qualify; any other node produces a warning and an exception
        // rather than a silent no-op.
        if (getParents(node).size() == 0 && !isNodeObserved(node)) {
            m_log.debug(methodWithParams + " for the node " + node);
            CategoricalProbability probability = this.bayesNet.getVariable(node).getProbability();
            String[] states = this.getBayesNet().getVariable(node).getCategories();
            // Values are written in the variable's category order, so the map must have an entry
            // for every category; a missing key gives a null value and a NullPointerException
            // after earlier states have already been written.
            for (int i = 0; i < states.length; i++) {
                Number value = probabilityTable.get(states[i]);
                m_log.debug(methodWithParams + "for node " + node + " state=" + states[i] + " value=" + value);
                // then after a check we set the probability according the order of the states
                probability.setValue(i, value.doubleValue());
            }
        } else {
            String message = methodWithParams + " priors can't be set on the node since it has parents or it is already observed ";
            m_log.warn(message);
            throw new RuntimeException(message);
        }
    }

    /**
     * Get the probability table of a node in case the node has no parents
     * Each name represent the probability value assigned to a state
     * the probabilityTable is static in the root variable cases
     *
     * @param node
     * @return the probabilityTable, where the keys are states names and values the probability ones
     */
    public Map<String, Double> getPriors(String node) {
        String methodWithParams = "getPriors()";
        // Only root nodes have a single-column table whose values line up one-to-one with the
        // categories; other nodes make the method throw.
        if (getParents(node).size() == 0) {
            // Builds a fresh map of state name to prior, filled from the table values in category
            // order, e.g. {OK=0.9, FAIL=0.1}.
            Map<String, Double> priors = new ConcurrentHashMap<String, Double>();
            m_log.debug(methodWithParams + " for the node " + node);
            CategoricalProbability probability = this.bayesNet.getVariable(node).getProbability();
            String[] states = this.bayesNet.getVariable(node).getCategories();
            double[] values = probability.getValues();
            for (int i = 0; i < states.length; i++) {
                priors.put(states[i], values[i]);
            }
            return priors;
        } else {
            String message = methodWithParams + " this is a parent node, you can't get the priors";
            m_log.warn(message);
            throw new RuntimeException(message);
        }
    }

    public Collection getParents(String node) {
        List result = new ArrayList();
        // Parents are the out-ends of the node's incoming edges; a null enumeration yields an
        // empty list.
        Enumeration enumeration = this.getGraph().getNode(node).getParents();
        if (enumeration != null) {
            while (enumeration.hasMoreElements()) {
                Edge edge = (Edge) enumeration.nextElement();
                result.add(edge.getNodeOut().getName());
            }
        }
        return result;
    }

    public Collection getChildren(String node) {
        List result = new ArrayList();
        // Children are the in-ends of the node's outgoing edges, collected by name.
        Enumeration enumeration = this.getGraph().getNode(node).getChildren();
        if (enumeration != null) {
            while (enumeration.hasMoreElements()) {
                Edge edge = (Edge) enumeration.nextElement();
                result.add(edge.getNodeIn().getName());
            }
        }
        return result;
    }

    /* ----------------------------------                           ------------------------------------------ */
    /* ------------------------------Utility methods-----------------------------------------------------------------*/
    public synchronized boolean isNodeObserved(String node) {
        return getBayesNet().getVariable(node).isObserved();
    }

    /**
     * Each call may run one inference query per state until a certain state is found.
     */
    public synchronized boolean isNodeDefined(String node) {
        if (isNodeObserved(node))
            return true;
        String[] states = this.getBayesNet().getVariable(node).getCategories();
        for (int i = 0; i < states.length; i++) {
            // A state is certain when its marginal lies within DELTA of 1.0; e.g. {OK=0.999999999,
            // FAIL=1e-9} makes the node defined through OK.
            if (!(Math.abs(queryProbabilityValue(node, states[i]) - 1.0) < DELTA))
                continue;
            return true;
        }
        return false;
    }

    public String getInferredState(String node) {
        // Observed nodes return their evidence directly without querying the engine.
        String category = this.getBayesNet().getVariable(node).getObservedCategory();
        if (category != null) {
            return category;
        }
        String[] states = this.getStates(node);
        for (int i = 0; i < states.length; i++) {
            if (!(Math.abs(queryProbabilityValue(node, states[i]) - 1.0) < DELTA))
                continue;
            return states[i];
        }
        // Null means no state is certain; checkAllClones only calls this after isNodeDefined
        // returned true.
        return null;
    }

    public String[] getStates(String node) {
        return this.getBayesNet().getVariable(node).getCategories();
    }

    /**
     * Returns the most likely state for this bayesianNetwork node
     *
     * @param node name interested in
     * @return the most likely state
     */
    synchronized public String getMostLikelyState(String node) {
        String returnState = null;
        String methodWithParams = "getMostLikelyState(" + node + ")";
        try {
            String category = this.getBayesNet().getVariable(node).getObservedCategory();
            // Starting at 0 with a strict comparison means the first of several equal maxima wins,
            // and a node whose queries all return 0 yields null.
            double max = 0;
            if (category != null) {
                // Evidence short-cuts the search; the observed state is returned without any
                // inference.
                return category;
            } else {
                String[] states = this.getStates(node);
                for (int i = 0; i < states.length; i++) {
                    double val = Math.abs(this.queryProbabilityValue(node, states[i]));
                    if (max < val) {
                        max = val;
                        returnState = states[i];
                    }
                }
            }
        } catch (Exception e) {
            m_log.error(methodWithParams + " : " + e.getMessage());
        }
        return returnState;
    }

    /**
     * Return the most likely state and probability for this bayesianNetwork node
     *
     * @param node name interested in
     * @return the most likely state and probability
     */
    synchronized public Pair<String, Double> getMostLikelyStateAndProbability(String node) {
        String methodWithParams = "getMostLikelyStateAndProbability(" + node + ")";
        String returnState = null;
        // max stays 0 and returnState null when no state has a positive probability, giving a pair
        // of null and 0.0.
        double max = 0;
        try {
            String category = this.getBayesNet().getVariable(node).getObservedCategory();
            if (category != null) {
                // The observed state's probability is still queried, which normally returns 1.0
                // through the null-marginal branch of queryProbabilityValue.
                double val = Math.abs(this.queryProbabilityValue(node, category));
                m_log.debug(methodWithParams + " found " + category + "[" + val + "]");
                return new Pair<String, Double>(category, val);
            } else {
                String[] states = this.getStates(node);
                for (int i = 0; i < states.length; i++) {
                    double val = Math.abs(this.queryProbabilityValue(node, states[i]));
                    if (max < val) {
                        max = val;
                        returnState = states[i];
                    }
                }
            }
        } catch (Exception e) {
            m_log.error(methodWithParams + " : " + e.getMessage());
            // Unlike getMostLikelyState, a failure here returns null rather than a pair.
            return null;
        }
        m_log.debug(methodWithParams + " found " + returnState + "[" + max + "]");
        return new Pair<String, Double>(returnState, max);
    }

    public void setIgnored(String node) {
        // Marks a hypothesis node as ignored for later isIgnored checks.
        ignored.put(node, Boolean.TRUE);
    }

    public boolean isIgnored(String name) {
        return (ignored.get(name) != null);
    }

    synchronized public void setSkipped(String node) {
        // Marks a node as skipped until removeSkipped deletes the entry.
        skipped.put(node, Boolean.TRUE);
    }

    synchronized public void removeSkipped(String node) {
        skipped.remove(node);
    }

    public boolean isSkipped(String node) {
        return (skipped.get(node) != null);
    }

    public double getCost(String node) {
        // Absent cost properties default to 1.0.
        return BayesPropertiesUtil.getDouble(this.getProperties(node), COST, 1.0);
    }

    public void setCost(String node, double cost) {
        Vector properties = this.getProperties(node);
        // Removing before adding keeps exactly one cost entry; e.g. setCost(n, 2.5) leaves the
        // single entry "cost = 2.5".
        BayesPropertiesUtil.removeProperty(properties, COST);
        String newState = COST + " = " + cost;
        BayesPropertiesUtil.addProperty(properties, newState);
    }

    public String getMarkovNode(String node) {
        return BayesPropertiesUtil.getStringValue(this.getProperties(node), MARKOV_NODE);
    }

    public void setMarkovNode(String node, String prevNode) {
        Vector properties = this.getProperties(node);
        // Same remove-then-add pattern, storing e.g. "markov_node = PumpPrev".
        BayesPropertiesUtil.removeProperty(properties, MARKOV_NODE);
        String markovNode = MARKOV_NODE + " = " + prevNode;
        BayesPropertiesUtil.addProperty(properties, markovNode);
    }

    public int getSeverity(String node) {
        // Absent severity defaults to 1.
        return BayesPropertiesUtil.getInt(this.getProperties(node), SEVERITY, 1);
    }

    public  Vector getProperties(String node){
        // Every property accessor goes through here; the cast assumes the node's contents are a
        // chance node.
        ContentsChanceNode chn = (ContentsChanceNode) this.getGraph().getNode(node).getContents();
        return chn.getVariableProperties();
    }

    public void setTestForNode(String node, String test) {
        Vector properties = this.getProperties(node);
        // The test name is stored under the sensor key, which is what hasTests and
        // getAllNodesWithTests look for.
        BayesPropertiesUtil.removeProperty(properties, SENSOR);
        String newState = SENSOR + " = " + test;
        BayesPropertiesUtil.addProperty(properties, newState);
    }

    public void setExplanation(String node, boolean flag) {
        Node n = this.getGraph().getNode(node);
        ContentsChanceNode ccn = (ContentsChanceNode) n.getContents();
        // Sets the flag that isExplanatory reads and that excludes the node from isLeafNode.
        ccn.setExplanatory(flag);
    }

    public boolean hasTests(String node) {
        // Any exception while reading properties, e.g. contents of another type, counts as having
        // no tests.
        try {
            Vector properties = this.getProperties(node);
            return BayesPropertiesUtil.getStringValue(properties, SENSOR) != null;
        } catch(Exception e){
            return false;
        }
    }

    public boolean hasRepairActions(String node) {
        // Same rule as hasTests, keyed on the action property.
        try {
            Vector properties = this.getProperties(node);
            return BayesPropertiesUtil.getStringValue(properties, ACTION) != null;
        } catch(Exception e){
            return false;
        }
    }

    public boolean isBNNode(String node) {
        // No exception handling here, so a failing property lookup propagates to getAllBNNodes.
        Vector properties = this.getProperties(node);
        return BayesPropertiesUtil.getStringValue(properties, BN) != null;
    }

    public URL getBNUrl(String node) {
        String methodWithParams = "getBNUrl(" + node + ")";
        m_log.debug(methodWithParams);
        return BayesPropertiesUtil.getURL(this.getProperties(node), BN);
    }

    public List<String> getOKStates(String node) {
        String methodWithParams = "isFaultState(" + node + ")";
        m_log.debug(methodWithParams);
        // The OkStates property is read as a comma-separated list, e.g. "DEGRADED,IDLE" gives two
        // states.
        return BayesPropertiesUtil.getStringValues(this.getProperties(node), OK_STATES, ",");
    }

    public boolean isExplanatory(String name) {
        Node n = this.getGraph().getNode(name);
        ContentsChanceNode ccn = (ContentsChanceNode) n.getContents();
        return ccn.isExplanatory();
    }

    public Collection<String> getAllNodes() {
        List nodes = new ArrayList();
        // Names come back in the graph's node order.
        for (Iterator it = this.getGraph().getNodes().iterator(); it.hasNext(); ) {
            Node node = (Node) it.next();
            nodes.add(node.getName());
        }
        return nodes;
    }

    public Collection<String> getObservedNodes() {
        List observedNodes = new ArrayList();
        for (Iterator it = this.getGraph().getNodes().iterator(); it.hasNext(); ) {
            Node node = (Node) it.next();
            // Uses the observed flag of each graph Node.
            if (node.isObserved()) {
                observedNodes.add(node.getName());
            }
        }
        return observedNodes;
    }

    public Collection getExplanatoryNodes() {
        String methodWithParams = "getExplanatoryNodes()";
        m_log.debug(methodWithParams);
        // Collecting through a HashSet means the returned list is not in graph order.
        Set explanatoryNodes = new HashSet();
        for (Iterator iterator = this.getGraph().getNodes().iterator(); iterator.hasNext(); ) {
            Node node = (Node) iterator.next();
            if (this.isExplanatory(node.getName())) {
                explanatoryNodes.add(node.getName());
                m_log.debug(methodWithParams + ": add " + node.getName());
            }
        }
        return new ArrayList(explanatoryNodes);
    }

    public Collection<String> getAllNodesWithTests() {
        String methodWithParams = "getAllNodesWithTests()";
        m_log.debug(methodWithParams);
        // As with explanatory nodes, the result order follows the HashSet, not the graph.
        Set testNodes = new HashSet();
        for (Iterator iterator = this.getGraph().getNodes().iterator(); iterator.hasNext(); ) {
            Node node = (Node) iterator.next();
            if (this.hasTests(node.getName())) {
                testNodes.add(node.getName());
                m_log.debug(methodWithParams + ": add " + node.getName());
            }
        }
        return new ArrayList<String>(testNodes);
    }

    public Collection<String> getAllNodesWithActions() {
        String methodWithParams = "getAllNodesWithActions()";
        m_log.debug(methodWithParams);
        // Same set-then-list collection, keyed on hasRepairActions.
        Set actionNodes = new HashSet();
        for (Iterator iterator = this.getGraph().getNodes().iterator(); iterator.hasNext(); ) {
            Node node = (Node) iterator.next();
            if (this.hasRepairActions(node.getName())) {
                actionNodes.add(node.getName());
                m_log.debug(methodWithParams + ": add " + node.getName());
            }
        }
        return new ArrayList<String>(actionNodes);
    }

    public String toBIFString() {
        WriteBIF writeBIF = new WriteBIF();
        StringWriter stringWriter = new StringWriter();
        try {
            // Serializes the graph into an in-memory buffer; an IOException is wrapped in an
            // unchecked exception after a best-effort close.
            writeBIF.write(stringWriter, this.graph);
            stringWriter.close();
            return stringWriter.getBuffer().toString();
        } catch (IOException e) {
            if (stringWriter != null) {
                try {
                    stringWriter.close();
                } catch (IOException e1) {
                }
            }
            throw new RuntimeException(e);
        }
    }

    public String toJSONString() {
        WriteJSON writeJSON = new WriteJSON();
        StringWriter stringWriter = new StringWriter();
        try {
            // Same write-and-wrap pattern as toBIFString, using the package's JSON writer.
            writeJSON.write(stringWriter, this.graph);
            stringWriter.close();
            return stringWriter.getBuffer().toString();
        } catch (IOException e) {
            if (stringWriter != null) {
                try {
                    stringWriter.close();
                } catch (IOException e1) {
                }
            }
            throw new RuntimeException(e);
        }
    }

    public boolean exist(String node){
        // A null variable lookup is how a missing node name is detected.
        CategoricalVariable variable = this.getBayesNet().getVariable(node);
        return variable != null;
    }

    public Collection getAllCloneNodes() {
        String methodWithParams = "getAllCloneNodes()";
        m_log.debug(methodWithParams);
        Set cloneNodes = new HashSet();
        for (Iterator iterator = this.getGraph().getNodes().iterator(); iterator.hasNext(); ) {
            Node node = (Node) iterator.next();
            if (this.isClone(node.getName()))
            {
                cloneNodes.add(node.getName());
                m_log.debug(methodWithParams + ": add " + node.getName());
            }
        }
        return new ArrayList(cloneNodes);
    }

    public boolean isClone(String node){
        // Clone status is decided purely by the name suffix.
        return node.endsWith(CLONE);
    }

    public boolean isConditionMet(String target, Condition cond) {
        // Queries the target's probability of the condition's stop state and lets the condition
        // judge that value.
        boolean condition = cond.isTrue(queryProbabilityValue(target, cond.getStopState()));
        m_log.debug("isConditionMet(" + target + "," + cond + ") is: " + condition);
        return condition;
    }

    public Collection<String> getAllBNNodes(){
        String methodWithParams = "getAllBNNodes()";
        m_log.debug(methodWithParams);
        Set BNNodes = new HashSet();
        for (Iterator iterator = this.getGraph().getNodes().iterator(); iterator.hasNext(); ) {
            Node node = (Node) iterator.next();
            if (this.isBNNode(node.getName()))
            {
                BNNodes.add(node.getName());
                m_log.debug(methodWithParams + ": add " + node.getName());
            }
        }
        return new ArrayList(BNNodes);
    }

    public boolean haveNodesInfluenceOnEachOther(String node, String targetNode, Condition condition){
        String methodWithParams = "haveNodesInfluenceOnEachOther("+ node + "," + targetNode +") for condition " + condition;
        m_log.debug(methodWithParams);
        // Both nodes must be undefined; a certain node or target cannot show a change, so the
        // method returns false early.
        if (isNodeDefined(node)){
            m_log.warn(methodWithParams + "node " + node + " is already defined");
            return false;
        }
        if (isNodeDefined(targetNode)){
            m_log.warn(methodWithParams + " target node " + targetNode + " is already defined");
            return false;
        }
        String state = "";
        // Baseline probability of the stop state, compared against each trial below.
        double startProbability = queryProbabilityValue(targetNode, condition.getStopState());
        double afterProbability;
        String[] supportedStates = getStates(node);
        for (int i=0;i<supportedStates.length;i++){
            state = supportedStates[i];
            // Each trial observes one state, queries, then clears it; since node started undefined
            // and so unobserved, clearing restores its prior evidence, and each step also re-syncs
            // clones.
            this.setObservation(node, state);
            afterProbability = queryProbabilityValue(targetNode, condition.getStopState());
            this.resetObservation(node);
            // E.g. a baseline of 0.30 that becomes 0.45 with node observed as FAIL differs by more
            // than DELTA, so node influences the target.
            if (Math.abs(startProbability - afterProbability) > DELTA) { // the test has effects on the target node
                m_log.debug(methodWithParams + " node " + node + " has influence on " + targetNode);
                return true;
            }
        }
        m_log.debug(methodWithParams + " node " + node + " has no influence on " + targetNode);
        return false;
    }

    public synchronized double getCumulativeOKValue(String nodeName) {
        double res = 0.0;
        String[] states = this.getBayesNet().getVariable(nodeName).getCategories();
        for (String state : states) {
            // A state counts as OK when it is literally "OK" or listed in the OkStates property;
            // e.g. marginals OK=0.6, DEGRADED=0.3, FAIL=0.1 with OkStates=DEGRADED give 0.9.
            if (state.equals("OK") || getOKStates(nodeName).contains(state)) {
                res += queryProbabilityValue(nodeName, state);
            }
        }
        return res;
    }

    public Point2D getPosition(String node) {
        // Reads the layout position stored on the graph node.
        return graph.getNode(node).getPosition();
    }

    @Override
    public String toString(){
        return "BayesianNetwork{" + "bayesNet=" + bayesNet.getName() + '}';
    }

    public void setName(String name){
        bayesNet.setName(name);
    }

    public String getName(){
        return bayesNet.getName();
    }
}
