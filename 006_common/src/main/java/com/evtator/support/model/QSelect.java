package com.evtator.support.model;

/** A query: the rows of a table matching a condition. */
public class QSelect {

    public final QTable from;
    public final QPart where;

    public QSelect(QTable from, QPart where) {
        this.from = from;
        this.where = where;
    }
}
