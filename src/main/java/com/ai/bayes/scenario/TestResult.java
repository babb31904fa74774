package com.ai.bayes.scenario;

import java.util.List;
import java.util.Map;

public interface TestResult {
    boolean isSuccess();

    String getName();

    /**
     * TestScenario's own lifecycle results return null here, so log text may show null.
     */
    String getObserverState();

    /**
     * this only applies if there are more than one observe state defined for this
     * @return all observer states defined by this result along with prob
     */
    List<Map<String, Number>> getObserverStates();


    /**
     * raw data coming out of the test
     */
    String getRawData();
}
