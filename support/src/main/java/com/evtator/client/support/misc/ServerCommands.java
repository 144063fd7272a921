/*
 * Runs a named server command synchronously through an RMI command created by the session. The
 * command's default data slot XML is fetched, a template parameter node with the caller's node
 * name is removed, and the caller's parameter XML is appended. The command is then executed and
 * its resulting data slot XML returned. Both overloads release the RMI command in a finally block,
 * whether execution succeeds or throws.
 */
package com.evtator.client.support.misc;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.support.xml.AXml;

import java.util.List;
import java.util.logging.Logger;

public class ServerCommands {

    public static AXml execute(String cmd, AXml paramXml, Logger logger) throws Exception {
        logger.info("execute command: " + cmd);
        ApplicationSession appSession = ApplicationSession.getSession();
        RMIClientCommand rmiCommand = appSession.createRmiCommand(cmd);
        AXml resultXml;
        try {
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            // remove user defined params template param with nodename {paramNodeName}
            AXml templateParamXml = cmdXml.find(paramXml.getNodeName());
            if (templateParamXml != null) {
                templateParamXml.remove();
            }
            // Appending after the removal lets the caller's node take the place of the found
            // template node instead of sitting beside it.
            cmdXml.appendChild(paramXml);
            rmiCommand.setDataSlot("", cmdXml);
            rmiCommand.executeSync();
            resultXml = rmiCommand.getDataSlotXml("");
        } finally {
            rmiCommand.release();
        }
        return resultXml;
    }

    public static AXml execute(String cmd, String paramXmlNodeName, List<AXml> paramXmls, Logger logger) throws Exception {
        logger.info("execute command: " + cmd);
        ApplicationSession appSession = ApplicationSession.getSession();
        RMIClientCommand rmiCommand = appSession.createRmiCommand(cmd);
        AXml resultXml;
        try {
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            // remove user defined params template param with nodename {paramNodeName}
            AXml templateParamXml = cmdXml.find(paramXmlNodeName);
            if (templateParamXml != null) {
                templateParamXml.remove();
            }
            // Every node in paramXmls is appended after the one template node is removed; an empty
            // list sends the command with that template node removed and nothing in its place.
            for (AXml paramXml : paramXmls) {
                cmdXml.appendChild(paramXml);
            }
            rmiCommand.setDataSlot("", cmdXml);
            rmiCommand.executeSync();
            resultXml = rmiCommand.getDataSlotXml("");
        } finally {
            rmiCommand.release();
        }
        return resultXml;
    }
}
