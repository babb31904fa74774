/*
 * Defines string key constants, each equal to its own field name, so code can name node, target,
 * action, resource, network and raw-data entries without literal strings.
 */
package com.ai.util.resource;

public class NodeSessionParams {
    public static final String NODE_NAME = "NODE_NAME";
    public static final String NODE_TRIGGERED_STATE = "NODE_TRIGGERED_STATE";
    public static final String TARGET_NODE = "TARGET_NODE"; 
    public static final String TARGET_STATE = "TARGET_STATE";
    public static final String ACTION_NODE = "ACTION_NODE";
    public static final String RESOURCE = "RESOURCE";
    public static final String BN_NETWORK = "BN_NETWORK";
    public static final String RAW_DATA = "RAW_DATA";
}
