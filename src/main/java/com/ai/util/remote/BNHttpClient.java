/*
 * Talks to the REST server over HTTP through one Jersey client, building every request from the
 * current server address, so setHttpServerAddress affects all later requests. Reads come back as
 * JSON text parsed with json-simple, or as network documents loaded into a BayesianNetwork. Writes
 * post url-encoded forms. Scenarios are listed, created and refreshed through RemoteScenarioStatus
 * objects built from, and updated with, the server's JSON.
 */
package com.ai.util.remote;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.TestScenarioGoal;
import com.ai.bayes.server.json.JSONBayesUtil;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * HTTP client of the REST server (ScenarioResources). The address is the
 * resource root, e.g. http://localhost:8080/rest/bn
 */
public class BNHttpClient {

    private static final Log m_log = LogFactory.getLog(BNHttpClient.class);

    public String httpServerAddress;

    private Client client = Client.create();

    public BNHttpClient(String httpServerAddress) {
        this.httpServerAddress = httpServerAddress;
    }

    public void setHttpServerAddress(String httpServerAddress) {
        this.httpServerAddress = httpServerAddress;
    }

    /**
     * Appends the path to the address root, for example networks under the root shown in the class
     * comment.
     */
    private WebResource resource(String path) {
        return client.resource(httpServerAddress).path(path);
    }

    private Object getJSON(WebResource resource) throws Exception {
        m_log.debug("GET " + resource.getURI());
        // The body is fetched as a string and then parsed, so each caller casts the result to
        // JSONArray or JSONObject according to its endpoint.
        return new JSONParser().parse(resource.get(String.class));
    }

    public boolean ping() {
        // True only when the body is exactly alive.
        return "alive".equals(resource("ping").get(String.class));
    }

    /**
     * @return the names of the server's networks
     */
    public List<String> getBNFiles() throws Exception {
        // The parsed JSONArray is itself a List, so it is returned as it is.
        return (JSONArray) getJSON(resource("networks"));
    }

    public BayesianNetwork getBNFile(String networkName) throws Exception {
        // format=json asks for the network as JSON, which load then parses.
        return BayesianNetwork.load(resource("networks").path(networkName).queryParam("format", "json")
                .get(String.class));
    }

    /**
     * @return the network of the scenario with the given id
     */
    public BayesianNetwork getBNFile(Long scenarioId) throws Exception {
        return BayesianNetwork.load(resource("scenarios/" + scenarioId).queryParam("format", "json")
                .get(String.class));
    }

    /**
     * Creates a scenario on the server
     * 
     * @return the id of the scenario
     */
    public Long uploadScenario(String name, BayesianNetwork network, String targetNode, Condition condition,
            int frequency, boolean start, String resource, boolean troubleshooting) throws Exception {
        ScenarioConfig scenarioConfig = new ScenarioConfig(network, new TestScenarioGoal(targetNode, condition,
                troubleshooting));
        scenarioConfig.setName(name);
        scenarioConfig.setResource(resource);
        scenarioConfig.setTestFrequency(frequency);

        MultivaluedMap<String, String> form = new MultivaluedMapImpl();
        // The whole configuration goes as JSON in a single form field named request, with the
        // start flag included in it.
        form.add("request", JSONBayesUtil.getScenarioConfigAsJSON(scenarioConfig, start).toJSONString());
        // Posted to the root address itself, not to a sub-path.
        String answer = client.resource(httpServerAddress).type(MediaType.APPLICATION_FORM_URLENCODED)
                .post(String.class, form);
        m_log.debug("upload scenario " + name + ": " + answer);
        // json-simple parses integer numbers as Long, so the ID comes back as a Long.
        return (Long) ((JSONObject) new JSONParser().parse(answer)).get("ID");
    }

    public void uploadNetwork(String name, BayesianNetwork network) {
        MultivaluedMap<String, String> form = new MultivaluedMapImpl();
        form.add("name", name);
        form.add("content", network.toJSONString());
        resource("networks").type(MediaType.APPLICATION_FORM_URLENCODED).post(form);
    }

    /**
     * @param search
     *            scenario name to search for; "*" or blank for all scenarios
     */
    public ArrayList<RemoteScenarioStatus> getAllScenariosViaJSON(String search) throws Exception {
        // hits=100 is sent with every listing.
        WebResource resource = resource("scenarios").queryParam("hits", "100");
        // The search is trimmed: blank or * adds no name filter, so every scenario is listed; a
        // null search throws NullPointerException here.
        if (search.trim().length() > 0 && !"*".equals(search.trim())) {
            resource = resource.queryParam("name", search.trim());
        }
        ArrayList<RemoteScenarioStatus> scenarios = new ArrayList<RemoteScenarioStatus>();
        for (Object scenario : (JSONArray) getJSON(resource)) {
            scenarios.add(new RemoteScenarioStatus((JSONObject) scenario));
        }
        return scenarios;
    }

    /**
     * Reads the scenario's status, refresh rate and node states from the server
     */
    public void updateScenarioWithNodeStates(RemoteScenarioStatus status) throws Exception {
        // The status object is updated in place from the scenario's JSON, and its id chooses the
        // path.
        status.update((JSONObject) getJSON(resource("scenarios/" + status.getId())));
    }
}
