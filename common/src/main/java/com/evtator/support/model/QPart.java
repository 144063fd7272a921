package com.evtator.support.model;

/** A part of a query condition. */
public interface QPart {
}
