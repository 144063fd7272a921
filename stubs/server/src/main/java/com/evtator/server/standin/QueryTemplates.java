package com.evtator.server.standin;

/** The commands of the client's query area that the stand-in server answers. */
final class QueryTemplates implements TemplateSet {

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        default:
            return null;
        }
    }
}
