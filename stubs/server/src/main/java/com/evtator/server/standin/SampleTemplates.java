package com.evtator.server.standin;

import com.evtator.server.rmi.CommandStates;
import com.evtator.support.xml.AXml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/** The commands of the client's sample area that the stand-in server answers. */
final class SampleTemplates implements TemplateSet {

    /** The namespace base of the corpus: attributes of the client's asset xml (e.g. corpus:first_child_type). */
    private static final String CORPUS_NS = "http://www.evtator.com/xml/3.0.0/";

    @Override
    public Integer run(Command cmd, String template, int step) throws Exception {
        switch (template != null ? template : "") {
        case "samples.echo":
            echo(cmd);
            return CommandStates.CMD_FINISHED;
        case "client.common.evaluate-xsl":
            evaluateXsl(cmd);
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

    /**
     * The XSLT test's server evaluation: the "stylesheet" slot applied to the "data" slot (one
     * xml, or several under a "data" root; the corpus prefix declared on its root), the result text in
     * "data", a failure's message in "error"; context variable xsl.output.pretty indents the output.
     */
    private static void evaluateXsl(Command cmd) {
        Object data = cmd.slot("data");
        String input;
        if (data instanceof AXml[]) {
            StringBuilder sb = new StringBuilder("<data xmlns:corpus=\"" + CORPUS_NS + "corpus\">");
            for (AXml xml : (AXml[]) data) {
                sb.append(xml);
            }
            input = sb.append("</data>").toString();
        } else if (data instanceof AXml && ((AXml) data).getAttr("xmlns:corpus") == null) {
            input = ((AXml) data).cloneMutableDeep().addNamespaceDecl(CORPUS_NS, "corpus").toString();
        } else {
            input = data != null ? data.toString() : "<data/>";
        }
        AXml context = (AXml) cmd.slot("context");
        AXml pretty = context != null ? context.find("variable@name", "xsl.output.pretty") : null;
        try {
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer(new StreamSource(new StringReader(String.valueOf(cmd.slot("stylesheet")))));
            if (pretty != null && pretty.getBoolean("@value", false)) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            }
            StringWriter out = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(input)), new StreamResult(out));
            cmd.setSlot("data", out.toString());
        } catch (TransformerException e) {
            cmd.setSlot("error", e.getMessageAndLocation());
        }
    }
}
