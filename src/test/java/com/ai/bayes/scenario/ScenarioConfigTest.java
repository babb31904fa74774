/*
 * Integration tests for ScenarioConfig, which runs test scenarios on a loaded network. Sensor
 * values written to files in DIR become evidence through the plugins, and the scenario status
 * follows a goal condition on the System node. With troubleshooting set, execute runs the tests
 * itself and the tests assert straight after it. In diagnosis mode the tests keep polling in the
 * background, and assertions wait through eventually(). The tests also cover the status and
 * command table, runtime data injection and wiring, actions, failed tests, child networks, and
 * shutdown of tests and child scenarios. Every config is created through config() and recorded, so
 * tearDown can stop any still running.
 */
package com.ai.bayes.scenario;

import static com.ai.bayes.scenario.ScenarioCommand.REMOVE;
import static com.ai.bayes.scenario.ScenarioCommand.START;
import static com.ai.bayes.scenario.ScenarioCommand.STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.util.resource.Config;
import com.ai.util.resource.TestSessionContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Scenarios on networks/scenario-system.json (target System = NOK when Power, Disk or Network is NOK), whose test
 * nodes read target/scenario/*.txt through the ThresholdSensor plugin (NOK above 5) every second.
 */
public class ScenarioConfigTest {
    private static final File DIR = new File("target/scenario");
    /**
     * Goal condition on state NOK of System. In these tests it is met once System is certain to be
     * NOK.
     */
    private static final Condition SYSTEM_NOK = new Condition(0.9, 0, "NOK");
    private static final Condition NEVER = new Condition(1.0, 0, "OK"); // Network is never tested
    /**
     * Records every config built in the test so that tearDown can stop running scenarios.
     * Otherwise their polling threads would go on reading the files rewritten by the next test.
     */
    private final List<ScenarioConfig> configs = new ArrayList<ScenarioConfig>();

    @Before
    public void setUp() throws Exception {
        Config.getInstance(); // bif_root on the context class loader, plugins loaded
        DIR.mkdirs();
        // Empties the folder, including actions.log from earlier runs, which
        // actionFiresWhenItsTriggeredStateIsReached requires to be absent.
        for (File file : DIR.listFiles())
            file.delete();
        // Each value is 1, below the threshold of 5, so every sensor starts in state OK.
        write("power", 1);
        write("disk", 1);
        write("link", 1);
    }

    @After
    public void tearDown() throws Exception {
        // Only running configs are stopped, since shutting down one that never started throws.
        for (ScenarioConfig sc : configs)
            if (sc.getScenarioStatus() == ScenarioStatus.RUNNING)
                sc.shutdownAndAwaitTermination();
    }

    @Test
    public void diagnosisTurnsResultsIntoEvidenceAndEndsWhenConditionIsMet() throws Exception {
        // Diagnosis mode: execute returns while the tests keep polling, so each check waits
        // through eventually().
        BayesianNetwork bn = network(false);
        ScenarioConfig sc = config(bn, SYSTEM_NOK, false);
        sc.execute(new TestSessionContext(1L));
        assertTrue(eventually(() -> bn.isNodeObserved("Power") && bn.isNodeObserved("Disk")));
        assertEquals("OK", bn.getMostLikelyState("Disk"));
        assertEquals(ScenarioStatus.RUNNING, sc.getScenarioStatus());
        // Disk turns NOK on its next poll. That makes System NOK and meets SYSTEM_NOK, which
        // finishes the scenario.
        write("disk", 9);
        assertTrue(eventually(() -> sc.getScenarioStatus() == ScenarioStatus.FINISHED));
        assertEquals("NOK", bn.getMostLikelyState("System"));
    }

    @Test
    public void troubleshootingFollowsPriorityOrderAndReportsFaults() throws Exception {
        write("disk", 9);
        ScenarioConfig sc = config(network(false), SYSTEM_NOK, true);
        List<String> notified = Collections.synchronizedList(new ArrayList<String>());
        sc.addTestScenarioListener((node, r) -> notified.add(node));
        // In troubleshooting mode execute runs the tests before returning, so the listener order
        // and the status can be checked straight away.
        sc.execute(new TestSessionContext(2L));
        // PrioritySortingStrategy ranks Power (0.9 * 0.44) before Disk (0.3); the target comes last, once defined
        assertEquals(Arrays.asList("Power", "Disk", "System"), notified);
        assertEquals(ScenarioStatus.FINISHED, sc.getScenarioStatus());
        Set<String> faults = new HashSet<String>();
        for (Fault fault : sc.getMainTestScenario().getTestScenarioResult().getAllNodesWithFaultResult())
            faults.add(fault.getNode());
        // Power read 1 and is OK. Disk read 9, so Disk and the target System end with fault
        // results.
        assertEquals(new HashSet<String>(Arrays.asList("Disk", "System")), faults);
    }

    @Test
    public void actionFiresWhenItsTriggeredStateIsReached() throws Exception {
        ScenarioConfig sc = config(network(false), SYSTEM_NOK, true);
        sc.execute(new TestSessionContext(3L)); // all OK, Network unknown: System NOK at 0.2
        File log = new File(DIR, "actions.log");
        assertFalse(log.exists());
        sc.setObservation("Network", "NOK"); // System NOK at 1.0
        // The log is read right after setObservation, so the action must fire within that call.
        String line = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(line, line.contains("state=NOK") && line.contains("action_node=System"));
    }

    @Test
    public void childScenarioPassesItsResultToTheParentNetwork() throws Exception {
        write("link", 9);
        // Keeping the network property on Network makes it tested through a child network. There
        // Link reads 9 and turns NOK.
        BayesianNetwork bn = network(true);
        ScenarioConfig sc = config(bn, SYSTEM_NOK, true);
        sc.execute(new TestSessionContext(4L)); // Power and Disk OK, then the child network of Network runs
        assertTrue(sc.getChildTestScenario("Network").getBayesianNetwork().isNodeObserved("Link"));
        assertTrue(bn.isNodeObserved("Network"));
        assertEquals("NOK", bn.getMostLikelyState("Network"));
        assertEquals("NOK", bn.getMostLikelyState("System"));
    }

    @Test
    public void commandsFollowTheStatusTable() throws Exception {
        // NEVER keeps the scenario from finishing by itself, so every transition comes from the
        // commands.
        ScenarioConfig sc = config(network(false), NEVER, false);
        assertEquals(Arrays.asList(START, REMOVE), sc.getAvailableNextCommands());
        try {
            sc.shutdownAndAwaitTermination();
            fail("STOP before START");
        } catch (Exception expected) {
        }
        sc.execute(new TestSessionContext(5L));
        assertEquals(Arrays.asList(STOP), sc.getAvailableNextCommands());
        try {
            // A second START while running is rejected with a RuntimeException.
            sc.execute(new TestSessionContext(5L));
            fail("START while running");
        } catch (RuntimeException expected) {
        }
        sc.shutdownAndAwaitTermination();
        assertEquals(ScenarioStatus.STOPPED, sc.getScenarioStatus());
        assertEquals(Arrays.asList(START, REMOVE), sc.getAvailableNextCommands());
        sc.execute(new TestSessionContext(5L)); // RESTART
        assertEquals(ScenarioStatus.RUNNING, sc.getScenarioStatus());
        sc.shutdownAndAwaitTermination();
        // getStatus matches names regardless of case.
        assertEquals(ScenarioStatus.STOPPED, ScenarioStatus.getStatus("stopped"));
        assertEquals(ScenarioStatus.getStatus("STOPPED"), sc.getScenarioStatus());
    }

    @Test
    public void diagnosisWhoseConditionIsNeverMetRunsUntilStopped() throws Exception {
        BayesianNetwork bn = network(false);
        ScenarioConfig sc = config(bn, NEVER, false);
        sc.execute(new TestSessionContext(6L));
        assertTrue(eventually(() -> bn.isNodeObserved("Disk")));
        write("disk", 9);
        assertTrue(eventually(() -> "NOK".equals(bn.getMostLikelyState("Disk"))));
        // Waits longer than the 1 s polling interval, so at least one more poll passes after Disk
        // turns NOK, and the scenario still runs because NEVER is not met.
        Thread.sleep(1500);
        assertEquals(ScenarioStatus.RUNNING, sc.getScenarioStatus());
        sc.shutdownAndAwaitTermination();
        assertEquals(ScenarioStatus.STOPPED, sc.getScenarioStatus());
    }

    @Test
    public void runtimeDataReachesTheTestsThatListIt() throws Exception {
        // 7 exceeds the default threshold of 5, so Disk starts as NOK.
        write("disk", 7);
        BayesianNetwork bn = network(false);
        ScenarioConfig sc = config(bn, NEVER, false);
        sc.execute(new TestSessionContext(8L));
        assertTrue(eventually(() -> "NOK".equals(bn.getMostLikelyState("Disk"))));
        // Raising the threshold of every test that lists it as runtime data to 8 turns the same
        // reading of 7 into OK.
        sc.injectRuntimeData("threshold", "8");
        assertTrue(eventually(() -> "OK".equals(bn.getMostLikelyState("Disk"))));
        try {
            // source is not runtime data of Disk, so injecting it must throw.
            sc.injectRuntimeData("Disk", "source", "target/scenario/power.txt");
            fail("source is not a runtime property");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void failedTestLeavesItsNodeOutAndTheRunEnds() throws Exception {
        // Without its file the Power test fails. Its node gets no evidence, yet the run still
        // finishes with one failed result.
        new File(DIR, "power.txt").delete();
        BayesianNetwork bn = network(false);
        ScenarioConfig sc = config(bn, SYSTEM_NOK, true);
        sc.execute(new TestSessionContext(7L));
        assertEquals(ScenarioStatus.FINISHED, sc.getScenarioStatus());
        assertFalse(bn.isNodeObserved("Power"));
        assertTrue(bn.isNodeObserved("Disk"));
        assertEquals(1, sc.getMainTestScenario().getTestScenarioResult().getFailedResults().size());
    }

    @Test
    public void executeWithoutContextRunsInTheConfigsOwnContext() throws Exception {
        ScenarioConfig sc = config(network(false), SYSTEM_NOK, true);
        sc.execute();
        assertEquals(ScenarioStatus.FINISHED, sc.getScenarioStatus());
    }

    @Test
    public void diagnosisThatMeetsItsConditionShutsItsTestsDown() throws Exception {
        ScenarioConfig sc = config(network(false), SYSTEM_NOK, false);
        sc.setTestFrequency(2); // the end waits 2 s for the tests, which sleep 1 s between runs
        sc.setObservation("Network", "OK"); // loads the scenario and its commands
        Map<String, TestCommand> commands = sc.getMainTestScenario().getCommandsMap();
        TestCommand disk = commands.get("Disk");
        AtomicInteger shutdowns = new AtomicInteger();
        // The Disk command is wrapped in a proxy that counts shutdown calls and passes every call
        // to the real command. This relies on getCommandsMap returning the map the scenario runs
        // from.
        commands.put("Disk", (TestCommand) Proxy.newProxyInstance(TestCommand.class.getClassLoader(),
                new Class<?>[] { TestCommand.class }, (proxy, method, args) -> {
                    if (method.getName().equals("shutdown"))
                        shutdowns.incrementAndGet();
                    return method.invoke(disk, args);
                }));
        sc.execute(new TestSessionContext(9L));
        write("disk", 9);
        assertTrue(eventually(() -> sc.getScenarioStatus() == ScenarioStatus.FINISHED));
        // Meeting the condition must shut the Disk test down exactly once.
        assertEquals(1, shutdowns.get());
    }

    @Test
    public void diagnosisWhoseConditionHoldsAtStartFinishes() throws Exception {
        write("link", 9); // the child ends too
        BayesianNetwork bn = network(true);
        // With the sensors of Power and Disk removed, only Network, through its child network, is
        // tested. System is already NOK at 1.0 from the observation below, so the condition holds
        // from the start.
        BayesPropertiesUtil.removeProperty(bn.getProperties("Power"), BayesianNetwork.SENSOR);
        BayesPropertiesUtil.removeProperty(bn.getProperties("Disk"), BayesianNetwork.SENSOR);
        ScenarioConfig sc = config(bn, SYSTEM_NOK, false);
        sc.setObservation("Network", "NOK"); // System NOK at 1.0
        sc.execute(new TestSessionContext(10L));
        assertTrue(eventually(() -> sc.getScenarioStatus() == ScenarioStatus.FINISHED));
    }

    @Test
    public void diagnosisThatMeetsItsConditionStopsItsChildScenarios() throws Exception {
        write("disk", 9);
        ScenarioConfig sc = config(network(true), SYSTEM_NOK, false); // Link stays OK: the child never ends itself
        sc.execute(new TestSessionContext(13L));
        assertTrue(eventually(() -> sc.getScenarioStatus() == ScenarioStatus.FINISHED));
        // The child's own Link stays OK, so only the parent finishing can shut it down.
        assertTrue(eventually(() -> sc.getChildTestScenario("Network").isShutdown()));
    }

    @Test
    public void scenarioGivenEvidenceBeforeItsStartCanBeStarted() throws Exception {
        ScenarioConfig sc = config(network(false), SYSTEM_NOK, true);
        sc.setObservation("Network", "OK");
        // Evidence set before the start leaves the status where START and REMOVE are still
        // offered.
        assertEquals(Arrays.asList(START, REMOVE), sc.getAvailableNextCommands());
    }

    @Test
    public void runtimeDataCanBeWiredBeforeTheScenarioStarts() throws Exception {
        ScenarioConfig sc = config(network(false), SYSTEM_NOK, true);
        // Wiring runtime data before execute must not stop the troubleshooting run from reaching
        // FINISHED.
        sc.wireRuntimeData("Network", "Disk", Collections.singletonMap("limit", "threshold"));
        sc.execute(new TestSessionContext(11L));
        assertEquals(ScenarioStatus.FINISHED, sc.getScenarioStatus());
    }

    @Test
    public void stringObservationOfAWiredNodeIsSet() throws Exception {
        BayesianNetwork bn = network(false);
        ScenarioConfig sc = config(bn, SYSTEM_NOK, true);
        sc.execute(new TestSessionContext(12L));
        sc.wireRuntimeData("Network", "Disk", Collections.singletonMap("limit", "threshold"));
        // A string observation on Network still becomes evidence after the run that wired it has
        // ended, and it drives System to NOK.
        sc.setObservation("Network", "NOK");
        assertEquals("NOK", bn.getMostLikelyState("System"));
    }

    @Test
    public void clonedGoalKeepsItsTargetAndMode() {
        // The fourth constructor argument is read back through isAlwaysOn and must survive clone.
        TestScenarioGoal goal = new TestScenarioGoal("System", SYSTEM_NOK, false, true).clone();
        assertEquals("System", goal.getTargetNode());
        assertTrue(goal.isAlwaysOn());
    }

    /**
     * Loads a fresh network on each call, so evidence and property edits stay within one test.
     * Without the child, the network property is removed from Network, and Network then has no
     * test at all.
     */
    private static BayesianNetwork network(boolean withChild) throws Exception {
        BayesianNetwork bn = BayesianNetwork.loadFromURL("scenario-system.json");
        if (!withChild)
            BayesPropertiesUtil.removeProperty(bn.getProperties("Network"), BayesianNetwork.BN);
        return bn;
    }

    private ScenarioConfig config(BayesianNetwork bn, Condition condition, boolean troubleshooting) {
        ScenarioConfig sc = new ScenarioConfig("scenario", bn, new TestScenarioGoal("System", condition, troubleshooting, false));
        // Tests run once per second, the interval the sleeps and waits in these tests rely on.
        sc.setTestFrequency(1);
        configs.add(sc);
        return sc;
    }

    private static void write(String sensor, int value) throws IOException {
        // Replaces the file with the bare number and no newline.
        Files.write(new File(DIR, sensor + ".txt").toPath(), String.valueOf(value).getBytes("UTF-8"));
    }

    private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times at 100 ms intervals, about 10 s in all, then returns the result
        // of one final check.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        return condition.getAsBoolean();
    }
}
