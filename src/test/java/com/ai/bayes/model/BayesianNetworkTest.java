/*
 * Tests for BayesianNetwork that load the printer network from BIF and JSON files and resource
 * names, then check its structure, node properties and posterior probabilities under evidence and
 * changed priors. They also check that BIF and JSON output parse back to an equivalent network,
 * that malformed input raises ParseException, and how BayesPropertiesUtil and WriteJSON handle
 * property text and write failures. Each test that needs a network loads a fresh one through
 * printer(), so evidence set in one test cannot leak into another.
 */
package com.ai.bayes.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import com.ai.bayes.parser.WriteJSON;

import javabayes.jb.io.in.ParseException;

import org.junit.Test;

/**
 * Loading, inference and writing of networks (javabayes stand-in) through BayesianNetwork.
 * Test network (printer.bif / printer.json): P(Power Supply = OK) = 0.9, P(Cable = OK) = 0.8,
 * Printer is NOK for sure if Power Supply is NOK, with probability 0.5 if only Cable is NOK; Light is on iff
 * Power Supply is OK.
 */
public class BayesianNetworkTest {
    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    private static final String DIR = "src/test/resources/javabayes/";
    /**
     * Tolerance for probabilities computed as sums and quotients; results that must be exact (0 or
     * 1 under deterministic links) are compared with a delta of 0 instead.
     */
    private static final double EPS = 1e-12;

    private static BayesianNetwork printer() throws Exception {
        return BayesianNetwork.load(new File(DIR + "printer.bif"));
    }

    /**
     * Returns the posterior under whatever evidence is currently set on bn, so results depend on
     * earlier setObservation calls.
     */
    private static double p(BayesianNetwork bn, String node, String state) {
        return bn.queryProbabilityValue(node, state);
    }

    @Test
    public void loadsBifAndJsonFromFilesAndUrls() throws Exception {
        // The same checks run over four networks: two parsed from files and two loaded by a
        // relative resource name through loadFromURL. All four must agree on every value below.
        for (BayesianNetwork bn : Arrays.asList(printer(), BayesianNetwork.load(new File(DIR + "printer.json")),
                BayesianNetwork.loadFromURL("javabayes/printer.bif"),
                BayesianNetwork.loadFromURL("javabayes/printer.json"))) {
            assertEquals("printer", bn.getName());
            assertEquals(new HashSet<String>(Arrays.asList("Power Supply", "Cable", "Printer", "Light")),
                    new HashSet<String>(bn.getAllNodes()));
            // A List is compared, so parent order matters as well as membership.
            assertEquals(Arrays.asList("Power Supply", "Cable"), bn.getParents("Printer"));
            assertArrayEquals(new String[] { "on", "off light" }, bn.getStates("Light"));
            assertTrue(bn.isExplanatory("Cable"));
            assertFalse(bn.isExplanatory("Printer"));
            assertEquals(100, (int) bn.getPosition("Power Supply").getX());
            assertEquals(3.0, bn.getCost("Power Supply"), 0);
            // The comment value holds a newline and escaped quotes, and it must come back intact
            // from both the BIF and the JSON parser.
            assertEquals("first line\nsecond \"line\"", BayesPropertiesUtil.getStringValue(
                    bn.getProperties("Power Supply"), "comment"));
            assertEquals(0.19, p(bn, "Printer", "NOK"), EPS);
        }
    }

    @Test
    public void posteriorsFollowEvidence() throws Exception {
        BayesianNetwork bn = printer();
        // P(Printer = NOK) = 0.9 * 0.2 * 0.5 + 0.1 * 1 = 0.19
        assertEquals(0.19, p(bn, "Printer", "NOK"), EPS);
        // Light is on exactly when Power Supply is OK, so P(on) equals P(Power Supply = OK) = 0.9.
        assertEquals(0.9, p(bn, "Light", "on"), EPS);
        assertEquals("OK", bn.getMostLikelyState("Cable"));
        // With no evidence Light has probability 0.9, not 0 or 1, so it is not yet defined.
        assertFalse(bn.isNodeDefined("Light"));

        bn.setObservation("Printer", "NOK");
        // Bayes' rule: P(Power Supply = NOK, Printer = NOK) = 0.1 * 1 = 0.10, divided by P(Printer
        // = NOK) = 0.19, gives about 0.526.
        assertEquals(0.10 / 0.19, p(bn, "Power Supply", "NOK"), EPS);
        // P(Cable = NOK, Printer = NOK) = 0.9 * 0.2 * 0.5 + 0.1 * 0.2 * 1 = 0.09 + 0.02 = 0.11,
        // and 0.11 / 0.19 is about 0.579. That is above one half, so the most likely Cable state
        // flips to NOK.
        assertEquals(0.11 / 0.19, p(bn, "Cable", "NOK"), EPS);
        assertEquals("NOK", bn.getMostLikelyState("Cable"));
        assertEquals(1.0, p(bn, "Printer", "NOK"), 0);

        // explaining away: a faulty cable makes a faulty power supply less likely (0.02 / 0.11)
        bn.setObservation("Cable", "NOK");
        assertEquals(0.02 / 0.11, p(bn, "Power Supply", "NOK"), EPS);

        // Clearing both observations must bring the posterior back to the prior of 0.1.
        bn.resetObservation("Cable");
        bn.resetObservation("Printer");
        assertEquals(0.1, p(bn, "Power Supply", "NOK"), EPS);

        // a working printer proves the power supply, so the deterministic Light is defined, exactly
        bn.setObservation("Printer", "OK");
        assertTrue(bn.isNodeDefined("Light"));
        assertEquals(1.0, p(bn, "Light", "on"), 0);
        assertEquals(0.0, p(bn, "Light", "off light"), 0);
        assertEquals("on", bn.getInferredState("Light"));
    }

    @Test
    public void priorsOfRootChangeDescendants() throws Exception {
        BayesianNetwork bn = printer();
        Map<String, Number> priors = new HashMap<String, Number>();
        priors.put("OK", 0.5);
        priors.put("NOK", 0.5);
        bn.setPriors("Power Supply", priors);
        // setPriors takes Number values, and the stored prior is read back through getPriors.
        assertEquals(0.5, bn.getPriors("Power Supply").get("NOK"), 0);
        // 0.5 * 0.2 * 0.5 + 0.5 * 1
        assertEquals(0.55, p(bn, "Printer", "NOK"), EPS);
        // Light is off exactly when Power Supply is NOK, so it follows the new 0.5 prior directly.
        assertEquals(0.5, p(bn, "Light", "off light"), EPS);
    }

    @Test
    public void bifAndJsonOutputLoadBack() throws Exception {
        BayesianNetwork bn = printer();
        // The cost is changed before serializing, so the round trip must carry an edited property
        // and not only values read from the file.
        bn.setCost("Light", 0.25);
        // load(String) parses text rather than a file. BIF output must keep the raw property
        // strings identical, while for JSON only the value of each key is compared.
        assertSame(bn, BayesianNetwork.load(bn.toBIFString()), true);
        assertSame(bn, BayesianNetwork.load(bn.toJSONString()), false);
    }

    /**
     * Compares structure, properties and every posterior of two networks under no evidence,
     * Printer = OK and Printer = NOK. Both networks are mutated on the way, and only a's Printer
     * observation is cleared at the end.
     */
    private static void assertSame(BayesianNetwork a, BayesianNetwork b, boolean sameVectors) {
        assertEquals(a.getName(), b.getName());
        assertEquals(new HashSet<String>(a.getAllNodes()), new HashSet<String>(b.getAllNodes()));
        for (String node : a.getAllNodes()) {
            assertArrayEquals(a.getStates(node), b.getStates(node));
            assertEquals(a.getParents(node), b.getParents(node));
            assertEquals(a.getPosition(node), b.getPosition(node));
            assertEquals(a.isExplanatory(node), b.isExplanatory(node));
            Vector pa = a.getProperties(node), pb = b.getProperties(node);
            if (sameVectors)
                assertEquals(new HashSet<Object>(pa), new HashSet<Object>(pb));
            for (Object property : pa) {
                // The key is the text before the first '=', trimmed. Every property must contain
                // '=', because indexOf would return -1 and substring would throw otherwise.
                String key = property.toString().substring(0, property.toString().indexOf('=')).trim();
                assertEquals(BayesPropertiesUtil.getStringValue(pa, key), BayesPropertiesUtil.getStringValue(pb, key));
            }
        }
        // null stands for no evidence. Each later state is set on Printer in both networks before
        // their posteriors are compared.
        for (String evidence : new String[] { null, "OK", "NOK" }) {
            if (evidence != null) {
                a.setObservation("Printer", evidence);
                b.setObservation("Printer", evidence);
            }
            for (String node : a.getAllNodes()) {
                for (String state : a.getStates(node))
                    assertEquals(p(a, node, state), p(b, node, state), EPS);
            }
        }
        a.resetObservation("Printer");
    }

    @Test
    public void malformedBifIsAParseException() {
        try {
            // The variable declares discrete[2] but lists one state, on the fourth line of the
            // text, and the message must report that line.
            BayesianNetwork.load("network \"x\" {\n}\nvariable \"A\" {\n\ttype discrete[2] { \"OK\" };\n}\n");
            fail();
        } catch (ParseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("line 4"));
        }
    }

    @Test(expected = ParseException.class)
    public void malformedJsonIsAParseException() throws ParseException {
        // The JSON is cut off inside the nodes array.
        BayesianNetwork.load("{\"name\": \"x\", \"nodes\": [");
    }

    @Test
    public void sensorPollingFrequencyGivenAsText() {
        Properties sensor = new Properties();
        // The polling frequency is given as text and must come back parsed as a Long.
        sensor.put("polling_frequency", "300");
        Vector properties = new Vector();
        BayesPropertiesUtil.addSensorPlugin(properties, "ThresholdSensor", sensor);
        assertEquals(Long.valueOf(300), BayesPropertiesUtil.getSensorPollingFrequency(properties));
    }

    @Test
    public void propertiesListKeepsValuesWithEqualsSignsAndEmptyValues() {
        // The first value itself contains '=', so only the first '=' may split key from value. The
        // second value is empty and must stay an empty string. The JSON output escapes '/' as
        // '\/'.
        Vector<String> properties = new Vector<String>(Arrays.asList("url=http://host/x?a=b", "note="));
        assertEquals("[{\"url\":\"http:\\/\\/host\\/x?a=b\"},{\"note\":\"\"}]",
                BayesPropertiesUtil.getAllPropertiesAsJSONArray(properties).toJSONString());
    }

    @Test(expected = IOException.class)
    public void failedWriteInLongFormatIsAnIOException() throws Exception {
        Writer closed = new BufferedWriter(new StringWriter());
        // Writing through a closed BufferedWriter throws IOException, which WriteJSON built with
        // false must pass on to the caller.
        closed.close();
        new WriteJSON(false).write(closed, printer().getGraph());
    }
}
