/*
 * Builds a client-side snapshot of one scenario from its JSON object. The constructor reads the
 * fixed parts (ID, name, optional target name, stop condition) and then calls update, which can be
 * called again later to refresh the parts that change. Between updates, the status, refresh rate
 * and observed node list reflect only the latest JSON passed in.
 */
package com.ai.util.remote;

import com.ai.bayes.model.Condition;
import com.ai.bayes.model.Pair;
import com.ai.bayes.scenario.ScenarioStatus;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * A scenario as the REST server reports it (the JSON of
 * JSONBayesUtil.getScenarioConfigAsJSON).
 */
public class RemoteScenarioStatus {

    private Long id;
    private String name;
    private ScenarioStatus scenarioStatus;
    private String targetNode;
    private Condition condition;
    /**
     * Default used until a JSON object carries a frequency; an update without one keeps the
     * previous value rather than going back to 10.
     */
    private int refreshRate = 10;
    /**
     * The getter hands out this same list, which update clears and refills, so a held reference
     * changes with each update.
     */
    private ArrayList<Pair<String, String>> nodesInGivenState = new ArrayList<Pair<String, String>>();

    RemoteScenarioStatus(JSONObject scenario) {
        id = ((Number) scenario.get("ID")).longValue();
        name = (String) scenario.get("name");
        JSONObject target = (JSONObject) scenario.get("target");
        // A missing target leaves targetNode null, which getTargetNode returns as is.
        if (target != null) {
            targetNode = (String) target.get("name");
        }
        JSONObject cond = (JSONObject) scenario.get("condition");
        // The operator arrives as a JSON number and is narrowed to int; the threshold is passed on
        // as the Number itself.
        condition = new Condition((Number) cond.get("threshold"), ((Number) cond.get("operator")).intValue(),
                (String) cond.get("stopState"));
        update(scenario);
    }

    /**
     * Takes the status, the refresh rate and the observed nodes (most likely
     * state with probability 1) from the scenario JSON.
     */
    void update(JSONObject scenario) {
        scenarioStatus = ScenarioStatus.getStatus((String) scenario.get("status"));
        if (scenario.get("frequency") != null) {
            refreshRate = ((Number) scenario.get("frequency")).intValue();
        }
        // Cleared first so that nodes no longer observed drop out of the list.
        nodesInGivenState.clear();
        for (Object o : (Iterable) scenario.get("nodes")) {
            JSONObject node = (JSONObject) o;
            JSONObject mostLikely = (JSONObject) node.get("mostLikelyState");
            // Only certainty counts: a node whose most likely state is true with probability 1.0
            // becomes (name, true), while one at 0.97 is skipped.
            if (((Number) mostLikely.get("probability")).doubleValue() >= 1.0) {
                nodesInGivenState.add(new Pair<String, String>((String) node.get("name"),
                        (String) mostLikely.get("state")));
            }
        }
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ScenarioStatus getScenarioStatus() {
        return scenarioStatus;
    }

    public String getTargetNode() {
        return targetNode;
    }

    public Condition getCondition() {
        return condition;
    }

    public int getRefreshRate() {
        return refreshRate;
    }

    public ArrayList<Pair<String, String>> getNodesInGivenState() {
        return nodesInGivenState;
    }
}
