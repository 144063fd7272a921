/*
 * Sends translation requests to the server as RMI commands of the current application session.
 * Both public methods go through executeCommand. It stamps the caller's parameter element with the
 * language keys and two domain IDs, sends the element synchronously, and returns the element of
 * the reply with the same name. The parameter element is changed in place on every call.
 */
package com.evtator.client.support.translation3;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.support.xml.AXml;

import java.util.logging.Logger;

public class TranslationServerCommands {

	private static final Logger logger = MiscUtil.getLogger();

	public static enum Command {
		LOAD_TM,
		QUERY_DICTIONARY
	}

	private final TranslationEnvironment	env;

	public TranslationServerCommands(TranslationEnvironment env) {
		this.env = env;
	}


	/**
	 * Maps each Command to a server command name; the default branch throws for any enum value not
	 * handled here.
	 */
	public AXml performCommand(Command cmd, AXml paramXml) throws RMIClientCommandException {
		switch (cmd) {
			case LOAD_TM:
				return executeCommand("translation.tm-query", paramXml);

			case QUERY_DICTIONARY:
				return executeCommand("translation.dict-query", paramXml);

			default:
				throw new RuntimeException("Unsupported command: " + cmd);
		}
	}

	/**
	 * Runs the update for its effect only and discards the server's reply.
	 */
	public void updateTranslationMemory(AXml paramXml) throws RMIClientCommandException {
		executeCommand("translation.tm-update", paramXml);
	}


	private AXml executeCommand(String serverCmd, AXml paramXml) throws RMIClientCommandException {

		logger.info("execute command: " + serverCmd);

		ApplicationSession appSession = ApplicationSession.getSession();

		String domain = appSession.getUserPreferencesXml().get("translation.translation-memory@domain");
		String domain2 = appSession.getUserPreferencesXml().get("translation.translation-memory@domain2");
		// A preference that is null or only whitespace falls back to the environment's domain
		// access; the same holds for domain2 below.
		if (domain == null || domain.trim().length() == 0) {
			domain = env.domainAccess.getDomainID();
		}
		if (domain2 == null || domain2.trim().length() == 0) {
			domain2 = env.domainAccess.getDomain2ID();
		}

		paramXml.put("@source-language", env.sourceLanguage.languageKey);
		paramXml.put("@target-language", env.targetLanguage.languageKey);
		paramXml.put("@domain", domain);
		paramXml.put("@domain2", domain2);

		RMIClientCommand rmiCommand = appSession.createRmiCommand(serverCmd);
		AXml resultXml;
		try {
			AXml cmdXml = rmiCommand.getDataSlotXml("");

			cmdXml.appendChild(paramXml);

			rmiCommand.setDataSlot("", cmdXml);
			rmiCommand.executeSync();

			resultXml = rmiCommand.getDataSlotXml("");

		} finally {
			// Runs in finally, so the command is released even when execution throws.
			rmiCommand.release();
		}

		// Picks from the reply the element named like the one sent; an element named "query" is
		// looked up as "query".
		paramXml = resultXml.find(paramXml.getNodeName());
		return paramXml;
	}

}
