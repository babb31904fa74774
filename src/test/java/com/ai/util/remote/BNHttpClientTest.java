/*
 * Runs the editor's remote features against a real BNServer started once for the whole class on a
 * free local port. The setup writes a temporary properties file whose folders live under a JUnit
 * temporary folder, with a copy of sprinkler.bif as the only network at first, and points
 * Config.CONFIG_FILE at it until stopServer puts the old value back. Each test builds its own
 * ModelController from a fresh EditorPanel, and some also share the static BNHttpClient. Networks
 * and scenarios uploaded by one test stay on the shared server, so tests use distinct names and
 * look scenarios up by id.
 */
package com.ai.util.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ai.bayes.editor.EditorPanel;
import com.ai.bayes.editor.ModelController;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.server.servlet.BNServer;
import com.ai.util.resource.Config;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor's Server menu against the REST server started on a free local port.
 */
public class BNHttpClientTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final File SPRINKLER = new File("networks/sprinkler.bif");
    private static final Condition WET = new Condition(0.9, 0, "true");

    private static String oldConfigFile;
    private static int port;
    private static String address;
    private static BNHttpClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 makes the operating system pick a free port, and try-with-resources closes the
        // probe socket so that BNServer can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        address = "http://localhost:" + port + "/rest/bn";
        // the server's own networks folder, so that uploads stay out of the project
        File networks = tmp.newFolder("networks");
        // This copy is why the network list checked in downloadNetworkOpensItInTheEditor contains
        // sprinkler.bif.
        Files.copy(SPRINKLER.toPath(), new File(networks, SPRINKLER.getName()).toPath());
        Properties properties = new Properties();
        properties.setProperty("bif_root", networks.getPath());
        properties.setProperty("sensors_root", tmp.newFolder("sensors").getPath());
        properties.setProperty("backup_directory", tmp.newFolder("backup").getPath());
        properties.setProperty("http_server", address);
        File configFile = tmp.newFile("bn.properties");
        try (OutputStream out = new FileOutputStream(configFile)) {
            properties.store(out, null);
        }
        // The previous path is kept so that stopServer can restore it and later test classes see
        // the project's own configuration.
        oldConfigFile = Config.CONFIG_FILE;
        Config.CONFIG_FILE = configFile.getPath();
        // CONFIG_FILE is switched before this call and before the server starts, so the
        // configuration in use comes from the temporary file.
        Config.getInstance();

        BNServer.initServer(port);
        BNServer.startServer();
        client = new BNHttpClient(address);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        BNServer.stopServer();
        Config.CONFIG_FILE = oldConfigFile;
    }

    /**
     * Ids are Long objects, so the match uses equals. A missing id throws AssertionError, which
     * fails the calling test with the id in its message.
     */
    private static RemoteScenarioStatus find(Iterable<RemoteScenarioStatus> scenarios, Long id) {
        for (RemoteScenarioStatus scenario : scenarios) {
            if (scenario.getId().equals(id)) {
                return scenario;
            }
        }
        throw new AssertionError("scenario " + id + " not listed");
    }

    // what a sensor of the server's scenario does: observe a node's state
    private static void observeOnServer(Long id, String node, String state) {
        // For id 3 and node Cloudy, this posts state=true as a form to
        // .../rest/bn/scenarios/3/Cloudy. Asking Jersey for a String body makes any response
        // status of 300 or more throw, so a rejected observation fails the test.
        MultivaluedMap<String, String> form = new MultivaluedMapImpl();
        form.add("state", state);
        Client.create().resource(address).path("scenarios/" + id + "/" + node)
                .type(MediaType.APPLICATION_FORM_URLENCODED).post(String.class, form);
    }

    @Test
    public void connectToServerPingsIt() {
        ModelController controller = new EditorPanel().getController();
        controller.setHTTPAddress(address);
        assertTrue(controller.pingServer());

        // The port is still live but the path is not one the server serves, so a false here shows
        // the ping depends on the path, not only on reaching the port.
        controller.setHTTPAddress("http://localhost:" + port + "/rest/nothing");
        assertFalse(controller.pingServer());
    }

    @Test
    public void downloadNetworkOpensItInTheEditor() throws Exception {
        assertTrue(client.getBNFiles().contains("sprinkler.bif"));

        ModelController controller = new EditorPanel().getController();
        controller.setBayesianNetwork(client.getBNFile("sprinkler.bif"), null, null);
        BayesianNetwork local = BayesianNetwork.load(SPRINKLER);
        // The node names are compared as sets so that their order does not matter. The WetGrass
        // marginal below shows that the tables, not just the names, survived the download.
        assertEquals(new HashSet<String>(local.getAllNodes()),
                new HashSet<String>(controller.getBayesianNetwork().getAllNodes()));
        assertEquals(local.queryProbabilityValue("WetGrass", "true"),
                controller.getBayesianNetwork().queryProbabilityValue("WetGrass", "true"), 1e-9);
    }

    @Test
    public void uploadNetworkIsListedByTheServer() throws Exception {
        // The file is stored in the temporary bif_root, so it stays listed for the rest of the
        // class run.
        client.uploadNetwork("uploaded.json", BayesianNetwork.load(SPRINKLER));

        assertTrue(client.getBNFiles().contains("uploaded.json"));
        assertEquals(new HashSet<String>(BayesianNetwork.load(SPRINKLER).getAllNodes()),
                new HashSet<String>(client.getBNFile("uploaded.json").getAllNodes()));
    }

    @Test
    public void uploadScenarioAnswersItsId() throws Exception {
        ModelController controller = new EditorPanel().getController();
        controller.setBayesianNetwork(BayesianNetwork.load(SPRINKLER), WET, "WetGrass");

        // The target name, condition and troubleshooting flag are read back from the controller,
        // so this checks what the editor would send.
        Long id = client.uploadScenario("uploadedScenario", controller.getBayesianNetwork(),
                controller.getTargetNode().getName(), controller.getTargetNode().getCondition(), 15, true, "",
                controller.getTargetNode().isTroubleShooting());

        assertNotNull(id);
        // Other tests also upload scenarios, so the entry is found by id rather than by position.
        RemoteScenarioStatus scenario = find(client.getAllScenariosViaJSON("*"), id);
        assertEquals("uploadedScenario", scenario.getName());
        assertEquals("WetGrass", scenario.getTargetNode());
        assertEquals(WET, scenario.getCondition());
    }

    @Test
    public void downloadScenarioOpensItAndPollingFollowsItsNodeStates() throws Exception {
        // The "other" scenario is a decoy: the name query below must return only "polled", as the
        // size check of 1 requires.
        client.uploadScenario("other", BayesianNetwork.load(SPRINKLER), "Rain", WET, 1, false, "", false);
        Long id = client.uploadScenario("polled", BayesianNetwork.load(SPRINKLER), "WetGrass", WET, 1, false, "",
                false);
        // The observation is posted before the editor opens the scenario, so the editor must pick
        // up Cloudy's evidence when it opens. Rain stays unobserved, as checked below.
        observeOnServer(id, "Cloudy", "true");

        ModelController controller = new EditorPanel().getController();
        controller.setHTTPAddress(address);
        ArrayList<RemoteScenarioStatus> found = controller.getBnHttpClient().getAllScenariosViaJSON("polled");
        assertEquals(1, found.size());
        controller.open(find(found, id));
        // the node states are set on the event thread, as the editor opens the scenario from there
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals("WetGrass", controller.getTargetNode().getName());
        assertEquals(WET, controller.getTargetNode().getCondition());
        assertTrue(controller.getBayesianNetwork().isNodeObserved("Cloudy"));
        assertFalse(controller.getBayesianNetwork().isNodeObserved("Rain"));

        controller.startPollingRemoteServer();
        try {
            // Rain is observed only after polling has started, so the editor can learn of it only
            // through polling.
            observeOnServer(id, "Rain", "false");
            // This waits at most 50 × 100 ms = 5 s and stops as soon as the polled state arrives.
            for (int i = 0; i < 50 && !controller.getBayesianNetwork().isNodeObserved("Rain"); i++) {
                Thread.sleep(100);
            }
            assertEquals("false", controller.getBayesianNetwork().getMostLikelyState("Rain"));
            assertTrue(controller.getBayesianNetwork().isNodeObserved("Rain"));
        } finally {
            // Shutting down in finally stops the polling even when an assertion fails.
            controller.shutdown();
        }
    }
}
