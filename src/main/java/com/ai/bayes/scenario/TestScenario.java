package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.util.resource.TestSessionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;

/**
 * Every test scenario could define sequence of another test scenario to be executed after it.
 *
 * Goals could be:
 * - Maintenance/Monitoring Troubleshooting target, HEALTHY/BROKE, false/true etc;
 * - AlwaysOn/OneTime etc
 *
 * Future improvements: scenarios could use a flag to indicate if you wait for success of failer
 * and the result of the success or failure is a condition for the next test e.g. THEN, OTHERWISE
 *
 */
public abstract class TestScenario {

    private static final Log m_log = LogFactory.getLog(TestScenario.class);


    protected TestCommandRegistry testCommandRegister;

    protected TestScenarioResult testScenarioResult;

    protected TestScenarioGoal testScenarioGoal;

    private BayesianNetwork bayesianNetwork;

    /**
     * Child scenarios run on the same session after this one's execute; in diagnosis mode that is
     * right after the worker threads start, so they run alongside them.
     */
    private List<TestScenario> scenarios = new ArrayList<TestScenario>();

    List<TestScenarioListener> listeners = new ArrayList<TestScenarioListener>();

    TestScenarioListener scenarioListener;

    /**
     * Filled from the registry on first use and then reused for every later call.
     */
    Map<String, TestCommand> commandsMap = null;

    //TODO: externalize into Property File
    /**
     * TODO - should be defined per test scenario
     * For the time being work with one scenario at a time
     * it is used for diagnosis and only
     * it is a polling period in seconds, used when test scenario defines an action to be executed periodically
     * this value is overwritten by polling_frequency config property for the node
     */
    protected int testFrequencyInSeconds = 10;

    protected ExecutorService pool;

    protected ExecutorService stopService;

    // the thread of stopService, which must not interrupt itself when it shuts the scenario down
    private volatile Thread stopThread;

    // TODO - Maybe we will need a flag per thread
    protected boolean shutdown = false;

    private Long scenarioID = -1L;

    /**
     * Latest JSON record per node; the whole map is handed to each worker context as RAW_DATA.
     */
    private Map<String, Object> rawResults = new ConcurrentHashMap<String, Object>();

    // TODO - create a CachingService for runtime data
    Map<String, Object> runtimeData = new ConcurrentHashMap<String, Object>();

    public void addTestScenario(TestScenario testScenario) {
        String methodWithParams = "addTestScenario(" + testScenario.getName() + ")";
        m_log.debug(methodWithParams);
        scenarios.add(testScenario);
    }

    public List<TestScenario> getScenarios() {
        return scenarios;
    }

    public Map<String, TestCommand> getCommandsMap() {
        if(commandsMap == null) {
            commandsMap = getTestCommandRegister().getAllCommands();
        }
        return commandsMap;
    }

    /**
     * Locks the listener list too, so an add waits while notifyListeners is walking it.
     */
    public synchronized void addTestScenarioListener(TestScenarioListener testScenarioListener) {
        String methodWithParams = "addTestScenarioListener(" + testScenarioListener + ")";
        m_log.debug(methodWithParams);
        synchronized (listeners) {
            listeners.add(testScenarioListener);
        }
    }

    /**
     * Diagnosis mode starts one polling thread per command plus a monitor and returns at once;
     * troubleshooting mode runs commands one at a time on the calling thread.
     */
    public void execute(TestSessionContext testSessionContext) {
        String methodWithParams = "execute(" + this.getName() + ")" + " session ID=" + testSessionContext.getId();
        m_log.debug(methodWithParams);
        this.scenarioID = testSessionContext.getId();
        // Cleared first so a scenario stopped earlier can run again; otherwise workers would exit
        // after their first run.
        this.setShutdownFlag(false);

        if (!getTestScenarioGoal().isTroubleShooting()) {
            m_log.debug(methodWithParams + " test sorting strategy is diagnosis");
            Collection<Runnable> poolOfThreads = createPoolOfTestThreads(testSessionContext, testFrequencyInSeconds);
            // newFixedThreadPool rejects a size of 0, so with no commands no pool is created and
            // pool keeps its earlier value.
            if (poolOfThreads.size() > 0) {
                // One thread per command, e.g. four commands give four threads, so each node polls
                // on its own period.
                pool = Executors.newFixedThreadPool(poolOfThreads.size());
                for (Runnable runnable : poolOfThreads) {
                    pool.execute(runnable);
                }
            }
            // The monitor starts even when there are no commands.
            checkForEndConditionDiagnosis();
        } else {
            m_log.debug(methodWithParams + " test sorting strategy is troubleshooting");
            // Add logic in test result to check if condition has been met
            while (getTestCommandRegister().hasNextCommand()) {
                Pair<String, TestCommand> testCommandPair = getTestCommandRegister().getNextCommand();
                TestCommand testCommand = testCommandPair.snd;
                String node = testCommandPair.fst;
                m_log.debug(methodWithParams + testCommand.getName());
                // Unlike diagnosis mode, one context is shared, so NODE_NAME is overwritten at
                // each step.
                testSessionContext.setAttribute("NODE_NAME", node);
                TestResult r;
                try {
                    // persist and notify in the call back
                    r = testCommand.execute(testSessionContext);
                    if(r.isSuccess()) {
                        updateContextWithResult(testSessionContext, r, node);
                    }
                } catch (Exception e) {
                    String errorMessage = "Failed to run the test: " + testCommand.getName();
                    m_log.error(errorMessage + ", error: " + e.getLocalizedMessage());
                    // An exception becomes a failed result, so the command is still removed and
                    // recorded and the loop goes on.
                    r = new SimpleResult(false, errorMessage);
                }
                if (!r.isSuccess()) {
                    m_log.warn(methodWithParams + " failed test command " + testCommand.getName());
                } else {
                    notifyListeners(node, r);
                }
                // Failed commands are removed too, so each command is tried once.
                getTestCommandRegister().removeCommandFromRegistry(node);
                getTestScenarioResult().addResult(node, r);
                // Once finished, listeners get the target node's result rather than the last one
                // run, and child scenarios are not started.
                if (getTestScenarioResult().isFinished()) {
                    m_log.debug(methodWithParams + " troubleshooting test finished, condition is met");
                    notifyListeners(getTestScenarioGoal().getTargetNode(), getTestScenarioResult().getResult(getTestScenarioGoal().getTargetNode()));
                    // End Condition is not relevant on this stage
                    return;
                }
            }
            m_log.warn(methodWithParams + " no more tests to execute, condition is not met");
        }
        // In troubleshooting mode this is reached only when the registry runs out before the
        // result is finished.
        if (scenarios != null) {
            m_log.info(methodWithParams + " add other scenarios");
            for (TestScenario test : scenarios) {
                test.execute(testSessionContext);
            }
        }
    }

    /**
     * This is the diagnosis end check, if some goal is achieved finish with the test
     * This is run in separate thread and will be cancelled by shutdown command
     * Start the executor service
     */
    private void checkForEndConditionDiagnosis() {
        // Checks the end condition every half polling period until shutdown, the goal being met,
        // or an interrupt.
        final String methodWithParams = "checkForEndConditionDiagnosis(" + scenarioID + ") ";
        m_log.debug(methodWithParams);
        stopService = Executors.newSingleThreadExecutor();
        stopService.execute(new Runnable() {
            @Override
            public void run() {
                // Recorded so that shutdownAndAwaitTermination called from this thread does not
                // interrupt itself.
                stopThread = Thread.currentThread();
                while (true) {
                    if (isShutdown()) {
                        m_log.info(methodWithParams + " shutting down the test");
                        shutdownAndAwaitTermination();
                        break;
                    }
                    // A one-time goal stops this scenario and its children once met; an always-on
                    // goal keeps running and notifies on every cycle while isScenarioDefined
                    // holds, so listeners can get the same result repeatedly.
                    if(!getTestScenarioGoal().isAlwaysOn()) {
                        if (getTestScenarioResult().isConditionMet()) {
                            m_log.info(methodWithParams + " shutting down the test, condition is reached and it is not" +
                                    " always on test");
                            shutdownAndAwaitTermination();
                            // Children are stopped only on this path; a shutdown flag set from
                            // outside stops only this scenario.
                            for (TestScenario child : scenarios)
                                child.shutdownAndAwaitTermination();
                            break;
                        }
                    } else {
                        m_log.debug(methodWithParams +  " check if condition is reached for "+
                        getName() + ":" + getTestScenarioGoal().getTargetNode());
                        if (getTestScenarioResult().isScenarioDefined()) {
                            m_log.info(methodWithParams + " condition is reached: " + getName());
                            notifyListeners(getTestScenarioGoal().getTargetNode(), getTestScenarioResult().getResult(getTestScenarioGoal().getTargetNode()));
                        }
                    }
                    try {
                        // Multiplies before halving, so odd values keep the half: 10 gives 5000
                        // ms, 3 gives 1500 ms, 0 gives sleep(0).
                        int millis = testFrequencyInSeconds * 1000/2;
                        m_log.debug(methodWithParams + " sleeping(" + millis*1.0f/1000.0f  + ") seconds");
                        Thread.sleep(millis);
                    } catch (InterruptedException e) {
                        m_log.debug(methodWithParams + " " + e.getLocalizedMessage());
                        // An interrupt from shutdownNow ends the monitor.
                        break;
                    }
                }
            }
        });
    }

    /**
     * Exceptions from a listener are logged and dropped, so the others are still called and the
     * polling thread keeps running.
     */
    private void notifyListeners(String node, TestResult r) {
        String methodWithParams = "notifyListeners(" + scenarioID + ")" +
                node + "," + r.getName() + "[" + r.getObserverState() + "]"  + ")";
        m_log.debug(methodWithParams);
        if(listeners.size() > 0) {
            synchronized (listeners) {
                for(TestScenarioListener testScenarioListener:listeners) {
                    try {
                        testScenarioListener.processTestResult(node, r);
                    } catch (Exception e) {
                        m_log.error(methodWithParams + ": " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Always sends STOPPING and then END to the scenario listener; in troubleshooting mode nothing
     * else is stopped.
     */
    public void shutdownAndAwaitTermination() {
        String methodWithParams = "shutdownAndAwaitTermination(" + scenarioID + ")";
        m_log.info(methodWithParams);
        notifyScenarioListener("SCENARIO", new SimpleResult(ScenarioConfig.STOPPING_MESSAGE));

        if (!getTestScenarioGoal().isTroubleShooting()) {
            m_log.debug(methodWithParams + " starting....");
            // Called from the monitor thread, shutdownNow would set its own interrupt and the
            // await below would throw at once.
            if (Thread.currentThread() == stopThread)
                stopService.shutdown();
            else
                stopService.shutdownNow();
            // No pool exists when diagnosis started no commands; the shutdown flag is then left
            // unset.
            if (pool == null) {
                m_log.warn(methodWithParams + " nothing to shutdown");
                notifyScenarioListener("SCENARIO", new SimpleResult(ScenarioConfig.END_MESSAGE));
                return;
            }
            pool.shutdown();
            // Set after pool.shutdown, and workers read it only after a run, so each may run its
            // command once more before calling testCommand.shutdown.
            this.setShutdownFlag(true);

            try {
                // Wait a while for existing tasks to terminate
                if (!pool.awaitTermination(testFrequencyInSeconds, TimeUnit.SECONDS)) {
                    m_log.debug(methodWithParams + " with configured testFrequencyInSeconds: " + testFrequencyInSeconds);
                    pool.shutdownNow(); // Cancel currently executing tasks
                    // Wait a while for tasks to respond to being cancelled
                    if (!pool.awaitTermination(testFrequencyInSeconds, TimeUnit.SECONDS))
                        m_log.error(methodWithParams + " Pool did not terminate");
                }
            } catch (InterruptedException ie) {
                // (Re-)Cancel if current thread also interrupted
                pool.shutdownNow();
                // Preserve interrupt status
                Thread.currentThread().interrupt();
            }
        } else {
            m_log.warn(methodWithParams + " nothing to shutdown, this is a troubleshooting scenario");
        }
        notifyScenarioListener("SCENARIO", new SimpleResult(ScenarioConfig.END_MESSAGE));
        m_log.info(methodWithParams + " finished");
    }

    /**
     * The single scenario listener gets lifecycle messages under the node name SCENARIO, apart
     * from the result listeners.
     */
    private void notifyScenarioListener(String node, TestResult testResult) {
        String methodWithParams = "notifyScenarioListener(" + scenarioID + ") " + node + ", " +
                testResult.getName() + " [" + testResult.getObserverState()  + "]";
        m_log.debug(methodWithParams);
        if(scenarioListener != null) {
            try {
                scenarioListener.processTestResult(node, testResult);
            } catch (Exception e) {
                m_log.error(methodWithParams + ": " + e.getMessage());
            }
        }
    }

    /**
     * Throws without a message when unset, so this must be set before execute.
     */
    public TestScenarioResult getTestScenarioResult() {
        if (testScenarioResult == null) {
            throw new RuntimeException();
        }
        return testScenarioResult;
    }

    public void setTestScenarioResult(TestScenarioResult testScenarioResult) {
        this.testScenarioResult = testScenarioResult;
    }

    /**
     * Same rule as the scenario result: must be set before execute.
     */
    public TestCommandRegistry getTestCommandRegister() {
        if (testCommandRegister == null) {
            throw new RuntimeException();
        }
        return testCommandRegister;
    }

    public void setTestCommandRegister(TestCommandRegistry testCommandRegister) {
        this.testCommandRegister = testCommandRegister;
    }

    public abstract String getName();

    /**
     * There is no setter here; execute dereferences the goal, so it must be assigned before
     * running.
     */
    public TestScenarioGoal getTestScenarioGoal() {
        return testScenarioGoal;
    }

    /**
     * Builds one runnable per command and starts none; an empty command map gives an empty
     * collection.
     */
    public Collection<Runnable> createPoolOfTestThreads(final TestSessionContext testSessionContext, final int pollingSeconds) {
        final String methodWithParams = "createPoolOfTestThreads(" + scenarioID + ") ";
        m_log.debug(methodWithParams);
        this.scenarioID = testSessionContext.getId();
        Collection<Runnable> runs = new ArrayList<Runnable>();
        String resource = (String) testSessionContext.getAttribute("RESOURCE");
        /**
         * Based on the test scenario, we will create from one to many threads;
         * Every node under test has assigned command to run and a thread will be created
        */
        for (Map.Entry<String, TestCommand> entry : getCommandsMap().entrySet()) {
            final String node = entry.getKey();
            final TestCommand testCommand = entry.getValue();
            // clone to avoid race condition
            final TestSessionContext tContext = testSessionContext.cloneContext();
            tContext.setAttribute("NODE_NAME", node);
            tContext.setAttribute("BN_NETWORK", this.getBayesianNetwork());
            // RESOURCE is copied over from the original context only when it is present.
            if(resource != null) {
                tContext.setAttribute("RESOURCE", resource);
            }
            m_log.debug(methodWithParams + " add test command for the node: " + node + ", " + testCommand.getName());
            // polling is configured in seconds, sleep expects milliseconds
            final int finalPollingForCommand = getPollingForSensor(testCommand, pollingSeconds) * 1000;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    //TODO - we need a better logic here, unmanageable without manual identifying the intent of the test
                    // if it is a checking command, default might be testScenarioGoal.isAlwaysOn() == true, then end
                    // doesn't make sense in the beginning as diagnosis just started; we should wait for some input from
                    // user or program analyzing the test results;
                    // On the other hand if it is some monitoring, then it will be relevant as monitoring has end point
                    // so the good idea might be testScenarioGoal.isOneTime() - then there is a task for next level
                    // for example request a human input, do we need to wait for some human input, yes
                    // TODO - we should define suitable type of test, based on the name looks like sensorXYZ test
                    // needs to be executed only first time (startTimer) or when condition defined in test fails
                    // (startIfErrorDetected) or it should be executed all the time (startDaemon)
                    // the last one - User input could be a sensor as well, note that Sensor is the BN concept
                    while (true) {
                        TestResult r = null;
                        try {
                            // Reapplied before every run, so values passed to injectRuntimeData
                            // reach the next execution.
                            updateContextWithRuntimeData(tContext, node);
                            m_log.debug("ID :" + tContext.getId() + " Node[" + node + "], Test["+ testCommand.getName() + "] executing");
                            r = testCommand.execute(tContext);
                            if(r.isSuccess()) {
                                // notify other nodes evidence has been changed
                                // this will trigger node that depends on the current one to change its probabilities
                                updateContextWithResult(tContext, r, node);
                                // Gives each node's context every node's latest raw data.
                                tContext.setAttribute("RAW_DATA", rawResults);
                                notifyListeners(node, r);
                            }
                        } catch (Exception e) {
                            m_log.error(e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        try {
                            // The flag is checked only after a run, never during a sleep.
                            if(!isShutdown()) {
                                m_log.debug("ID: " + tContext.getId() + " Node[" + node + "], Test[" + testCommand.getName() + "] sleeping(" + finalPollingForCommand / 1000 + ") seconds");
                                Thread.sleep(finalPollingForCommand);
                            } else {
                                // Reached only through the flag; an interrupt exits without this
                                // cleanup.
                                testCommand.shutdown(tContext);
                                m_log.debug(methodWithParams + " shutdown set, exit the test, ID: " + tContext.getId()+ " Node[" + node+ "], Test[" + testCommand.getName());
                                break;
                            }
                        } catch (InterruptedException e) {
                            m_log.debug(methodWithParams + " " + e.getLocalizedMessage());
                            break;
                        }
                    }
                }
            };
            runs.add(runnable);
        }
        return runs;
    }

    /**
     * Polling is a commonly accepted term in computer science.
     * The act of periodically asking for new data from a data source.
     * @param testCommand
     * @param pollingSeconds
     * @return polling period for the command, taken from its polling_frequency property if defined
     */
    private int getPollingForSensor(TestCommand testCommand, int pollingSeconds) {
        m_log.info("getPollingForSensor " + testCommand.getName());
        int pollingForCommand = pollingSeconds;
        try {
            Object polling = testCommand.getProperty("polling_frequency");
            if(polling != null) {
                pollingForCommand = Integer.parseInt(polling.toString());
            }
        } catch (Exception e) {
            m_log.info("polling period node defined in the plug " + testCommand.getName());
        }
        return pollingForCommand;
    }

    /**
     * Stores a SessionTestResult under its unique name, replacing any earlier one with that name,
     * and then records the raw data.
     */
    protected void updateContextWithResult(TestSessionContext tContext, TestResult r, String node) {
        m_log.debug("updateContextWithResult(" + this.scenarioID + "), node= " + node +
                " , result name=" + r.getName() + ", observed state= " + r.getObserverState() +
                ", raw data= " + r.getRawData());
        SessionTestResult sessionTestResult = new SessionTestResult(r.getName(), r.getObserverState(), node);
        tContext.setAttribute(sessionTestResult.getUniqueName(), sessionTestResult);
        updateTestMap(node, r);
    }

    private void updateTestMap(String node, TestResult r) {
        //seconds
        Long time = System.currentTimeMillis()/1000;
        JSONObject obj = new JSONObject();
        obj.put("time", time);
        obj.put("rawData", r.getRawData());
        // Replaces the previous record for this node.
        rawResults.put(node, obj);
    }

    public Map<String, Object> getRawResults() {
        return rawResults;
    }

    /**
     * Synchronized so a flag written by the shutdown path is seen by the worker threads.
     */
    public synchronized boolean isShutdown() {
        return shutdown;
    }

    public synchronized void setShutdownFlag(boolean flag) {
        m_log.info("setShutdownFlag(" + scenarioID + ") [" + flag + "]");
        this.shutdown = flag;
    }

    public BayesianNetwork getBayesianNetwork() {
        return bayesianNetwork;
    }

    public void setBayesianNetwork(BayesianNetwork bayesianNetwork) {
        this.bayesianNetwork = bayesianNetwork;
    }

    public int getTestFrequencyInSeconds() {
        return testFrequencyInSeconds;
    }

    public void setTestFrequencyInSeconds(int testFrequencyInSeconds) {
        this.testFrequencyInSeconds = testFrequencyInSeconds;
    }

    /**
     * Success defaults to true; the one-argument form carries lifecycle messages, with null
     * observer state and raw data.
     */
    private class SimpleResult  implements TestResult {

        String message;
        Boolean success = true;

        public SimpleResult(String message) {
            this.message = message;
        }

        public SimpleResult(Boolean success, String message) {
            this.message = message;
            this.success = success;
        }
        @Override
        public boolean isSuccess() {
            return success;
        }

        @Override
        public String getName() {
            return message;
        }

        @Override
        public String getObserverState() {
            return null;
        }

        @Override
        public List<Map<String, Number>> getObserverStates() {
            return null;
        }

        @Override
        public String getRawData() {
            return null;
        }
    }

    public void addScenarioListener(TestScenarioListener testScenarioListener) {
        this.scenarioListener = testScenarioListener;
    }

    /**
     * Accepts only properties listed in the node's getRuntimeProperties; an unknown node or
     * property throws RuntimeException. A null object fails in the log line before these checks.
     */
    public void injectRuntimeData(String node, String property, Object object) {
        m_log.debug("injectRuntimeData(" + scenarioID + "), " + node + "," +
                property + "," + object.toString() + ")");
        TestCommand testCommand = getCommandsMap().get(node);
        String[] runtimeProperties = testCommand == null ? null : testCommand.getRuntimeProperties();
        if(runtimeProperties != null) {
            if(Arrays.asList(runtimeProperties).contains(property)) {
                Map map = (Map)runtimeData.get(node);
                if(map == null) {
                    map = new ConcurrentHashMap<String, Object>();
                }
                // Values for a node are merged, and the same property is overwritten.
                map.put(property, object);
                runtimeData.put(node, map);
                return;
            }
        }
        String errorMessage = "runtime property: " + property + " not defined for the node " + node;
        m_log.warn(errorMessage);
        throw new RuntimeException(errorMessage);
    }

    private void updateContextWithRuntimeData(TestSessionContext tContext, String node) {
        m_log.debug("updateContextWithRuntimeData(" + scenarioID + ") " + node );
        Map map = (Map)runtimeData.get(node);
        if(map == null) {
            m_log.debug("nothing to update with runtime data");
            return;
        }
        // Injected values stay in place and are applied on every run until overwritten.
        for(Object key:map.keySet()) {
            m_log.debug("update runtime data " + key);
            tContext.setAttribute((String)key, map.get(key));
        }
    }
}
