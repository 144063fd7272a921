package com.evtator.server.standin;

/**
 * Further commands of the stand-in server, one set an area of the client; {@link Templates} asks
 * each set in turn for a command it does not answer itself.
 */
interface TemplateSet {

    /** The sets, asked in this order. */
    TemplateSet[] AREAS = { new StartTemplates(), new AssetTemplates(), new QueryTemplates(), new GeneralTemplates(), new EditorTemplates(),
        new TranslationTemplates(), new SampleTemplates(), new RenderTemplates(), new PlanningTemplates() };

    /**
     * Runs a step of the command.
     *
     * @return the command's new state, null if this set does not know the template
     */
    Integer run(Command cmd, String template, int step) throws Exception;

    /** Fills the command xml of a new command of the template, as the server's template definition does. */
    default void created(Command cmd, String template) throws java.io.IOException {
    }
}
