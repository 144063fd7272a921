package com.evtator.server.standin;

/** The commands of the client's asset area that the stand-in server answers. */
final class AssetTemplates implements TemplateSet {

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        default:
            return null;
        }
    }
}
