/*
 * Wraps a Bayesian network and a goal into one main test scenario with child scenarios, which are
 * built lazily by the first call to execute, a runtime-data injection, executeCommand,
 * setObservation or wireRuntimeData. Initialization builds a command registry per target node,
 * gets the main scenario from ScenarioFactory, and attaches propagation, repair-action and
 * external listeners. It then attaches one child scenario per network returned by
 * BayesScenarioUtil, keyed by target node. Injections, commands, observations and wiring reach the
 * main scenario first and then each child in turn. The lifecycle lives in scenarioStatus, which
 * execute, shutdownAndAwaitTermination and a result listener move forward, and
 * getAvailableNextCommands reads it to offer the next steps.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.model.PrioritySortingStrategy;
import com.ai.bayes.model.ScenarioFactory;
import com.ai.bayes.plugins.BayesDiagnosisCommandRegistry;
import com.ai.util.resource.Config;
import com.ai.util.resource.TestSessionContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * ScenarioConfig is a wrapper for the TestScenario and its child scenarios.
 */
public class ScenarioConfig implements Comparable{
    private static final Log                                           m_log                        = LogFactory.getLog(ScenarioConfig.class);
    private TestScenario                                               testScenario;
    /**
     * Holds child scenarios keyed by their goal's target node; initScenario clears and refills it,
     * so it stays empty until the first initialization.
     */
    private Map<String, TestScenario>                                  mapChildScenarios       =
            new ConcurrentHashMap<String, TestScenario>();
    /**
     * Starts at CREATED; this class moves it to INITIALIZED, RUNNING, STOPPING, FINISHED or
     * STOPPED, and ScenarioCommand reads it to decide allowed commands.
     */
    ScenarioStatus                                                     scenarioStatus               = ScenarioStatus.CREATED;
    /**
     * Set to true only inside initRegistries for a troubleshooting goal and never reset; execute
     * uses it to choose between listener-driven and immediate FINISHED status.
     */
    boolean                                                            troubleshooting;
    /**
     * Stays -1 only until a constructor copies the session context's id; execute with a new
     * context and setID replace it later.
     */
    Long                                                               ID                           = -1L;
    String                                                             name = "scenario";
    Object                                                             resource;
    /**
     * Default context whose id comes from the low 64 bits of a random UUID; execute and
     * setSessionContext may replace it.
     */
    TestSessionContext                                                 testSessionContext           = new TestSessionContext(UUID.randomUUID().getLeastSignificantBits());
    TestScenarioInput                                                  testScenarioInput;
    /**
     * Seconds between polls, read only inside initScenario, so a later setTestFrequency call does
     * not reach an already built scenario.
     */
    private int testFrequency                     = Config.getInstance().getDefaultPollingFrequency();
    /**
     * External listeners wait here and are attached to the main scenario only while initScenario
     * runs; children never receive them.
     */
    ArrayList<TestScenarioListener>                                    externalTestScenarioListenerList = new ArrayList<TestScenarioListener>();
    /**
     * Result names that the status listener added in execute watches: this one moves the status to
     * FINISHED, and STOPPING_MESSAGE moves it to STOPPING.
     */
    final public static String                                                       END_MESSAGE                  = "END_MESSAGE_TEST_SCENARIO";
    final public static String                                                       STOPPING_MESSAGE = "STOPPING_MESSAGE_TEST_SCENARIO";


    /**
     * Constructor
     * @param bayesianNetwork de BN
     * @param testScenarioGoal target node + active state
     */
    public ScenarioConfig(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        // The ID follows the context's id, so logs prefixed by formatScenarioID match the session
        // that runs the scenario.
        testScenarioInput = new TestScenarioInput(bayesianNetwork, testScenarioGoal);
        ID = testSessionContext.getId();
    }

    /**
     * Constructor
     * @param name            name of the scenario
     * @param bayesianNetwork BN
     * @param testScenarioGoal the pair node, active state
     */
    public ScenarioConfig(String name, BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this(bayesianNetwork, testScenarioGoal );
        // The name is also written onto the network itself, not only kept in this config.
        bayesianNetwork.setName(name);
        this.name=name;
    }

    /**
     * Full constructor
     * @param resource        resource on which the scenario is run
     * @param name            name of the scenario
     * @param bayesianNetwork BN
     * @param testScenarioGoal the pair node, active state
     */
    public ScenarioConfig(Object resource, String name,BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal) {
        this( name,bayesianNetwork,testScenarioGoal );
        this.resource = resource;
    }


    public BayesianNetwork getBayesianNetwork(){
         return testScenarioInput.getBayesianNetwork();
    }
    //---------------------initialize scenario --------------------------------------

    /**
     * Creates a test scenario a with possible child scenarios
     */
    private void initScenario(){
        //-----------initialize top level scenario-----------
        String methodWithParams = formatScenarioID() + "initScenario()";
        m_log.debug(methodWithParams);
        // Filled by initRegistries with one registry per node; each scenario later takes the entry
        // for its own target node, which is null for a node whose network failed to load.
        Map<String, TestCommandRegistry> testCommandRegistry = new HashMap<String, TestCommandRegistry>();
        initRegistries(testScenarioInput.getBayesianNetwork(), testScenarioInput.getTestScenarioGoal(),testScenarioInput,testCommandRegistry);

        testScenario = ScenarioFactory.getScenario(testScenarioInput);
        testScenario.setShutdownFlag(false);
        //wire test frequency
        testScenario.setTestFrequencyInSeconds(testFrequency);
        //wire all test commands
        testScenario.setTestCommandRegister(testCommandRegistry.get(testScenario.getTestScenarioGoal().getTargetNode()));

        // The main scenario gets a PARENT propagation listener on its own network before external
        // and action listeners, so listeners are added in that order.
        testScenario.addTestScenarioListener(BayesScenarioUtil.createNetworkPropagationListener(testScenario.getBayesianNetwork(),testScenarioInput.getTestScenarioGoal(), BayesScenarioUtil.BNType.PARENT));
//wire external listener
        for (TestScenarioListener listener : externalTestScenarioListenerList){
            // External listeners are wired only here, on each initialization, and are never
            // removed.
            testScenario.addTestScenarioListener(listener);
        }
        //default action is attached if it exists
        attachActionsToScenario(testScenario,testScenarioInput.getBayesianNetwork());

        //-----------initialize child scenarios-----------
        List<TestScenario> testScenarios = BayesScenarioUtil.loadAllBNNetworks(testScenario.getBayesianNetwork(),testScenarioInput.getTestScenarioGoal());
        // Cleared so a repeated initialization drops children from the previous build before the
        // fresh list is added.
        mapChildScenarios.clear();

        // Each child gets the registry for its target node, a CHILD propagation listener linking
        // the main network to its own, and an action listener; if two children share a target
        // node, the map keeps the later one while the main scenario holds both.
        for(TestScenario ts : testScenarios){
            m_log.info(methodWithParams + " adding child scenario " + ts.getName());
            //add commands command registers
            ts.setTestCommandRegister(testCommandRegistry.get(ts.getTestScenarioGoal().getTargetNode()));

            //wire propagation listener
            ts.addTestScenarioListener(BayesScenarioUtil.createNetworkPropagationListener(testScenario.getBayesianNetwork(),ts.getBayesianNetwork(),ts.getTestScenarioGoal(), BayesScenarioUtil.BNType.CHILD));
            //default actions is attached if it exists
            attachActionsToScenario(ts,ts.getBayesianNetwork());

            testScenario.addTestScenario(ts);
            mapChildScenarios.put(ts.getTestScenarioGoal().getTargetNode(), ts);
        }
        // INITIALIZED is reached only here; execute replaces it with RUNNING right after calling
        // this method.
        scenarioStatus = ScenarioStatus.INITIALIZED ;
    }

    /**
     * Both branches work the same way: a registry for the goal's target node over the given
     * network, then, for every node in the input network that has a URL, a registry over the
     * network loaded from it. A load failure is logged and that node is skipped. If the node list
     * contains the target node with a URL, its loaded registry replaces the first one, because
     * Map.put overwrites.
     */
    private void  initRegistries(BayesianNetwork bayesianNetwork, TestScenarioGoal testScenarioGoal,TestScenarioInput testScenarioInput, Map<String, TestCommandRegistry> testCommandRegistry  ){
        String methodWithParams = formatScenarioID() + "initRegistries()";
        m_log.debug(methodWithParams);
        // Troubleshooting registries rank with a PrioritySortingStrategy built from each node and
        // the goal's condition; the diagnosis branch below uses BayesDiagnosisCommandRegistry with
        // no sorting.
        if (testScenarioGoal.isTroubleShooting()) {
            troubleshooting= true;
                m_log.info(methodWithParams + " this is troubleshooting scenario");
                PrioritySortingStrategy sortingStrategy = new PrioritySortingStrategy(testScenarioGoal.getTargetNode(), testScenarioGoal.getCondition());
                testCommandRegistry.put(testScenarioGoal.getTargetNode(), new BayesCommandTroubleShootingRegistry(sortingStrategy, testScenarioInput.getBayesianNetwork()));

                //let's go through the list of all existing Bayesian networks and create all scenarios

                for (String node : testScenarioInput.getBayesianNetwork().getAllBNNodes()) {
                    m_log.info(methodWithParams + " try to load BN " + node);
                    URL bnUrl = bayesianNetwork.getBNUrl(node);
                    if (bnUrl != null) {
                        try {
                            BayesianNetwork bn = BayesianNetwork.loadFromURL(bnUrl);
                            // A new strategy is built per node so each registry sorts toward its
                            // own node, while the goal's condition stays shared.
                            sortingStrategy = new PrioritySortingStrategy(node, testScenarioGoal.getCondition());
                            testCommandRegistry.put(node, new BayesCommandTroubleShootingRegistry(sortingStrategy, bn));
                            m_log.info(methodWithParams + " added testCommandRegistry for the node " + node);
                        } catch (Exception e1) {
                            // Any exception from loading or building is only logged, so
                            // initialization continues with the nodes that did load.
                            m_log.error(methodWithParams + e1.getLocalizedMessage());
                        }
                    }
                }
            }
        else {
                //diagnostic scenario
                m_log.info(methodWithParams + " this is a diagnosis scenario");
                // Diagnosis case: the target node's registry uses the network passed in, and each
                // other node's registry uses the network loaded from its URL.
                testCommandRegistry.put(testScenarioGoal.getTargetNode(), new BayesDiagnosisCommandRegistry(bayesianNetwork));
                //let's go through the list of all existing Bayesian networks and create all scenarios
                for (String node : testScenarioInput.getBayesianNetwork().getAllBNNodes()) {
                    m_log.info(methodWithParams + " try to load BN " + node);
                    URL bnUrl = bayesianNetwork.getBNUrl(node);
                    if (bnUrl != null) {
                        try {
                            BayesianNetwork bn = BayesianNetwork.loadFromURL(bnUrl);
                            testCommandRegistry.put(node, new BayesDiagnosisCommandRegistry(bn));
                            m_log.info(methodWithParams + " added testCommandRegistry for the node " + node);
                        } catch (Exception e1) {
                            m_log.error(methodWithParams + e1.getLocalizedMessage());
                        }
                    }
                }
            }
        }

    /**
     * Associate repair actions to the root node using testScenario listener
     *
     * @param bayesianNetwork to be used for attaching the same actions
     */
    private void attachActionsToScenario(TestScenario scenario, BayesianNetwork bayesianNetwork) {
        String methodWithParams = formatScenarioID() + "attachActionsToScenario(...)";
        m_log.debug(methodWithParams);
        // Each scenario gets its own action listener bound to its own network, so repair actions
        // are looked up in the network that owns the scenario.
        scenario.addTestScenarioListener(new ActionScenarioListener(bayesianNetwork));
    }


    /**
     * Only takes effect if called before the first initialization, because initScenario is the
     * only place these listeners are attached.
     */
    public void addTestScenarioListener(TestScenarioListener testScenarioListener){
         externalTestScenarioListenerList.add(testScenarioListener);
    }

    public void shutdownAndAwaitTermination() throws Exception {
        String methodWithParams = formatScenarioID() + "shutdownAndAwaitTermination()";
        m_log.info(methodWithParams);
        // Allowed only while RUNNING: the main scenario stops first and then each child; any other
        // status, including STOPPING, throws, and a failing child shutdown leaves the status at
        // RUNNING.
        if (scenarioStatus.equals(ScenarioStatus.RUNNING)) {
            testScenario.shutdownAndAwaitTermination();
            // The loop variable shadows the testScenario field; the list being iterated still
            // comes from the field.
            for(TestScenario testScenario: testScenario.getScenarios()){
                testScenario.shutdownAndAwaitTermination();
            }
            scenarioStatus = ScenarioStatus.STOPPED;
        }
        else
            throw new Exception("Not possible to shutdown a scenario in the mode " + scenarioStatus);

    }
    public boolean isTroubleShooting(){
        // Reads the goal directly, so it gives the right answer even before initialization sets
        // the troubleshooting field.
        return testScenarioInput.getTestScenarioGoal().isTroubleShooting();
    }

    public TestScenario getChildTestScenario( String targetNode){
        // Returns null before initialization or when no child has this target node.
        return mapChildScenarios.get(targetNode);
    }

    /**
     * Executes scenario
     */
    public void execute() {
          // A null context keeps the current session context and ID.
          execute(null);
    }

    public void execute(TestSessionContext sessionContext) {
        // Only RUNNING and STOPPING are rejected; FINISHED, STOPPED and the other statuses run
        // again, reusing the existing scenario without rebuilding it.
        if (scenarioStatus.equals(ScenarioStatus.RUNNING) || scenarioStatus.equals(ScenarioStatus.STOPPING) )
            throw new RuntimeException("scenario in the status: " + scenarioStatus.toString() + " can't be executed");

        if (sessionContext != null) {
            // The logged id belongs to the context being replaced, since the assignment follows.
            m_log.warn("new session context provided " + testSessionContext.getId());
            this.testSessionContext = sessionContext;
            ID = this.testSessionContext.getId();
        }

        String message = formatScenarioID() + "execute scenario";
        m_log.info(message);
        //put network in the parameter to make sure network can be configured in listeners
        testSessionContext.setAttribute("BN_NETWORK", testScenarioInput.getBayesianNetwork()) ;

        //take the resource from the session context if it is provided there
        resource = testSessionContext.getAttribute("RESOURCE", resource);

        //check if we need to create a scenario, otherwise its involves only activation of loaded scenario
        if (getMainTestScenario() == null )
            initScenario();
        // The status becomes RUNNING before the scenario executes, so listeners fired during the
        // run can change it to FINISHED or STOPPING.
        scenarioStatus = ScenarioStatus.RUNNING;
        // Only non-troubleshooting scenarios end through a listener; each call to execute adds
        // another such listener to the main scenario.
        if (!troubleshooting) {

            testScenario.addScenarioListener(new TestScenarioListener() {
                @Override
                public void processTestResult(String node, TestResult r) {
                    // Both checks run on every result, so a result named END_MESSAGE sets FINISHED
                    // and one named STOPPING_MESSAGE sets STOPPING.
                    if (r.getName().equals(END_MESSAGE))
                        scenarioStatus = ScenarioStatus.FINISHED;
                    if (r.getName().equals(STOPPING_MESSAGE))
                        scenarioStatus = ScenarioStatus.STOPPING;

                }
            });


        }
        testScenario.execute(testSessionContext);
        // For troubleshooting, the status is set to FINISHED once execute returns, and each fault
        // in the result is logged.
        if (troubleshooting) {
            scenarioStatus = ScenarioStatus.FINISHED;
            for (Fault testFault : testScenario.getTestScenarioResult().getAllNodesWithFaultResult()) {
                m_log.info(message + ">>node that had most likely state different from OK: " + testFault);
            }
        }
    }

   //runtime methods -start scenario if not started
    public void injectRuntimeData(String property, Object object){
        // Calls object.toString() for the log, so a null object throws before anything is
        // injected.
        m_log.debug(formatScenarioID() + "injectRuntimeData(" + property + "," + object.toString() + ")");
        if (getMainTestScenario() == null)
            initScenario();
        boolean injected = false;
        Map<String, TestCommand> map = getMainTestScenario().getCommandsMap();
        // Matches by property, not by node. For example, with property "port", command A whose
        // runtime properties include "port" and command B with none, only A's node receives the
        // value.
        for (String node : map.keySet()){
            //check that at least one command requires this proerty
            if( map.get(node)!=null && Arrays.asList(map.get(node).getRuntimeProperties()).contains(property)){
                getMainTestScenario().injectRuntimeData(node,property,object);
                injected = true;
            }
        }
        // Children are searched even after a match in the main scenario, so every command that
        // declares the property receives it.
        for (TestScenario tScenario :  testScenario.getScenarios()){
            map = tScenario.getCommandsMap();
            for (String node : map.keySet()){
                //check that at least one command requires this property
                if( map.get(node)!=null && Arrays.asList(map.get(node).getRuntimeProperties()).contains(property)) {
                    tScenario.injectRuntimeData(node, property, object);
                    injected = true;
            }
            }
        }

        // Throws when no command in any scenario declares the property, after a warning is logged.
        if (!injected )  {
            String errorMessage = formatScenarioID() + "failed to inject runtime data " +property + ": " +object.toString();
            m_log.warn(errorMessage);
            throw new RuntimeException(errorMessage);
        }

    }


    public void injectRuntimeData(String node, String property, Object object){
        m_log.debug(formatScenarioID() + "injectRuntimeData(" + node + "," + property + "," + object.toString() + ")");
        if (getMainTestScenario() == null)
            initScenario();
         boolean injected = false;
        Map<String, TestCommand> map = getMainTestScenario().getCommandsMap();
        // The main scenario is injected only when it has a command for this node; "*" matches it
        // only if a command is literally named "*".
        if( map.get(node)!= null ){
            getMainTestScenario().injectRuntimeData(node,property,object);
            injected = true;
        }
        for (TestScenario tScenario :  testScenario.getScenarios()){
            map = tScenario.getCommandsMap();
            //if "*" is passed inject data into every sub scenario
            if( map.get(node)!=null || node.equals("*")) {
                tScenario.injectRuntimeData(node,property,object);
                injected = true;
            }
        }

        // Throws when neither the main scenario nor any child accepted the node.
        if (!injected )  {
            String errorMessage = formatScenarioID() + "node " + node +" has no command defined in the scenario" ;
            m_log.warn(errorMessage);
            throw new RuntimeException(errorMessage);
        }

    }

    /**
     * The first scenario with a command for the node wins, searched from the main scenario through
     * the children in order. BN_NETWORK is set to that scenario's network, and only that
     * scenario's listeners receive the result.
     */
    public TestResult executeCommand(String node) {
        m_log.debug(formatScenarioID() + "executeCommand(" + node + ")");
        if (getMainTestScenario() == null )
            initScenario();
        // NODE_NAME is written into the shared context before the lookup, so it stays there even
        // when the node is not found and the method throws.
        testSessionContext.setAttribute("NODE_NAME", node) ;
        TestResult result;
        Map<String, TestCommand> map = getMainTestScenario().getCommandsMap();
        if( map.get(node)!=null ) {
            testSessionContext.setAttribute("BN_NETWORK", testScenarioInput.getBayesianNetwork()) ;
            result = map.get(node).execute(testSessionContext);
            for (TestScenarioListener listener : getMainTestScenario().listeners) {
                listener.processTestResult(node, result);
            }
            return result;
        }


        for (TestScenario tScenario :  testScenario.getScenarios()){
            map = tScenario.getCommandsMap();
            if( map.get(node)!=null ){
                testSessionContext.setAttribute("BN_NETWORK", tScenario.getBayesianNetwork()) ;
                result = map.get(node).execute(testSessionContext);
                for (TestScenarioListener listener : tScenario.listeners) {
                    listener.processTestResult(node, result);
                }
                return result;
            }
        }
        // Reached only when no scenario owns a command for the node.
        String errorMessage = formatScenarioID() + "node " + node +" has no command defined in the scenario" ;
        m_log.warn(errorMessage);
        throw new RuntimeException(errorMessage);
    }


    public void setObservation(String node,String state){
        m_log.debug(formatScenarioID() + "setObservation(" + node + "," + state + ")");
        if (getMainTestScenario() == null )
            initScenario();

        // Wraps the state in a result that always reports success and has null raw data, so
        // MappingWiringListener ignores observations made this way.
        TestResult testResult = new TestResult() {
            @Override
            public boolean isSuccess() {
                return true;
            }

            @Override
            public String getName() {
                return "Scenario config result";
            }
            @Override
            public String getObserverState() {
                return state;
            }

            @Override
            public List<Map<String, Number>> getObserverStates() {
                return null;
            }

            @Override
            public String getRawData() {
                return null;
            }

        };
        setObservation( node,  testResult);
    }

        /**
         * Sends the result to the listeners of the main scenario and of every child, whichever
         * scenario owns the node.
         */
        public void setObservation(String node,TestResult testResult){
        m_log.debug(formatScenarioID() + "setObservation(" + node + "," + testResult + ")");
        if (getMainTestScenario() == null )
            initScenario();

        for (TestScenarioListener listener : getMainTestScenario().listeners) {
            listener.processTestResult(node, testResult);
        }
        for (TestScenario tScenario :  testScenario.getScenarios()){
            for (TestScenarioListener listener : tScenario.listeners) {
                listener.processTestResult(node, testResult);
            }
        }

    }

    /**
     * Adds one wiring listener per existing scenario. A result passed to setObservation reaches
     * all of them, so the same mapping can be injected once for each scenario that holds a
     * listener.
     */
    public void wireRuntimeData(String node1, final String node2, final Map<String,String> rawMapping){
        m_log.debug(formatScenarioID() + "wireRuntimeData from(" + node1  + "," + node2 + ","+ rawMapping+ ")");
        if (getMainTestScenario() == null)
            initScenario();
        // Listeners are added straight to the scenarios' lists, so only scenarios that already
        // exist are wired.
        getMainTestScenario().listeners.add(new MappingWiringListener(node1,node2,rawMapping));
        for (TestScenario tScenario :  testScenario.getScenarios()){
            tScenario.listeners.add(new MappingWiringListener(node1,node2,rawMapping));
        }
    }

    public  synchronized List<ScenarioCommand> getAvailableNextCommands (){
            // Computed from the current status each time; see ScenarioCommand for the
            // status-to-command table.
            return ScenarioCommand.getPossibleCommands(scenarioStatus);

    }

    //getters and setters


    public void setTestFrequency(int seconds) {
         // Affects only a scenario built after this call, because initScenario reads the field
         // once.
         this.testFrequency = seconds;
    }

  public int getTestFrequency() {
        return testFrequency;
    }

    public TestScenario getMainTestScenario(){
        // Null until initScenario runs; most runtime methods use a null here as the signal to
        // initialize first.
        return testScenario;
    }

    public ScenarioStatus getScenarioStatus() {
        return scenarioStatus;
    }
    public Long getID() {
        return ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    public void setSessionContext(TestSessionContext testSessionContext){
          this.testSessionContext = testSessionContext;
        // The RESOURCE attribute of the new context replaces the resource, keeping the current one
        // as the fallback; unlike execute, the ID is not updated.
        this.resource = testSessionContext.getAttribute("RESOURCE", resource);
    }

    public TestScenarioInput getTestScenarioInput() {
        return testScenarioInput;
    }

    @Override
    public int compareTo(Object o) {
        // Orders configs by ID; any other type throws ClassCastException, and a null ID set
        // through setID throws NullPointerException.
        ScenarioConfig sc = (ScenarioConfig)o;
        return getID().compareTo(sc.getID());
    }

    public void setID(Long ID) {
        m_log.debug("setID: " + ID);
        this.ID = ID;
    }

    @Override
    public String toString() {
        return "ScenarioConfig{" +
                "ID=" + ID +
                '\'' +
                ", name='" + name +
                ", troubleshooting=" + troubleshooting +
                ", resource=" + resource +
                ", testScenarioInput=" + testScenarioInput +
                ", testFrequency=" + testFrequency +
                ", scenarioStatus=" + scenarioStatus +
                '}';
    }

    private String formatScenarioID(){
        // Produces a log prefix such as "Scenario[42] ".
        return "Scenario[" + getID() + "] ";
    }

    public Map<String, Object>  getMapTestResult() {
        // Returns null before initialization, not an empty map.
        if (testScenario == null) {
            return null;
        }

        // The main scenario's results are copied first and each child's are added after, so a
        // child overwrites equal keys; ConcurrentHashMap rejects null keys and values.
        Map<String,Object> map = new ConcurrentHashMap<String, Object>(testScenario.getRawResults());
        for (TestScenario childScenario : testScenario.getScenarios()){
              map.putAll(childScenario.getRawResults());
        }
        return map;
    }

    /**
     * Removes all evidence from the network on both parent and child scenarios
     */

    public void resetAllObservations(){
        //update master
        BayesianNetwork bayesianNetwork = testScenarioInput.getBayesianNetwork();
        // The main network is always reset, even before initialization; children are reset only
        // when the main scenario exists.
        Collection<String> nodes =
                bayesianNetwork.getAllNodes();
        for (String node1 : nodes) {
            bayesianNetwork.resetObservation(node1);
        }
        //update children, if they are loaded
        if (testScenario != null)
        for (TestScenario ts : testScenario.getScenarios()){
            bayesianNetwork = ts.getBayesianNetwork();
            nodes =
                    bayesianNetwork.getAllNodes();
            for (String node1 : nodes) {
                bayesianNetwork.resetObservation(node1);
            }
        }
    }


    /**
     * On every result it checks all nodes of its network, asks the ActionRegistry for a repair
     * action matching each node's most likely state and probability, and runs each action it finds
     * with its own context.
     */
    private class ActionScenarioListener implements TestScenarioListener{
        ActionRegistry actionRegistry;
        Collection<String> nodes;
        BayesianNetwork  bayesianNetwork;
        
        private ActionScenarioListener(BayesianNetwork bayesianNetwork){
            // The node list is taken once here, so nodes added to the network later are not
            // checked.
            nodes = bayesianNetwork.getAllNodes();
            actionRegistry = new ActionRegistry(bayesianNetwork);
            this.bayesianNetwork = bayesianNetwork;
        }

        @Override
        public void processTestResult(String nodeResult,TestResult r) {
            m_log.info(formatScenarioID() + "ProcessTestResult " + nodeResult   + ","  +  r.getName() + "[" + r.getObserverState() + "]" );
            // The shared context is rebuilt with this config's ID, and the resource if one is set,
            // when it has been cleared.
            if (testSessionContext == null){
                testSessionContext = new TestSessionContext(getID());
                if (resource != null)
                testSessionContext.setAttribute("RESOURCE",resource);
            }

            for (String node : nodes) {

                Pair<String, Double> maxState = bayesianNetwork.getMostLikelyStateAndProbability(node);
                // A node without a most likely state ends the whole loop, so nodes after it are
                // not checked for this result.
                if (maxState == null){
                    m_log.warn(ScenarioConfig.this.formatScenarioID() +"node " + nodeResult + " not found in the network");
                    return;
                }
                RepairAction action = actionRegistry.getRepairAction(node,maxState.fst, maxState.snd );
                if (action != null) {
                    m_log.info(formatScenarioID() + "Found action ("+  action.getName() + ")  for the node [" +node + "]" + ", triggered by " +  r.getName() + "[" + r.getObserverState() + "]" );
                    // Each action gets a fresh local context that shadows the shared field, so
                    // attributes set for the action never reach the session context.
                    TestSessionContext testSessionContext = new TestSessionContext(getID());
                    if (resource != null)
                    testSessionContext.setAttribute("RESOURCE",resource);
                    // Raw data always comes from the main scenario, even when this listener is
                    // attached to a child.
                    testSessionContext.setAttribute("RAW_DATA",testScenario.getRawResults());
                    testSessionContext.setAttribute("NODE_TRIGGERED_STATE",r.getObserverState());
                    testSessionContext.setAttribute("NODE_NAME",nodeResult);
                    testSessionContext.setAttribute("TARGET_NODE",getTestScenarioInput().getTestScenarioGoal().getTargetNode());
                    testSessionContext.setAttribute("TARGET_STATE",bayesianNetwork.getMostLikelyState(getTestScenarioInput().getTestScenarioGoal().getTargetNode()));
                    testSessionContext.setAttribute("ACTION_NODE", node) ;

                    ActionResult res = action.action(testSessionContext);
                    m_log.debug(formatScenarioID() + "Action " + action + " for scenario " + getName() +" success =" + res.isSuccess());


                }

            }
        }
    }


    /**
     * Turns the JSON raw data of node1's results into runtime data for node2, renaming keys
     * through rawMapping.
     */
    private class MappingWiringListener implements TestScenarioListener{
        private final String node1;
        private final String node2;
        private final Map<String,String> rawMapping;

        public MappingWiringListener(String node1, String node2, Map<String, String> rawMapping) {
            this.node1 = node1;
            this.node2 = node2;
            this.rawMapping = rawMapping;
        }

        @Override
        public void processTestResult(String node, TestResult r) {
              // Acts only on successful results for node1 that carry raw data; other nodes and
              // failed results pass through untouched.
              if (r.isSuccess() &&  node.equals(node1) && r.getRawData() != null) {
                  try {
                    JSONParser parser = new JSONParser();
                    JSONObject  object = (JSONObject) parser.parse(r.getRawData());
                    for (String key : rawMapping.keySet()){
                        // Keys missing from the JSON are skipped. For example, mapping
                        // {"port":"targetPort"} with raw data {"port":8080,"x":1} injects 8080
                        // into node2 as "targetPort", and "x" is ignored.
                        if (object.get(key) != null){
                            String mappedKey = rawMapping.get(key);
                            Object data = object.get(key);
                            // Runs the node-based injectRuntimeData, whose RuntimeException for a
                            // node with no command is not caught here.
                            injectRuntimeData(node2,mappedKey,data);
                        }
                    }
                } catch (ParseException e) {
                      // Only parse failures are caught and logged; the rest of the mapping is
                      // skipped for this result.
                      m_log.error(formatScenarioID() + e.getMessage());
                  }

              }
        }
    }

}
