package com.evtator.server.rmi;

/**
 * Stand-in for the server's command states (com.evtator.server.rmi.CommandStates): the numbers a
 * server command reports and their names.
 */
public interface CommandStates {

    int CMD_CREATED = 0;
    /** Still running; the client polls again. */
    int CMD_ACTIVE = 1;
    /** A step is done; the command waits for the next one. */
    int CMD_COMPLETED = 2;
    int CMD_FINISHED = 3;
    int CMD_CANCELED = 4;
    int CMD_FAILED = 5;
    int CMD_RELEASED = 6;

    String[] stateName = { "CREATED", "ACTIVE", "COMPLETED", "FINISHED", "CANCELED", "FAILED", "RELEASED",
            "WAITING", "PROCESS", "SUSPENDED", "RESTART" };
}
