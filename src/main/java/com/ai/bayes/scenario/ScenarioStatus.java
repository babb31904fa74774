package com.ai.bayes.scenario;

public enum ScenarioStatus {
    CREATED, INITIALIZED, RUNNING, STOPPING, STOPPED, FINISHED, INVALID, FAILED;

    /**
     * @return the status of that name, whatever its case, or null when there is none
     */
    public static ScenarioStatus getStatus(String name) {
        for (ScenarioStatus status : values()) {
            // A null name matches nothing, so the result is null. For example, "running" gives
            // RUNNING.
            if (status.name().equalsIgnoreCase(name))
                return status;
        }
        return null;
    }
}
