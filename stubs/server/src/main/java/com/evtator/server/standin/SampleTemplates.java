package com.evtator.server.standin;

import com.evtator.server.rmi.CommandStates;
import com.evtator.support.xml.AXml;

/** The commands of the client's sample area that the stand-in server answers. */
final class SampleTemplates implements TemplateSet {

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        case "samples.echo":
            echo(cmd);
            return CommandStates.CMD_FINISHED;
        default:
            return null;
        }
    }

    /**
     * The sample RMI command: the data of the input slot named by config@input-slot (text or xml)
     * comes back in the slot named by config@output-slot (the input slot when none is named).
     */
    private static void echo(Command cmd) {
        AXml config = cmd.cmdXml().find("config");
        String inputSlot = config != null ? config.get("@input-slot", "data") : "data";
        String outputSlot = config != null ? config.get("@output-slot", inputSlot) : inputSlot;
        Object data = cmd.slot(inputSlot);
        if (data != null) {
            cmd.setSlot(outputSlot.isEmpty() ? inputSlot : outputSlot, data);
        }
    }
}
