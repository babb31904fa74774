/*
 * Serves JAX-RS endpoints under /bn that create, list, query, drive and remove scenarios built on
 * a Bayesian network, and that expose network files, sensor and action plugins, a broadcast list
 * and plugin uploads. Scenarios live in one static cache that every instance shares, and the cache
 * key each gets at creation is the id that all later /scenarios/{id} calls parse with
 * Long.parseLong. Most handlers resolve that id through getScenarioConf, which answers 404 for
 * unknown keys, then act on the ScenarioConfig and build the reply with json-simple. A scenario
 * must therefore be posted to /bn before any of its per-id endpoints can find it.
 */
package com.ai.bayes.server.resources;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.BayesianNetworkActionWalker;
import com.ai.bayes.parser.WriteJSON;
import com.ai.bayes.plugins.BNActionPlugin;
import com.ai.bayes.plugins.BNSensorPlugin;
import com.ai.bayes.plugins.BNSensorPluginFactory;
import com.ai.bayes.scenario.ActionResult;
import com.ai.bayes.scenario.ScenarioCommand;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.ScenarioStatus;
import com.ai.bayes.scenario.TestResult;
import com.ai.bayes.scenario.TestScenarioListener;
import com.ai.bayes.server.cache.ScenarioCacheFactory;
import com.ai.bayes.server.cache.ScenarioConfigCache;
import com.ai.bayes.server.json.JSONBayesUtil;
import com.ai.bayes.server.json.JSONNode;
import com.ai.bayes.server.json.ScenarioBackupUtil;
import com.ai.util.resource.Config;
import com.ai.util.resource.TestSessionContext;
import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javabayes.jb.graph.Graph;
import javabayes.jb.io.out.WriteBIF;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Each handler is stateless apart from the static cache and configuration, so the same scenario
 * can be reached from any instance Jersey creates; ids in paths must be decimal longs or parsing
 * throws NumberFormatException.
 */
@Path("/bn")
public class ScenarioResources
{

    private static final Log m_log = LogFactory.getLog(ScenarioResources.class);
    
    /**
     * Static, so scenarios outlive a single request and are also reachable by other classes
     * through getScenarioCache; keys handed out here become the scenario ids used in every URL.
     */
    private static ScenarioConfigCache scenarioCache = ScenarioCacheFactory.getScenarioCache();

    /**
     * Supplies the plugin, backup and network locations plus the sensor and action plugin lookups
     * used below.
     */
    private static final Config config = Config.getInstance();

    /**
     * Any type filter value other than this one selects the non-troubleshooting scenarios, not a
     * scenario type of that name.
     */
    private static final String TROUBLESHOOTING_TYPE = "troubleshooting";

    /**
     * Upper bound on a requested page size; larger or non-positive hits values fall back to 10
     * rather than being clamped to this limit.
     */
    private int maxHits = 100;

    /**
     * Create scenario (start or not)
     */
    @POST
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response addScenario(@Context UriInfo uriInfo,
    							@FormParam("request") JSONBayesUtil scenarioJSON) throws Exception {

    	m_log.debug("received POST request to start scenario " + scenarioJSON);

    	// The start flag travels in the same JSON request as the configuration, so one body can
    	// create a scenario and decide whether it runs at once.
    	ScenarioConfig scenarioConfig = scenarioJSON.getScenarioConfig();
    	Boolean startFlag = scenarioJSON.getStartFlag();

    	m_log.debug("received POST request to start scenario " + scenarioConfig.toString());

    	// The reply is 201 Created, with the new cache key in the body and in the Location header.
    	return postScenario(scenarioConfig, startFlag, uriInfo);
    }

    private Response postScenario(final ScenarioConfig scenarioConfig, Boolean startFlag, UriInfo uriInfo)
    {
        // The listener is attached before the scenario is cached or started, so results produced
        // by the very first execution are already logged.
        scenarioConfig.addTestScenarioListener(new TestScenarioListener() {

            @Override
            public void processTestResult(String node, TestResult r)
            {
                // Results for the goal's target node are logged as TARGET so they stand out from
                // results for intermediate nodes.
                if (scenarioConfig.getTestScenarioInput().getTestScenarioGoal().getTargetNode().equals(node))
                {
                    m_log.info("Process TARGET (" + node + "), test " + r.getName() + "(" + r.getObserverState() + ")");
                } else
                {
                    m_log.info("Process node (" + node + "), test  " + r.getName() + "(" + r.getObserverState() + ")");
                }
            }

        });

        // The cache assigns the key; it becomes both the session id and the id clients use in
        // later requests.
        Long key = scenarioCache.addScenarioToCache(scenarioConfig);
        TestSessionContext testSessionContext = new TestSessionContext(key);
        // A resource, when given, is stored on the session under "RESOURCE" so code running inside
        // the scenario can read it from the context.
        if(scenarioConfig.getResource() != null)
        {
            testSessionContext.setAttribute("RESOURCE", scenarioConfig.getResource());
        }
        
        // startFlag is unboxed here, so the request must carry it; a null flag throws
        // NullPointerException before anything starts, though the scenario is already in the
        // cache.
        if(startFlag)
        {
            m_log.debug("execute scenario " + scenarioConfig.getName());
            scenarioConfig.execute(testSessionContext);
        }
        else
        {
            m_log.debug("configure scenario " + scenarioConfig.getName());
            // When not started, the session context is still attached so a later START through the
            // per-scenario POST has a configured scenario to run.
            scenarioConfig.setSessionContext(testSessionContext);
        }

        JSONObject obj = new JSONObject();
        obj.put("ID", key);
        // getAbsolutePath is the path of this POST request, so a request to .../bn with key 7
        // yields the Location .../bn/scenarios/7.
        URI uri = URI.create(uriInfo.getAbsolutePath() + "/scenarios/" + key);
        return Response.created(uri).entity(obj.toJSONString()).build();
    }

    /**
     * Commands not bound to a single scenario: reload settings,
     * backup or restore all the scenarios
     */
    @POST
    @Path("/scenarios/conf")
    @Consumes("application/x-www-form-urlencoded")
    @Produces({MediaType.APPLICATION_JSON})
    public Response controlScenario(@FormParam("action") String action, @FormParam("backupFile") String backupFile) throws Exception {

    	// Actions are matched ignoring case; anything other than settings, backup, or restore with
    	// a backupFile ends in "Command not recognized".
    	if("settings".equalsIgnoreCase(action))
    	{
    		m_log.debug("reload plugs and setting");
            // Rebuilds the sensor plugin manager from the plugin directory, which is how files
            // sent to /upload can become usable without restarting the server.
            BNSensorPluginFactory.reloadPluginManager(config.getPluginDirectory());
            return Response.ok().build();
    	}
    	else if("backup".equalsIgnoreCase(action))
        {
            // All cached scenarios are written to one archive in the backup directory; its file
            // name is what a later restore request passes back.
            File backup_File = ScenarioBackupUtil.backupScenarios(scenarioCache.getValues(), new File(Config.getInstance().getBackupDirectory())) ;
            JSONObject obj = new JSONObject();
            obj.put("backupFile", backup_File.getName());
            // size is the cache size at reply time, which equals the number of scenarios backed up
            // only if no scenario was added or removed meanwhile.
            obj.put("size", scenarioCache.getSize());
            return Response.ok(obj.toJSONString()).build();
        }
        else if("restore".equalsIgnoreCase(action) && backupFile != null)
        {
            File file;
            try {
                // A value that parses as a URL is turned into a file through its URI; File(URI)
                // accepts only the file scheme and throws IllegalArgumentException for any other.
                URL url = new URL(backupFile);
                file = new File(url.toURI());
            } catch (MalformedURLException e) {
                m_log.info("backup file is not an URL, try local file of the name " + backupFile);
                // A plain name, such as "scenarios.zip", is resolved relative to the backup
                // directory.
                file = new File(Config.getInstance().getBackupDirectory(), backupFile);
            }
            // Canonical paths resolve ".." and links, so a name like "../other/x.zip" that leaves
            // the backup directory fails this prefix check; appending the separator also rejects a
            // sibling directory whose name merely starts with the backup directory's name.
            if (!file.getCanonicalPath().startsWith(new File(config.getBackupDirectory()).getCanonicalPath() + File.separator))
            {
                throw new Exception("backup file " + backupFile + " is not in the backup directory");
            }
            Collection<ScenarioConfig> configs = ScenarioBackupUtil.loadScenariosFromZip(file);
            for(ScenarioConfig scenarioConfig : configs)
            {
                // Each restored scenario gets a fresh cache key, so ids from before the backup do
                // not carry over, and restoring the same archive twice adds every scenario twice.
                scenarioCache.addScenarioToCache(scenarioConfig);
            }
            JSONObject obj = new JSONObject();
            obj.put("restored", configs.size());
            return Response.ok(obj.toJSONString()).build();
        }
    	else
    	{
    		throw new Exception("Command not recognized");
    	}
    }

    /**
     * Get all scenarios
     */
    @GET
    @Path("/scenarios")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllScenarios(@QueryParam("name") String name,
                                    @QueryParam("resource") String resource,
                                    @QueryParam("type") String type,
                                    @QueryParam("status") String status,
                                    @DefaultValue("10") @QueryParam("hits") Long hits,
                                    @QueryParam("startIndex") Long startIndex,
                                    @QueryParam("count") String count) throws Exception
    {

        m_log.debug("getAllScenarios() for input string name[" + name + "], " + "resource[" + resource + "], " + "hits["
                + hits + "], " + "startIndex[" + startIndex + "]");

        // With count=all only the cache size and current key are returned, and every other filter
        // is ignored.
        if("all".equals(count))
        {
            JSONObject obj = new JSONObject();
            obj.put("total", scenarioCache.getSize());
            obj.put("currentKey", scenarioCache.getCurrentKey());
            return Response.ok(obj.toJSONString()).build();
        }

        // hits defaults to 10 and is kept only when it lies in 1..maxHits; for example 50 stays
        // 50, while 0 or 150 both become 10.
        int tmpHits =  hits <= maxHits && hits > 0 ? hits.intValue() : 10;
        // Indexes start at 1: a missing, zero or negative startIndex becomes 1, while 5 stays 5.
        int startInd = startIndex != null && startIndex > 1 ? startIndex.intValue() : 1;

        m_log.info("getAllScenarios() converted to name[" + name + "], " + "resource[" + resource + "], " + "hits["
                + tmpHits + "], " + "startIndex[" + startInd + "]");

        JSONArray array = new JSONArray();
        if (name == null && resource == null) {
            // Without a name or resource the cache is read by position, startInd plus tmpHits
            // entries; the type and status filter runs afterwards, so a page can hold fewer
            // entries than hits.
            Set<Object> scenarioConfigs = scenarioCache.getObjectsForRange(startInd, tmpHits);

            for (Object scenarioConfig : scenarioConfigs) {
                ScenarioConfig sc = ((ScenarioConfig) scenarioConfig);
                if (filterOnStatusAndType(sc, type, status))
                {
                    array.add(JSONBayesUtil.getScenarioConfigAsJSON(sc.getID(), sc));
                }
            }
            m_log.info("getAllScenarios size is " + array.size());
            return Response.ok(array.toJSONString()).build();
        }

        // A set merges the two searches, so a scenario matching both name and resource is listed
        // once; each search is capped at tmpHits, giving up to twice that many entries, and
        // startIndex plays no part in this path.
        HashSet<ScenarioConfig> scenarioConfigs = new HashSet<ScenarioConfig>();
        if (name != null)
        {
            scenarioConfigs.addAll(scenarioCache.getObjectsForRange("scenario", name, tmpHits));
        }
        if (resource != null)
        {
            scenarioConfigs.addAll(scenarioCache.getObjectsForRange("resource", resource, tmpHits));
        }

        for (ScenarioConfig scenarioConfig : scenarioConfigs)
        {
            if(filterOnStatusAndType(scenarioConfig, type, status)){
                array.add(JSONBayesUtil.getScenarioConfigAsJSON(scenarioConfig.getID(), scenarioConfig));
            }
        }
        m_log.info("getAllScenarios size is " + array.size());

        return Response.ok(array.toJSONString()).build();
    }

    // filters on type and/or status, whichever is given
    private boolean filterOnStatusAndType(ScenarioConfig scenarioConfig, String type, String status)
    {
        // With neither filter given, every scenario passes.
        if (type == null && status == null)
            return true;
        if (type != null)
        {
            // The type check is a two-way split: "troubleshooting" keeps only troubleshooting
            // scenarios and any other value keeps only the rest, so type=foo with status absent
            // passes every non-troubleshooting scenario.
            if (TROUBLESHOOTING_TYPE.equals(type) && scenarioConfig.isTroubleShooting() || !TROUBLESHOOTING_TYPE.equals(type)
                    && !scenarioConfig.isTroubleShooting())
            {
                if (null == status)
                    return true;
                // The status text is converted by ScenarioStatus.getStatus and compared to the
                // scenario's current status, so both filters must hold at once.
                return scenarioConfig.getScenarioStatus().equals(ScenarioStatus.getStatus(status));
            } else
                return false;

        }
        if (status != null)
        {
            // Reached only when type is null, so status alone decides.
            return scenarioConfig.getScenarioStatus().equals(ScenarioStatus.getStatus(status));
        }

        return false;
    }

    /**
     * Remove the scenario with the given id
     */
    @DELETE
    @Path("/scenarios/{scenario}")
    public synchronized void removeScenario(@PathParam("scenario") String key) throws Exception {
    	// The synchronized modifier serializes removals made through the same resource instance; a
    	// non-numeric id throws NumberFormatException before any lookup.
    	removeScenarioConf(Long.parseLong(key));
    }

    private void removeScenarioConf(Long key) throws Exception
    {
        m_log.info("remove scenario: [" + key + "]");

        ScenarioConfig sc;
        // A missing key ends the removal here with a not-found error, before any shutdown is
        // attempted.
        sc = getScenarioConf(key);

        try
        {
            // A failing shutdown is only logged as a warning, so the scenario is still removed
            // from the cache and its search entries below.
            sc.shutdownAndAwaitTermination();
        } catch (Exception e)
        {
            m_log.warn(e.getLocalizedMessage());
        }
        sc = null;
        scenarioCache.removeFromCacheAndSearch(key);

    }

    private ScenarioConfig getScenarioConf(Long key) throws Exception
    {
        // Every per-id endpoint goes through this lookup, so an unknown id consistently reaches
        // the client as a Jersey NotFoundException, which yields a 404 response.
        ScenarioConfig sc = (ScenarioConfig) scenarioCache.getObject(key);
        if (sc == null)
        {
            String errorMessage = "Scenario not found, TEST_ID not defined";
            m_log.error(errorMessage);
            throw new NotFoundException(errorMessage);
        }
        return sc;
    }

    /**
     * Apply an action, an observation or a runtime property to the scenario
     * and return the scenario
     */
    @POST
    @Path("/scenarios/{scenario}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response controlScenario(@PathParam("scenario") String scenarioID, @FormParam("action") String action,
                                    @FormParam("runtime_property") String runtime_property,
                                    @FormParam("value") String value,
                                    @FormParam("node") String node,
                                    @FormParam("state") String state) throws Exception
    {
        ScenarioConfig scenarioConfig = getScenarioConf(Long.parseLong(scenarioID));

        // Only one kind of change is applied per request, in the order action, then node plus
        // state, then runtime property; a request with none of them just returns the scenario
        // unchanged.
        if(action != null)
        {
            scenarioActionForKey(Long.parseLong(scenarioID), action, scenarioConfig);
        } else if(node != null && state != null)
        {
            m_log.info("Set the node " + node + " to state:" + state);
            // Unlike the node endpoint, this path does not check the state against the node's
            // known states before setting the observation.
            scenarioConfig.setObservation(node, state);
        } else if(runtime_property != null)
        {
            m_log.info("inject runtime property");
            scenarioConfig.injectRuntimeData(runtime_property, value);
        }

        // The reply is built from the ScenarioConfig fetched at the start, so after a REMOVE
        // action it still describes the scenario that was just dropped from the cache.
        return Response.ok(JSONBayesUtil.getScenarioConfigAsJSON(Long.parseLong(scenarioID), scenarioConfig).toJSONString())
                .build();
    }

    /**
     * Apply the action (STOP, START, RESTART, REMOVE, CLEAR, SAVE) to the scenario,
     * if its status allows it
     */
    private void scenarioActionForKey(Long key, String action, ScenarioConfig scenarioConfig) throws Exception {
        // Unknown words are rejected first, so a client can tell an unsupported action apart from
        // a known action that the scenario's current status does not allow.
        if(!action.equalsIgnoreCase("STOP") &&
           !action.equalsIgnoreCase("START") &&
           !action.equalsIgnoreCase("RESTART") &&
           !action.equalsIgnoreCase("REMOVE")&&
           !action.equalsIgnoreCase("CLEAR")&&
           !action.equalsIgnoreCase("SAVE")){
            String errorMessage = "Action (" + action + ") not recognised";
            m_log.error(errorMessage);
            throw new Exception(errorMessage);
        }

        // STOP, START/RESTART and REMOVE run only when the scenario lists that command among its
        // available next commands; otherwise control falls through to the status error at the end.
        if (action.equalsIgnoreCase("STOP") && scenarioConfig.getAvailableNextCommands().contains(ScenarioCommand.STOP))
        {

            scenarioConfig.shutdownAndAwaitTermination();
            m_log.info("SCENARIO SHUTDOWN FINISHED for " + key);

        } else if (((action.equalsIgnoreCase("RESTART") || action.equalsIgnoreCase("START")) && scenarioConfig
                .getAvailableNextCommands().contains(ScenarioCommand.START)))
        {
            scenarioConfig.execute(new TestSessionContext(key));
            m_log.info("SCENARIO STARTED for " + key);
        } else if (action.equalsIgnoreCase("REMOVE") && scenarioConfig.getAvailableNextCommands().contains(ScenarioCommand.REMOVE))
        {
            // Goes through the same removal path as the DELETE endpoint, including shutdown before
            // the cache entry is dropped.
            removeScenarioConf(key);
            m_log.info("SCENARIO REMOVED for " + key);
        }
        else if(action.equalsIgnoreCase("CLEAR"))
        {
            scenarioConfig.resetAllObservations();
            m_log.info("SCENARIO CLEARED for " + key);

        }
        else if(action.equalsIgnoreCase("SAVE"))
        {
            // The scenario's name is passed as the backup name, so saving two scenarios with the
            // same name targets the same entry in the backup directory.
            ScenarioBackupUtil.backupScenario(scenarioConfig, Config.getInstance().getBackupDirectory(), scenarioConfig.getName());
            m_log.info("SCENARIO(" + key + ") SAVED in the BACKUP directory: " + Config.getInstance().getBackupDirectory());
            
        } else
        {
            // Reached when a known action is not allowed now, for example STOP on a scenario whose
            // next commands do not include STOP.
            String errorMessage = "Not possible to apply action[" + action + "], for scenario in status "
                    + scenarioConfig.getScenarioStatus();
            m_log.error(errorMessage);
            throw new Exception(errorMessage);
        }
    }

    /**
     * Return the scenario (or its network as BIF or JSON), or the next
     * action(s) of the scenario when a step is requested
     */
    @GET
    @Path("/scenarios/{scenario}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getNextActionAsJson(@PathParam("scenario") String value, @QueryParam("step") String step,
                                        @QueryParam("format") String format) throws Exception
    {
        m_log.debug("get the request for the next action for scenario( " + value + ")");

        ScenarioConfig scenarioConfig = getScenarioConf(Long.parseLong(value));
        /**
         * Full scenario is requested
         */
        if (step == null)
        {
            m_log.info("retrieve BN network for " + scenarioConfig.getName());
            if ("bif".equalsIgnoreCase(format))
            {

                BayesianNetwork bayesianNetwork = scenarioConfig.getBayesianNetwork();

                Graph graph = bayesianNetwork.getGraph();

                WriteBIF writeBIF = new WriteBIF();

                StringWriter sw = new StringWriter();
                // The graph is serialized into memory and returned as the body, although the
                // endpoint is declared to produce JSON.
                writeBIF.write(sw, graph);
                return Response.ok(sw.toString()).build();
            }
            else if("json".equalsIgnoreCase(format))
            {
                BayesianNetwork bayesianNetwork = scenarioConfig.getBayesianNetwork();

                Graph graph = bayesianNetwork.getGraph();

                WriteJSON writeJSON = new WriteJSON();

                StringWriter sw = new StringWriter();
                // Passing the map of test results lets the JSON graph carry what has been observed
                // so far, not just the network structure.
                writeJSON.write(sw, graph, scenarioConfig.getMapTestResult());
                return Response.ok(sw.toString()).build();

            }
            return Response.ok(JSONBayesUtil.getScenarioConfigAsJSON(Long.parseLong(value), scenarioConfig).toJSONString())
                    .build();
        }
        /**
         * next action is requested
         */
        BayesianNetworkActionWalker bnCommandWrapper = new BayesianNetworkActionWalker(scenarioConfig
                .getBayesianNetwork(), scenarioConfig.getTestScenarioInput().getTestScenarioGoal().getTargetNode(),
                scenarioConfig.getTestScenarioInput().getTestScenarioGoal().getCondition());
        /**
         * Only one next step is requested
         */
        if ("next".equalsIgnoreCase(step))
        {
            m_log.info("next step for " + scenarioConfig.getName());
            String nextAction = bnCommandWrapper.getNextAction();

            JSONNode node;
            if (nextAction == null)
            {
                // When the walker has nothing left, a node with a null name and no states is
                // returned instead of an error, so clients detect the end by the empty node.
                node = new JSONNode(null, new String[]{});
                m_log.debug("no more steps for " + scenarioConfig.getName());
            } else
            {
                node = new JSONNode(nextAction, bnCommandWrapper.getStates(nextAction));
                m_log.debug("next step for " + scenarioConfig.getName() + " :" + nextAction);
            }
            return Response.ok(node.toJSONString()).build();
        } else
        /**
         * All possible next actions are requested
         */
        {
            Collection<String> actions = bnCommandWrapper.getNextActions();
            JSONArray array = new JSONArray();

            // Each action is paired with its node's states, so the client can offer the possible
            // outcomes of every candidate step.
            for (String action : actions)
            {
                JSONNode node = new JSONNode(action, bnCommandWrapper.getStates(action));
                array.add(node);
            }
            m_log.debug("next actions for " + scenarioConfig.getName() + " :" + Arrays.toString(actions.toArray()));
            return Response.ok(array.toJSONString()).build();
        }
    }

    /**
     * Return the properties or the states of a node of the scenario
     */
    @GET
    @Path("/scenarios/{scenario}/{node}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getNodeValues(@PathParam("scenario") String id, @PathParam("node") String node,
                                  @QueryParam("query") String query) throws Exception
    {

        ScenarioConfig scenarioConfig = getScenarioConf(Long.parseLong(id));
        /**
         * get properties
         */
        if ("properties".equals(query))
        {
            m_log.info("get properties of the node " + node + " for scenario " + id);

            JSONArray array = BayesPropertiesUtil.getAllPropertiesAsJSONArray(scenarioConfig.getBayesianNetwork()
                    .getProperties(node));
            return Response.ok(array.toJSONString()).build();

        }
        /**
         * get states
         */
        else if ("states".equals(query))
        {
            m_log.info("get states of the node " + node + " for scenario " + id);

            String[] states = scenarioConfig.getBayesianNetwork().getStates(node);

            JSONObject obj = new JSONObject();

            // The states are stored as one JSON-encoded string under "states", not as a nested
            // array.
            obj.put("states", JSONBayesUtil.arrayToJSONString(states));
            
            return Response.ok(obj.toJSONString()).build();

        }

        String errorString = "Command not recognized";
        m_log.error(errorString);
        throw new Exception(errorString);

    }

    /**
     * Set the state of a node, execute its test, inject runtime data or
     * add/delete a property, then return the node
     */
    @POST
    @Path("/scenarios/{scenario}/{node}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public String setNodeValues(@PathParam("scenario") String id, @PathParam("node") String node,
                                @FormParam("state") String state, @FormParam("property") String property,
                                @FormParam("runtime_property") String runtime_property,
                                @FormParam("value") String value,
                                @FormParam("operation") String operation) throws Exception
    {

        ScenarioConfig scenarioConfig = getScenarioConf(Long.parseLong(id));

        /**
         * Set state request
         */
        if (state != null && !Arrays.asList(scenarioConfig.getBayesianNetwork().getStates(node)).contains(state))
        {
            String errorString = "state " + state + " is not valid for the node " + node;
            m_log.error(errorString);
            throw new Exception(errorString);
        }

        // Only the first matching branch runs, in the order state, execute, runtime property, add
        // property, delete property; if none matches, the node is simply returned unchanged.
        if (state != null)
        {

            scenarioConfig.setObservation(node, state);
            m_log.info("set observation for " + node + " [" + state + "]");
        } else if ("execute".equalsIgnoreCase(operation))
        {

            // Runs the test bound to this node; the result is only logged, and the client sees its
            // effect through the node returned at the end.
            TestResult result = scenarioConfig.executeCommand(node);
            m_log.info("executed test for " + node + ", result is " + result);
        } else if ((runtime_property != null) && (value != null))
        {
            scenarioConfig.injectRuntimeData(node, runtime_property, value);
        }
        /**
         * Add a property request
         */
        else if ((property != null) && (value != null) && "add".equalsIgnoreCase(operation))
        {
            // The property is stored as a "name = value" line, so property timeout with value 5 is
            // added as "timeout = 5".
            String str = property + " = " + value;
            BayesPropertiesUtil.addProperty(scenarioConfig.getBayesianNetwork(), node, str);
            m_log.info("add property " + str);
        }
        /**
         * Delete a property request
         */
        else if (property != null && "delete".equalsIgnoreCase(operation))
        {
            BayesPropertiesUtil.removeProperty(scenarioConfig.getBayesianNetwork(), node, property);
            m_log.info("delete property " + property);
        }

        // Every branch, including the no-op one, ends by returning the node as read from the
        // network after the change.
        return new JSONNode(scenarioConfig.getBayesianNetwork(), node).toJSONString();
    }

    /**
     * Get list of all bif (samples) networks
     */
    @GET
    @Path("/networks")
    @Produces({MediaType.APPLICATION_JSON})
    public String getAllNetworks() throws Exception
    {

        JSONArray array = new JSONArray();

        // The listing comes straight from the configuration; no network is loaded to build it.
        for (String bn : config.getAllBNNetworks())
        {
            array.add(bn);
        }

        return array.toJSONString();
    }

    /**
     * Get one bif (sample) network
     */
    @GET
    @Path("/networks/{network}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getNetwork(@PathParam("network") String network, @QueryParam("format") String format) throws Exception
    {
        // The network name is looked up as a resource on the thread's context class loader, so
        // only networks on the classpath are found this way.
        URL url = Thread.currentThread().getContextClassLoader().getResource(network);
        BayesianNetwork bayesianNetwork = BayesianNetwork.loadFromURL(url);

        m_log.info("get network  " + network);
        // format must be exactly "json" to get the graph; any other value, including none, gives
        // the network summary built by JSONBayesUtil.
        if("json".equals(format))
        {
            Graph graph = bayesianNetwork.getGraph();

            WriteJSON writeJSON = new WriteJSON();

            StringWriter sw = new StringWriter();
            writeJSON.write(sw, graph);
            return Response.ok(sw.toString()).build();
        }
        else
        {
            return Response.ok(JSONBayesUtil.getBayesianNetworkAsJSON(bayesianNetwork).toJSONString()).build();
        }
    }

    @POST
    @Path("/networks")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createBif(@Context UriInfo uriInfo, @FormParam("name") String name, @FormParam("content") String content) throws Exception
    {
        m_log.info("post new network " + name + " with content " + content);

        // The Location is the request path plus the name, so posting name alarm.bif to
        // .../networks gives .../networks/alarm.bif.
        URI uri = URI.create(uriInfo.getAbsolutePath() + "/" + name);
        config.saveBifFile(name, content);
        return Response.created(uri).build();
    }
    
	/**
	 * Sensors requests
	 */
	@POST
	@Path("/sensors/")
	@Consumes({MediaType.APPLICATION_FORM_URLENCODED, MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response executeSensor(@FormParam("name") String name, @FormParam("properties") String jsonProperties) throws Exception
	{

        m_log.info("execute sensor " + name);

        // An unknown sensor name fails the request before any property is set.
        BNSensorPlugin plugin = config.getSensor(name);
        if(plugin == null)
        {
            throw new RuntimeException("Plugin " + name + " not found");
        }
        //TODO: currently set only properties
        if(jsonProperties != null)
        {
            // properties must be a JSON array of objects with name and value keys, for example
            // [{"name":"host","value":"x"}]; any other shape fails with a cast or parse exception.
            JSONArray jsonArray = (JSONArray) new JSONParser().parse(jsonProperties);
            for(Object obj : jsonArray)
            {
                plugin.setProperty((String) ((JSONObject) obj).get("name"), ((JSONObject) obj).get("value"));
            }
        }
        // The sensor runs with no session context, detached from any scenario, so its result is
        // not recorded as an observation anywhere.
        TestResult result = plugin.execute(null);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("result", result.isSuccess());
        jsonObject.put("state", result.getObserverState());
        // Unlike the action endpoint, the raw data the sensor returned is passed back next to the
        // success flag and observed state.
        jsonObject.put("rawData", result.getRawData());
        m_log.info("Result is " + jsonObject.toJSONString());
        return Response.ok(jsonObject.toJSONString()).build();
	}

    @POST
    @Path("/actions/")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED, MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response executeAction(@FormParam("name") String name, @FormParam("properties") String jsonProperties) throws Exception
    {

        m_log.info("get sensor " + name);

        // Properties from the request are set on the plugin object the configuration returns,
        // before the action runs.
        BNActionPlugin plugin = config.getAction(name);

        //TODO: currently set only properties
        if(jsonProperties != null)
        {
            JSONArray jsonArray = (JSONArray) new JSONParser().parse(jsonProperties);
            for(Object obj : jsonArray)
            {
                plugin.setProperty((String) ((JSONObject) obj).get("name"), ((JSONObject) obj).get("value"));
            }
        }
        // As with sensors, the action runs without a session context and only its success flag and
        // state are reported.
        ActionResult result = plugin.action(null);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("result", result.isSuccess());
        jsonObject.put("state", result.getObserverState());
        return Response.ok(jsonObject.toJSONString()).build();
    }

    @GET
    @Path("/sensors")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllSensors(@QueryParam("name") String name) throws Exception
    {
        // With a name one sensor object is returned; without it, an array holding one object per
        // configured sensor.
        if(name != null)
        {
            m_log.info("get sensor " + name);
            JSONObject obj = getJSONObjectForSensor(name);
            return Response.ok(obj.toJSONString()).build();
        }
        else
        {
            JSONArray array = new JSONArray();
            m_log.info("get all sensors");

            for (String sensorName : config.getAllSensors())
            {
                array.add(getJSONObjectForSensor(sensorName));
                m_log.info("Add sensor " + sensorName);
            }

            return Response.ok(array.toJSONString()).build();
       }
     }

    private JSONObject getJSONObjectForSensor(String name){
        BNSensorPlugin plugin = config.getSensor(name);
        // An unknown name raises NotFoundException, which Jersey turns into a 404 response, and
        // inside the listing loop it fails the whole listing.
        if(plugin == null)
        {
            throw new NotFoundException("Plugin " + name + " not found");
        }
        String[] properties = plugin.getRequiredProperties();
        String[] states = plugin.getSupportedStates();
        String description = plugin.getDescription();

        JSONObject obj = new JSONObject();
        // Sensors that report no supported states still get an empty states value, so clients
        // always find the key.
        if(states != null){
            obj.put("states", JSONBayesUtil.arrayToJSONString(states));
        }
        else{
            obj.put("states", JSONBayesUtil.arrayToJSONString(new String[]{}));
        }
        obj.put("properties", JSONBayesUtil.arrayToJSONString(properties));
        obj.put("name", name);
        obj.put("description", description);
        return obj;
    }
    
    @GET
    @Path("/actions")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAllActions(@QueryParam("name") String name) throws Exception
    {
        // Mirrors getAllSensors, with one action object for a given name and an array of all
        // configured actions otherwise.
        if(name != null)
        {
            m_log.info("get action " + name);
            JSONObject obj =  getJSONObjectForAction(name);
            return Response.ok(obj.toJSONString()).build();
        }
        else
        {
            JSONArray array = new JSONArray();
            m_log.info("get all actions");

            for (String actionName : config.getAllActions())
            {
                array.add(getJSONObjectForAction(actionName));
                m_log.info("Add action " + actionName);
            }

            return Response.ok(array.toJSONString()).build();
        }
     }

    private JSONObject getJSONObjectForAction(String name){
        // Builds the same shape as the sensor object, without a states entry.
        BNActionPlugin plugin = config.getAction(name);
        String[] properties = plugin.getRequiredProperties();
        String description = plugin.getDescription();

        JSONObject obj = new JSONObject();
        obj.put("properties", JSONBayesUtil.arrayToJSONString(properties));
        obj.put("name", name);
        obj.put("description", description);
        return obj;
    }

    @GET
    @Path("/ping")
    @Produces({MediaType.TEXT_PLAIN})
    public String handlePing() {
        m_log.info("ping");
        // Fixed plain-text body that lets monitoring check the server is up without touching any
        // scenario.
        return "alive";
    }

    @GET
    @Produces({MediaType.TEXT_HTML})
    public String handleGreeting() {
        m_log.info("greeting");
        // Answers a GET on /bn itself with an HTML page built by JSONBayesUtil.
        return JSONBayesUtil.handleGreetingAsHTML();
    }


    /**
     * Returns the scenario cache.
     *
     * @return the scenario cache
     */
    public static ScenarioConfigCache getScenarioCache()
    {
        // Hands out the same static cache that every endpoint here reads and writes.
        return scenarioCache;
    }

    /**
     * Adds a scenario to the broadcast list.
     *
     * @param value id of the scenario
     * @return Response
     * @throws Exception if the scenario is not in the system
     */
    @POST
    @Path("/events/{event}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response broadcastEvent(@PathParam("event") String value) throws Exception {
        m_log.debug("broadcastEvent " + value);
        // The key must parse as a long and name a scenario in the cache, or the request fails
        // before the broadcast list changes.
        Long key = Long.parseLong(value);
        if(ScenarioCacheFactory.getScenarioCache().getObject(key) == null)
        {
            String errorString = "scenario " + value + " not in the system";
            m_log.error(errorString);
            throw new Exception(errorString);
        }
        // Only the scenario's key is added to the list kept by ScenarioCacheFactory, not the
        // scenario itself.
        ScenarioCacheFactory.getBroadcastList().add(key);
        return Response.ok().build();
    }

    /**
     * Removes a scenario from the broadcast list.
     *
     * @param key id of the scenario
     * @throws Exception any
     */
    @DELETE
    @Path("/events/{event}")
    public synchronized void removeBroadcastEvent(@PathParam("event") String key) throws Exception {
        m_log.debug("removeBroadcastEvent " + key);
        // No existence check is made here; removing a key that is not on the list, or a deleted
        // scenario's key, does not raise an error from this code.
        ScenarioCacheFactory.getBroadcastList().remove(Long.parseLong(key));
    }

    /**
     * Stores an uploaded file in the plugin directory
     *
     */
    @POST
    @Path("/upload")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response uploadFile(
            @FormDataParam("file") InputStream uploadedInputStream,
            @FormDataParam("file") FormDataContentDisposition fileDetail) {

        // only the base name is used, so the file stays in the plugin directory
        String uploadedFileLocation = new File(config.getPluginDirectory(), new File(fileDetail.getFileName()).getName()).getPath();

        // save it
        writeToFile(uploadedInputStream, uploadedFileLocation);

        // The message reports the stored path, which may differ from the name the client sent,
        // since only its base name is kept.
        String output = "File uploaded to : " + uploadedFileLocation;

        // A successful upload returns 200 with a text message; a failed write surfaces as a
        // RuntimeException instead.
        return Response.status(200).entity(output).build();

    }

    // save uploaded file to new location
    private void writeToFile(InputStream uploadedInputStream,
                             String uploadedFileLocation) {

        try {
            int read = 0;
            // The stream is copied in 1024-byte chunks until read returns -1; an existing file
            // with the same name is overwritten.
            byte[] bytes = new byte[1024];

            OutputStream out = new FileOutputStream(new File(uploadedFileLocation));
            try {
                while ((read = uploadedInputStream.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
                out.flush();
            } finally {
                // The output stream is closed in finally, so a failed write does not leave the
                // file handle open.
                out.close();
            }
        } catch (IOException e) {

            e.printStackTrace();
            // IOExceptions are logged and rethrown unchecked, so the upload request fails rather
            // than reporting success.
            throw new RuntimeException(e);
        }

    }
}
