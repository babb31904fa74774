/*
 * Starts one embedded server for the whole class on a port the system reports free, then drives it
 * only over HTTP through call and upload, checking status codes, headers and JSON bodies. The
 * temporary folder holds the sensor input files and action logs that scenarios made by create read
 * and write. All tests share one server and its scenario store, so totals are checked relative to
 * earlier counts, listings are narrowed by name or startIndex, and tests delete the scenarios and
 * files they make. startOnABusyPortThrows stops the server and restarts it on the same port, which
 * the later tests depend on.
 */
package com.ai.bayes.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.bayes.server.cache.ScenarioCacheFactory;
import com.ai.util.resource.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The REST server over HTTP: one test per job of the server (greetings, networks,
 * scenarios, plugins, backup, events), with the error answers the code checks for.
 */
public class BNServerTest {

	/**
	 * Lives for the whole class, so the files written in start stay readable by every scenario the
	 * tests create.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static int port;
	private static String base;
	private static File disk;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed at once so the server can
		// bind that port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		Config.getInstance(); // as BNServer.main: the network folders join the class path of the server threads
		BNServer.initServer(port);
		BNServer.startServer();
		base = "http://localhost:" + port;
		// Power reads 3, below the threshold of 5 that create gives its sensors.
		Files.write(tmp.newFile("power.txt").toPath(), "3".getBytes());
		// Kept in a field because a test rewrites Disk's reading and looks for this file's name
		// among the node's properties.
		disk = tmp.newFile("disk.txt");
		Files.write(disk.toPath(), "3".getBytes());
	}

	@AfterClass
	public static void stop() throws Exception {
		BNServer.stopServer();
	}

	@Test
	public void greetingsAndPingCarryCors() throws Exception {
		// The CORS header is checked on two different routes, ping and the REST root.
		Reply ping = call("GET", "/rest/bn/ping", null);
		assertEquals("alive", ping.body);
		assertEquals("*", ping.connection.getHeaderField("Access-Control-Allow-Origin"));
		assertTrue(call("GET", "/", null).body.contains("BN server v1.1"));
		assertTrue(call("GET", "/test/", null).body.contains("Test page"));
		Reply rest = call("GET", "/rest/bn", null);
		assertEquals("<h>Bayesian Network</h>", rest.body);
		assertEquals("*", rest.connection.getHeaderField("Access-Control-Allow-Origin"));
	}

	@Test
	public void startOnABusyPortThrows() throws Exception {
		// The running server must be stopped first, or its socket would keep the original port and
		// the restart below would be untested.
		BNServer.stopServer();
		ServerSocket busy = new ServerSocket(0);
		try {
			BNServer.initServer(busy.getLocalPort());
			BNServer.startServer();
			fail("started on a busy port");
		} catch (BindException e) {
			// the failure reaches the caller
		} finally {
			busy.close();
			// Restarting on the original port keeps base valid for the tests that run after this
			// one.
			BNServer.initServer(port);
			BNServer.startServer();
		}
		assertEquals("alive", call("GET", "/rest/bn/ping", null).body);
	}

	@Test
	public void listGetAndSaveNetworks() throws Exception {
		assertTrue(array(call("GET", "/rest/bn/networks", null)).contains("scenario-system.json"));
		assertTrue(call("GET", "/rest/bn/networks/scenario-system.json", null).body.contains("\"name\":\"System\""));
		assertTrue(call("GET", "/rest/bn/networks/scenario-system.json?format=json", null).body.contains("\"posterior\""));
		// An unknown network file answers 500, not 404.
		assertEquals(500, call("GET", "/rest/bn/networks/no-such-network.bif", null).status);

		// The nanoTime suffix gives a name no earlier run has used, so the listing check below is
		// not fooled by an old file.
		String name = "servertest" + System.nanoTime() + ".bif";
		// The server stores uploaded networks under networks/download, so the test deletes the
		// file there afterwards.
		File saved = new File("networks/download", name);
		try {
			String bif = new String(Files.readAllBytes(new File("networks/sprinkler.bif").toPath()), "UTF-8");
			assertEquals(201, call("POST", "/rest/bn/networks", "name=" + enc(name) + "&content=" + enc(bif)).status);
			JSONArray networks = array(call("GET", "/rest/bn/networks", null));
			assertTrue(networks.contains(name));
			// Equal first and last index means the saved name is listed exactly once.
			assertEquals(networks.indexOf(name), networks.lastIndexOf(name));
			assertTrue(call("GET", "/rest/bn/networks/" + name, null).body.contains("\"name\":\"Cloudy\""));
		} finally {
			saved.delete();
			saved.getParentFile().delete(); // only when empty
		}
	}

	@Test
	public void createSearchDriveAndRemoveScenarios() throws Exception {
		// This request lacks the target and type fields that create sends, and the server answers
		// 400.
		assertEquals(400, call("POST", "/rest/bn", "request=" + enc("{\"network\":\"scenario-system.json\","
				+ "\"condition\":{\"threshold\":0.9,\"operator\":0,\"stopState\":\"NOK\"},\"start\":true}")).status);
		// An ID that no scenario has answers 404.
		assertEquals(404, call("GET", "/rest/bn/scenarios/987654", null).status);

		Long diag = create("diagserver", "diagnosis", "NOK", true);
		Long trouble = create("troubleserver", "troubleshooting", "OK", true);
		String s = "/rest/bn/scenarios/";

		assertEquals(1, array(call("GET", "/rest/bn/scenarios?name=diagserver", null)).size());
		// startIndex set to diag's ID leaves out scenarios from earlier tests; the type filter
		// then leaves trouble in and diag out.
		String list = call("GET", "/rest/bn/scenarios?type=troubleshooting&startIndex=" + diag, null).body;
		assertTrue(list.contains("\"ID\":" + trouble) && !list.contains("\"ID\":" + diag));
		assertTrue(call("GET", "/rest/bn/scenarios?status=running&startIndex=" + diag, null).body.contains("\"ID\":" + diag));
		// At least 2 rather than exactly 2, since other tests may leave scenarios in the shared
		// store.
		assertTrue(((Number) object(call("GET", "/rest/bn/scenarios?count=all", null)).get("total")).intValue() >= 2);

		assertEquals("diagserver", object(call("GET", s + diag, null)).get("name"));
		assertTrue(call("GET", s + diag + "?format=bif", null).body.contains("variable \"Disk\""));
		assertTrue(call("GET", s + diag + "?format=json", null).body.contains("\"posterior\""));
		// For a troubleshooting scenario, step=next answers with the node to test next.
		assertEquals("Network", object(call("GET", s + trouble + "?step=next", null)).get("name"));

		// Posting an observation for a node answers with the target node and its resulting state.
		JSONObject target = (JSONObject) object(call("POST", s + trouble, "node=Network&state=NOK")).get("target");
		assertEquals("NOK", target.get("state"));
		assertEquals("STOPPED", object(call("POST", s + diag, "action=STOP")).get("status"));
		assertEquals("RUNNING", object(call("POST", s + diag, "action=START")).get("status"));
		// POST action=REMOVE answers 200, while DELETE below answers 204; after either, GET
		// answers 404.
		assertEquals(200, call("POST", s + trouble, "action=REMOVE").status);
		assertEquals(404, call("GET", s + trouble, null).status);

		// The exact body also fixes the order of the states, OK before NOK.
		assertEquals("{\"states\":[\"OK\",\"NOK\"]}", call("GET", s + diag + "/Disk?query=states", null).body);
		// The sensor's source property is the path of disk.txt, so its name appears in the
		// properties.
		assertTrue(call("GET", s + diag + "/Disk?query=properties", null).body.contains(disk.getName()));
		// Setting Network to OK answers with its distribution, all weight on OK.
		assertTrue(call("POST", s + diag + "/Network", "state=OK").body.contains("{\"OK\":1.0}"));
		// 9 is above the sensor threshold of 5, so the execute below must read Disk as NOK.
		Files.write(disk.toPath(), "9".getBytes());
		assertTrue(call("POST", s + diag + "/Disk", "operation=execute").body.contains("\"state\":\"NOK\""));
		// The FileLogAction on System, set for state NOK, must have written to actions.log after
		// Disk turned NOK.
		assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "actions.log").toPath())).contains("System"));
		// A property is added and then deleted, and each step is checked through query=properties.
		call("POST", s + diag + "/Disk", "property=owner&value=ops&operation=add");
		assertTrue(call("GET", s + diag + "/Disk?query=properties", null).body.contains("ops"));
		call("POST", s + diag + "/Disk", "property=owner&operation=delete");
		assertFalse(call("GET", s + diag + "/Disk?query=properties", null).body.contains("ops"));

		assertEquals(204, call("DELETE", s + diag, null).status);
		assertEquals(404, call("GET", s + diag, null).status);
	}

	@Test
	public void describeRunUploadAndReloadPlugins() throws Exception {
		// The first entry of the sensor list is expected to be ThresholdSensor.
		JSONObject sensor = (JSONObject) array(call("GET", "/rest/bn/sensors", null)).get(0);
		assertEquals("ThresholdSensor", sensor.get("name"));
		assertTrue(((JSONArray) sensor.get("states")).contains("NOK"));
		assertTrue(call("GET", "/rest/bn/actions", null).body.contains("\"name\":\"FileLogAction\""));

		// 7 is above threshold 5, so the sensor reads NOK and returns the file text "7" as its raw
		// data.
		File value = tmp.newFile("value.txt");
		Files.write(value.toPath(), "7".getBytes());
		JSONObject result = object(call("POST", "/rest/bn/sensors/", "name=ThresholdSensor&properties=" + enc(
				"[{\"name\":\"source\",\"value\":\"" + value.getPath() + "\"},{\"name\":\"threshold\",\"value\":\"5\"}]")));
		assertEquals("NOK", result.get("state"));
		assertEquals("7", result.get("rawData"));
		File log = new File(tmp.getRoot(), "direct.log");
		// Running FileLogAction directly must write to the named file, so its length grows above
		// zero.
		result = object(call("POST", "/rest/bn/actions/", "name=FileLogAction&properties="
				+ enc("[{\"name\":\"file\",\"value\":\"" + log.getPath() + "\"}]")));
		assertEquals(Boolean.TRUE, result.get("result"));
		assertTrue(log.length() > 0);

		File pluginDirectory = new File(Config.getInstance().getPluginDirectory());
		pluginDirectory.mkdirs();
		File uploaded = new File(pluginDirectory, "servertest" + System.nanoTime() + ".jar");
		try {
			// The jar built into target/sensors is sent under a fresh name, which becomes the
			// stored file's name in the plugin directory.
			assertEquals(200, upload(new File("target/sensors/bn-plugins.jar"), uploaded.getName()));
			assertTrue(uploaded.isFile());
			// action=settings reloads the configuration; ThresholdSensor must still be described,
			// with its source property, after that.
			assertEquals(200, call("POST", "/rest/bn/scenarios/conf", "action=settings").status);
			assertTrue(call("GET", "/rest/bn/sensors?name=ThresholdSensor", null).body.contains("\"source\""));
		} finally {
			uploaded.delete();
		}
	}

	@Test
	public void backupAndRestoreScenarios() throws Exception {
		// Not started, so its status stays CREATED, which the restored copy must keep.
		create("backupserver", "diagnosis", "NOK", false);
		File backupDirectory = new File(Config.getInstance().getBackupDirectory());
		backupDirectory.mkdirs();
		String conf = "/rest/bn/scenarios/conf";
		JSONObject backup = object(call("POST", conf, "action=backup"));
		// The reply gives the zip's file name, relative to the backup directory.
		File zip = new File(backupDirectory, (String) backup.get("backupFile"));
		try {
			assertTrue(zip.isFile());
			int total = ((Number) object(call("GET", "/rest/bn/scenarios?count=all", null)).get("total")).intValue();
			JSONObject restored = object(call("POST", conf, "action=restore&backupFile=" + enc(zip.getName())));
			// Restore adds scenarios instead of replacing them: it restores as many as the backup
			// holds, and the total grows by that count.
			assertEquals(backup.get("size"), restored.get("restored"));
			assertEquals(total + ((Number) restored.get("restored")).intValue(),
					((Number) object(call("GET", "/rest/bn/scenarios?count=all", null)).get("total")).intValue());
			assertTrue(call("GET", "/rest/bn/scenarios?name=backupserver", null).body.contains("\"status\":\"CREATED\""));
		} finally {
			zip.delete();
		}
	}

	@Test
	public void restoreOnlyFromTheBackupDirectory() throws Exception {
		File copy = new File(tmp.getRoot(), "copy.zip");
		// The zip is moved out of the backup directory, and a file URI to it must be refused with
		// 500.
		Files.move(backup().toPath(), copy.toPath());
		assertEquals(500, call("POST", "/rest/bn/scenarios/conf", "action=restore&backupFile=" + enc(copy.toURI().toString())).status);
	}

	@Test
	public void restoreClosesTheBackupFile() throws Exception {
		File zip = backup();
		try {
			assertEquals(200, call("POST", "/rest/bn/scenarios/conf", "action=restore&backupFile=" + enc(zip.getName())).status);
			// /proc/self/fd lists this process's open file descriptors; the server runs in the
			// same JVM, so none may still point at the zip after the restore.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				assertFalse(fd.getCanonicalPath().equals(zip.getCanonicalPath()));
			}
		} finally {
			zip.delete();
		}
	}

	@Test
	public void backupAndSaveNamesWithASlash() throws Exception {
		// Both the backup and SAVE must cope with a slash in the name.
		Long id = create("backup/slash", "diagnosis", "NOK", false);
		File zip = backup();
		// SAVE writes into the backup directory under the name with the slash dropped:
		// "backup/slash" becomes "backupslash".
		File saved = new File(zip.getParentFile(), "backupslash");
		try {
			assertTrue(zip.isFile());
			assertEquals(200, call("POST", "/rest/bn/scenarios/" + id, "action=SAVE").status);
			assertTrue(saved.isFile());
		} finally {
			zip.delete();
			saved.delete();
			call("DELETE", "/rest/bn/scenarios/" + id, null);
		}
	}

	@Test
	public void anUnnamedScenarioKeepsSearchAndRemove() throws Exception {
		// Passing null leaves the name field out of the request.
		Long unnamed = create(null, "diagnosis", "NOK", false);
		create("afterunnamed", "diagnosis", "NOK", false);
		// A scenario with no name must not break the name search over those that follow it.
		assertEquals(1, array(call("GET", "/rest/bn/scenarios?name=afterunnamed", null)).size());
		assertEquals(204, call("DELETE", "/rest/bn/scenarios/" + unnamed, null).status);
	}

	@Test
	public void backupWithAnUnnamedScenario() throws Exception {
		Long unnamed = create(null, "diagnosis", "NOK", false);
		try {
			// delete returns true only when the zip exists, so this also checks that the backup
			// was written.
			assertTrue(backup().delete());
		} finally {
			call("DELETE", "/rest/bn/scenarios/" + unnamed, null);
		}
	}

	@Test
	public void aClosedEventStreamKeepsTheBroadcast() throws Exception {
		Long id = create("closedstream", "diagnosis", "NOK", false);
		// Puts the ID on the broadcast list directly, without the POST route.
		ScenarioCacheFactory.getBroadcastList().add(id);
		ScenarioEventServlet servlet = new ScenarioEventServlet();
		// A period of 0 keeps onOpen from waiting between batches.
		servlet.period = 0;
		try {
			// Each event sent through this emitter throws, as a write to a client that has gone
			// away would.
			servlet.newEventSource(null).onOpen(new EventSource.Emitter() {
				public void event(String name, String data) throws IOException {
					throw new IOException("client gone");
				}
				public void data(String data) {
				}
				public void comment(String comment) {
				}
				public void close() {
				}
			});
		} catch (IOException e) {
			// this client's stream ends
		}
		// remove returns true only when the ID was still listed, so this checks the failed client
		// did not drop it; it also cleans up.
		assertTrue(ScenarioCacheFactory.getBroadcastList().remove(id));
	}

	@Test
	public void broadcastScenarioEvents() throws Exception {
		// Broadcasting an unknown ID answers 500.
		assertEquals(500, call("POST", "/rest/bn/events/987654", "").status);
		Long id = create("eventserver", "diagnosis", "NOK", false);
		assertEquals(200, call("POST", "/rest/bn/events/" + id, "").status);
		// the servlet sends a batch at most once per polling period, then ends the stream; clients reconnect
		String events = "";
		// Reconnects up to 30 times, 500 ms apart, until an event for this ID arrives.
		for (int i = 0; i < 30 && !events.contains("event: event-" + id); i++) {
			HttpURLConnection c = (HttpURLConnection) new URL(base + "/events/").openConnection();
			c.setRequestProperty("Accept", "text/event-stream");
			assertEquals("text/event-stream;charset=UTF-8", c.getContentType());
			events = read(c.getInputStream());
			Thread.sleep(500);
		}
		// Each event is named event- plus the scenario ID, and its data line holds JSON with the
		// scenario's ID.
		assertTrue(events, events.contains("event: event-" + id + "\ndata: {"));
		assertTrue(events.contains("\"ID\":" + id));
		// DELETE on the events route takes the ID off the broadcast list.
		assertEquals(204, call("DELETE", "/rest/bn/events/" + id, null).status);
		assertFalse(ScenarioCacheFactory.getBroadcastList().contains(id));
	}

	/** POST /rest/bn with the sample network, its tests pointed at the files of this test; the threshold is below
	 * P(Network = OK) = 0.9 of the child network, so a scenario for OK leaves Network untested */
	private static Long create(String name, String type, String stopState, boolean start) throws Exception {
		// Ends with the separator so the file names below can be appended directly.
		String dir = tmp.getRoot().getPath() + File.separator;
		String request = "{" + (name == null ? "" : "\"name\":\"" + name + "\",") + "\"network\":\"scenario-system.json\",\"target\":\"System\","
				+ "\"condition\":{\"threshold\":0.85,\"operator\":0,\"stopState\":\"" + stopState + "\"},"
				+ "\"type\":\"" + type + "\",\"start\":" + start + ",\"frequency\":1,\"alwaysOn\":true,\"properties\":["
				+ "{\"node\":\"Power\",\"test\":\"ThresholdSensor\",\"testProperties\":{\"source\":\"" + dir + "power.txt\",\"threshold\":\"5\"}},"
				+ "{\"node\":\"Disk\",\"test\":\"ThresholdSensor\",\"testProperties\":{\"source\":\"" + disk.getPath() + "\",\"threshold\":\"5\"}},"
				+ "{\"node\":\"System\",\"action\":\"FileLogAction\",\"actionProperties\":{\"file\":\"" + dir + "actions.log\",\"states\":[\"NOK\"]}}]}";
		Reply reply = call("POST", "/rest/bn", "request=" + enc(request));
		assertEquals(201, reply.status);
		// json-simple parses whole numbers as Long, so the cast holds.
		Long id = (Long) object(reply).get("ID");
		// The Location header must be the full URL of the new scenario.
		assertEquals(base + "/rest/bn/scenarios/" + id, reply.connection.getHeaderField("Location"));
		return id;
	}

	/** POST action=backup: the backup zip, which exists */
	private static File backup() throws Exception {
		File backupDirectory = new File(Config.getInstance().getBackupDirectory());
		// Makes sure the backup directory exists before the server is asked to write into it.
		backupDirectory.mkdirs();
		Reply reply = call("POST", "/rest/bn/scenarios/conf", "action=backup");
		assertEquals(200, reply.status);
		return new File(backupDirectory, (String) object(reply).get("backupFile"));
	}

	/**
	 * The connection is kept so tests can read response headers after the call.
	 */
	private static class Reply {
		int status;
		String body;
		HttpURLConnection connection;
	}

	private static Reply call(String method, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		// A null form sends the request with no body; otherwise the form is sent UTF-8 encoded.
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		Reply reply = new Reply();
		reply.connection = c;
		reply.status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream at status 400 and above, so the error
		// stream is read instead; that can be null, which gives an empty body.
		InputStream in = reply.status < 400 ? c.getInputStream() : c.getErrorStream();
		reply.body = in == null ? "" : read(in).trim();
		return reply;
	}

	/**
	 * Builds a multipart body by hand: one part named file, between boundaries XyZ, carrying the
	 * jar's bytes.
	 */
	private static int upload(File jar, String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/rest/bn/upload").openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream out = c.getOutputStream();
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/java-archive\r\n\r\n").getBytes("UTF-8"));
		out.write(Files.readAllBytes(jar.toPath()));
		out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		out.close();
		return c.getResponseCode();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies until read returns -1 (or 0), then closes the stream and decodes the bytes as
		// UTF-8.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private static JSONObject object(Reply reply) {
		return (JSONObject) JSONValue.parse(reply.body);
	}

	private static JSONArray array(Reply reply) {
		return (JSONArray) JSONValue.parse(reply.body);
	}

	private static String enc(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}
}
