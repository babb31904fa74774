/*
 * Records one observed state reported by a sensor for a node, stamped in whole seconds when it is
 * created.
 */
package com.ai.bayes.scenario;

public class SessionTestResult  {

    String sensorName;
    String observedState;
    String nodeName;

    public SessionTestResult(String sensorName, String observedState,String nodeName){
        this.sensorName = sensorName;
        this.observedState = observedState;
        this.nodeName = nodeName;
        // Epoch seconds, because the milliseconds are divided by 1000 with integer division.
        timeStamp = System.currentTimeMillis()/1000;
    }

    public String getSensorName() {
        return sensorName;
    }

    public String getObservedState() {
        return observedState;
    }

    public String getNodeName() {
        return nodeName;
    }

    Long timeStamp;

    public Long getTimeStamp() {
        return timeStamp;
    }

    //make sure that the result has unique name from the context
    public String getUniqueName(){
        // Joins node and sensor, for example "n1:s1", so two sensors on one node get different
        // names.
        return nodeName + ":"  + sensorName;

    }
}
