/*
 * Static helpers that turn translation-memory and dictionary requests into synchronous RMI
 * commands, filter cached abbreviations, and check text box previews for overset. `executeCommand`
 * adds the source and target languages and the domains to the caller's parameter XML. It sends
 * that XML inside the command's data slot and returns the result element that has the same node
 * name as the parameters. The languages are read from the model, so the source language is only
 * available after the model's `init` has set it.
 */
package com.evtator.client.support.translation2;

import com.evtator.client.support.applet.translation2contentpane.TranslationContentControllerDelegate;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.data.CachedTables;
import com.evtator.client.support.incopyeditor.TextAssetPreviewUtil;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.client.support.translation.AbstractTranslationModel;
import com.evtator.client.support.translation.TextBoxInfo;
import com.evtator.client.support.translation.TranslationPreviewInfo;
import com.evtator.model.corpus.impl.AssetElement;
import com.evtator.model.corpus.impl.DomainAccess;
import com.evtator.model.corpus.impl.TranslationAbbreviation;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Utility class to communicate with the server
 * 
 *
 */
public class Translation2Util {

	private static Logger logger = Logger.getLogger(Translation2Util.class.getName());

	/**
	 * The server's reply is discarded; only failures surface, as exceptions.
	 */
	public static void updateTranslationMemory(Translation2Model translationModel, AXml paramXml) throws RMIClientCommandException {
		executeCommand("translation.tm-update", paramXml, translationModel);
	}

	/**
	 * Error code com-003 on a dictionary query is logged and turned into a null result, so callers
	 * must handle null. Any other error is rethrown, and commands other than these two raise a
	 * `RuntimeException`.
	 */
	public static AXml performCommand(TranslationContentControllerDelegate.Command cmd, AXml paramXml, Translation2Model translationModel) throws RMIClientCommandException {
		switch (cmd) {
			case LOAD_TM:
				return executeCommand("translation.tm-query", paramXml, translationModel);
			case QUERY_DICTIONARY:
				try {
					return executeCommand("translation.dict-query", paramXml, translationModel);
				}
				catch (RMIClientCommandException e) {
					if ("com-003".equals(e.getErrorCode())) {
						logger.severe("Failed to query dictionary: Feature not available on server");
						return null;
					}
					else {
						throw e;
					}
				}
			default:
				throw new RuntimeException("Unsupported command: " + cmd);
		}
	}

	/**
	 * Domains come from the user preferences. A missing or blank preference falls back to the
	 * selected text asset's domain access, so a selection is needed whenever the preferences are
	 * empty.
	 */
	private static AXml executeCommand(String serverCmd, AXml paramXml, Translation2Model translationModel) throws RMIClientCommandException {
		logger.info("execute command: " + serverCmd);

		ApplicationSession appSession = translationModel.getAppSession();
		String sourceLanguage = translationModel.getOrigAssetLanguage();
		String targetLanguage = translationModel.getTargetAssetLanguage();
		String domain = appSession.getUserPreferencesXml().get("translation.translation-memory@domain");
		String domain2 = appSession.getUserPreferencesXml().get("translation.translation-memory@domain2");
		// fall back to domain and domain2 of the selected text asset
		if (domain == null || domain.trim().length() == 0) {
			domain = translationModel.getSelectedTextAssetRef().getAsset().getDomainAccess().getDomainID();
		}
		if (domain2 == null || domain2.trim().length() == 0) {
			domain2 = translationModel.getSelectedTextAssetRef().getAsset().getDomainAccess().getDomain2ID();
		}
		
		// These writes change the caller's `paramXml` in place before it is appended to the
		// command.
		paramXml.put("@source-language", sourceLanguage);
		paramXml.put("@target-language", targetLanguage);
		paramXml.put("@domain", domain);
		paramXml.put("@domain2", domain2);
		
		RMIClientCommand rmiCommand = appSession.createRmiCommand(serverCmd);
		AXml resultXml;
		// The command is released in the finally block, whether or not execution succeeds.
		try {
			AXml cmdXml = rmiCommand.getDataSlotXml("");
			cmdXml.appendChild(paramXml);
			rmiCommand.setDataSlot("", cmdXml);
			rmiCommand.executeSync();
			resultXml = rmiCommand.getDataSlotXml("");
		}
		finally {
			rmiCommand.release();
		}
		// The result is picked out by the parameter element's node name rather than returned
		// whole.
		paramXml = resultXml.find(paramXml.getNodeName());
		return paramXml;
	}

	/**
	 * Keeps, in table order, the texts whose locale equals the given one exactly and whose domain
	 * access passes `canAccess` with false against the given domain access.
	 */
	public static List<String> getAbbreviations(CachedTables cachedTables, String locale, DomainAccess domainAccess) {
		CachedTable<TranslationAbbreviation> abbreviationTable = cachedTables.getTable(TranslationAbbreviation.class);
		List<String> result = new ArrayList<String>();
		for (TranslationAbbreviation abbreviation : abbreviationTable.getRecords()) {
			if (!locale.equals(abbreviation.getLocale())) {
				continue;
			}
			if (!abbreviation.getDomainAccess().canAccess(domainAccess, false)) {
				continue;
			}
			result.add(abbreviation.getText());
		}
		return result;
	}

	/**
	 * Returns true at the first element of any text box whose preview has overset info reporting
	 * overset; missing text box infos, previews or overset info count as no overset.
	 */
	public static boolean hasOverset(AbstractTranslationModel model) {
		TextBoxInfo[] textBoxInfos = model.getTextBoxInfos();
		if (textBoxInfos != null) {
			for (TextBoxInfo tbi : textBoxInfos) {
				for (AssetElement element : tbi.getElements()) {
					TranslationPreviewInfo textBoxPreviewInfo = model.getTextBoxPreview(element.getIdx());
					if (textBoxPreviewInfo != null && textBoxPreviewInfo.getOverSetInfoOpt() != null) {
						TextAssetPreviewUtil.OversetInfo oversetInfo = textBoxPreviewInfo.getOverSetInfoOpt(); 
						if (oversetInfo.hasOverset()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

}
