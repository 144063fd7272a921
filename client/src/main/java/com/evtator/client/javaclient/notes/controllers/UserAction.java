package com.evtator.client.javaclient.notes.controllers;

/**
 * Enum-Constants for the various types of actions.
 */
public enum UserAction {
    CREATE_NOTE,
    EDIT_NOTE,
    READ_NOTE,
    DELETE_NOTE,
    DRAG_NOTE
}
