package com.ai.bayes.scenario;

import com.ai.util.resource.TestSessionContext;

/**
 * A single test run against a node. Results are fed to the scenario listeners.
 */
public interface TestCommand {
    /**
     * This method is called to perform the test
     * @param testSessionContext context of the command
     * @return result of the test
     */
     TestResult execute(TestSessionContext testSessionContext);

    /**
     * Method is called to cleanup
      * @param testSessionContext context of the command
     */
     void shutdown(TestSessionContext testSessionContext);

    public String getName();
    public String[] getSupportedStates();
    public String[] getRequiredProperties();

    /**
     * Names the properties that ScenarioConfig.injectRuntimeData matches by property. It must
     * return an array, not null, because it is passed to Arrays.asList.
     */
    public String[] getRuntimeProperties();
    /**
     * Method to set properties for the test.
     * @param name of the property
     * @param object value of the property
     */
    void setProperty(String name, Object object);

    /**
     * Method to get property for the test.
     * @param name of the property
     * @return value of the property
     */
    Object getProperty(String name);

    /**
     * Describes test command
     */
    public String getDescription();

}
