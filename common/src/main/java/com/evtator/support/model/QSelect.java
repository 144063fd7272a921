package com.evtator.support.model;

/** A query: the rows of a table matching a condition. */
public class QSelect {
}
