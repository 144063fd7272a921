package com.evtator.client.support.planning;

/**
* Constants that are interesting to assets and the appliance.
*/
public class PlanningAssetApplicationConstants
{
    /**
     * Identifier of the planning application.
     */
    public final static String APPLICATION_ID = "planning";
}
