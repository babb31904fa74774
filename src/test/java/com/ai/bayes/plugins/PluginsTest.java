/*
 * Tests for sensor and action plugins loaded through Config and BNSensorPluginManager. The tests
 * attach plugins to node properties, build the test command and repair action for a node, run them
 * against files in a temporary folder, and check that unknown plugin names and nodes without
 * plugins give null. A last test points bif_root at a temporary folder through a rewritten config
 * file, then loads networks by bare name from a new thread.
 */
package com.ai.bayes.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Pair;
import com.ai.bayes.scenario.ActionRegistry;
import com.ai.bayes.scenario.RepairAction;
import com.ai.bayes.scenario.TestCommand;
import com.ai.bayes.scenario.TestResult;
import com.ai.util.resource.Config;
import com.ai.util.resource.TestSessionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plugins of sensors_root (the stand-in bn-plugins.jar) used through Config, the manager and the node properties.
 */
public class PluginsTest {
    /**
     * Two binary nodes: root A with P(OK) = 0.9, and B conditioned on A. Each has only a cost
     * property, so sensor or action plugins must be added by the test.
     */
    private static final String BIF = "network \"plugtest\" { }\n"
            + "variable \"A\" { type discrete[2] { \"OK\", \"NOK\" }; property \"cost = 1.0\"; }\n"
            + "variable \"B\" { type discrete[2] { \"yes\", \"no\" }; property \"cost = 1.0\"; }\n"
            + "probability ( \"A\" ) { table 0.9, 0.1; }\n"
            + "probability ( \"B\" | \"A\" ) { table 0.8, 0.3, 0.2, 0.7; }\n";

    /**
     * A fresh folder is created for each test and deleted after it, so value and log files never
     * carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configLoadsPluginsOfSensorsRoot() {
        Config config = Config.getInstance();
        assertTrue(config.getAllSensors().contains("ThresholdSensor"));
        assertTrue(config.getAllActions().contains("FileLogAction"));
        assertEquals("ThresholdSensor", config.getSensor("ThresholdSensor").getName());
    }

    @Test
    public void nodeSensorAndActionWork() throws Exception {
        // Called for its side effect of initialising configuration and plugins before any plugin
        // lookup.
        Config.getInstance();
        BayesianNetwork bn = BayesianNetwork.load(BIF);
        File value = tmp.newFile("value.txt");
        File log = new File(tmp.getRoot(), "actions.log");
        Properties sensorProps = new Properties();
        sensorProps.put("source", value.getPath());
        sensorProps.put("threshold", "5");
        // The polling frequency is given as a Long here, unlike the text form in
        // BayesianNetworkTest.
        sensorProps.put("polling_frequency", 2L);
        BayesPropertiesUtil.addSensorPlugin(bn, "A", "ThresholdSensor", sensorProps);
        Properties actionProps = new Properties();
        actionProps.put("file", log.getPath());
        // A FileLogAction is attached to A with triggered state NOK and the value 0.5, and it
        // appends to the log file.
        BayesPropertiesUtil.addActionPlugin(bn, "A", "FileLogAction", actionProps, new String[]{"NOK"}, 0.5);

        TestCommand command = BNSensorPluginFactory.getPluginManager().getTestForNode(bn, "A");
        // The node gets its own command instance, not the sensor object held by Config, so
        // per-node properties do not touch the shared one.
        assertNotSame(Config.getInstance().getSensor("ThresholdSensor"), command);
        assertEquals("2", command.getProperty("polling_frequency").toString());
        // 3.5 is below the threshold of 5, so the state is OK. The raw data comes back without the
        // trailing newline.
        write(value, "3.5\n");
        TestResult result = command.execute(new TestSessionContext(1L));
        assertTrue(result.isSuccess());
        assertEquals("OK", result.getObserverState());
        assertEquals("3.5", result.getRawData());
        // 7 exceeds the threshold of 5, giving NOK, and a null session context is accepted.
        write(value, "7");
        assertEquals("NOK", command.execute(null).getObserverState());

        // the diagnosis registry holds the node with a test only
        assertEquals(1, new BayesDiagnosisCommandRegistry(bn).getAllCommands().size());
        assertNotNull(new BayesDiagnosisCommandRegistry(bn).findCommandByNodeName("A"));

        RepairAction action = new ActionRegistry(bn).getRepairAction("A", "NOK", 0.9);
        TestSessionContext context = new TestSessionContext(2L);
        context.setAttribute("NODE_NAME", "A");
        // The context tells the action which node and which triggered state with probability it
        // reports.
        context.setAttribute("NODE_TRIGGERED_STATE", new Pair<String, Double>("NOK", 0.9));
        assertTrue(action.action(context).isSuccess());
        // Running with a null context must also succeed and write a second line.
        assertTrue(action.action(null).isSuccess());
        String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(lines, lines.contains("node=A state=NOK"));
        // split drops the trailing empty string, so two appended lines count as 2.
        assertEquals(2, lines.split("\n").length);
    }

    @Test
    public void nodeWithoutSensorOrWithUnknownPlugin() throws Exception {
        Config.getInstance();
        BayesianNetwork bn = BayesianNetwork.load(BIF);
        BNSensorPluginManager manager = BNSensorPluginFactory.getPluginManager();
        // B has no sensor or action properties, so both lookups return null rather than throwing.
        assertNull(manager.getTestForNode(bn, "B"));
        assertNull(new ActionRegistry(bn).getRepairAction("B", "no"));

        Vector properties = new Vector();
        // Plugin names that are not registered give null from the manager and from Config.
        BayesPropertiesUtil.addSensorPlugin(properties, "NoSuchSensor", new Properties());
        BayesPropertiesUtil.addActionPlugin(properties, "NoSuchAction", new Properties(), new String[]{"NOK"});
        assertNull(manager.getTestForNodeWithProperties(properties));
        assertNull(manager.getActionForNodeWithProperties(properties));
        assertNull(Config.getInstance().getSensor("NoSuchSensor"));
    }

    @Test
    public void loadFromPluginURI() throws Exception {
        // A separately built manager, loaded directly from the configured plugin URI, must find
        // the same plugins as the shared one.
        BNSensorPluginManager manager = new BNSensorPluginManager();
        manager.loadFromURI(Config.getInstance().getPluginURI());
        assertTrue(manager.getMapSensorPlugs().containsKey("ThresholdSensor"));
        assertTrue(manager.getMapActionPlugs().containsKey("FileLogAction"));
    }

    @Test
    public void networkOfBifRootLoadsByBareNameInNewThread() throws Exception {
        // One network sits in a subfolder, so a bare-name lookup must search below bif_root and
        // not only in its top level.
        File nets = tmp.newFolder("nets");
        File sub = new File(nets, "sub");
        sub.mkdir();
        write(new File(nets, "plugtest-top.bif"), BIF);
        write(new File(sub, "plugtest-sub.bif"), BIF);
        Properties properties = new Properties();
        // The existing configuration is copied and only bif_root is replaced, so every other
        // setting stays as configured.
        properties.load(new java.io.FileInputStream(Config.CONFIG_FILE));
        properties.setProperty("bif_root", nets.getPath());
        File configFile = tmp.newFile("bn.properties");
        FileOutputStream out = new FileOutputStream(configFile);
        properties.store(out, null);
        out.close();

        String oldConfig = Config.CONFIG_FILE;
        // CONFIG_FILE is a mutable static read by getInstance. It is swapped only around that call
        // and restored in finally, so a failure cannot leave other tests on the temporary file.
        Config.CONFIG_FILE = configFile.getPath();
        try {
            Config.getInstance();
        } finally {
            Config.CONFIG_FILE = oldConfig;
        }
        // Holds either the node count or the exception thrown inside the thread, so a failure
        // shows up in the assertion below instead of being lost with the thread.
        final AtomicReference<Object> loaded = new AtomicReference<Object>();
        // A new Thread inherits the context class loader of the thread that creates it, so the
        // lookups depend on what Config.getInstance set up on this thread.
        Thread thread = new Thread() {
            public void run() {
                try {
                    loaded.set(BayesianNetwork.loadFromURL("plugtest-top.bif").getAllNodes().size()
                            + BayesianNetwork.loadFromURL("plugtest-sub.bif").getAllNodes().size());
                } catch (Exception e) {
                    loaded.set(e);
                }
            }
        };
        thread.start();
        thread.join();
        // Each file holds the two-node network, so 2 + 2 = 4. If an exception was stored, the
        // comparison fails and shows it.
        assertEquals(4, loaded.get());
    }

    /**
     * Overwrites the file with the content encoded as UTF-8.
     */
    private static void write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
