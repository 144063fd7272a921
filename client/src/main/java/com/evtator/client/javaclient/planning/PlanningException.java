package com.evtator.client.javaclient.planning;

/**
 * An error of a planning operation (moving, distributing or inserting tiles and elements) shown
 * to the user.
 */
public class PlanningException extends Exception {

    /**
     * Carries no cause; the message alone describes the error to the user.
     */
    public PlanningException(String message) {
        super(message);
    }
}
