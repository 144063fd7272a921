/*
 * Asks the server, through RMI commands, to find misspelled words in a text, to suggest spellings
 * for one word, or to learn a word for an asset language. checkSpelling and getSpellingSuggestions
 * send their request through the matching Xml method and turn each returned word element into a
 * result item with a text range and suggestions. The first failure stores a localized message in
 * errorMessage, and from then on every check or suggestion call fails at once without contacting
 * the server. Check and suggestion commands are kept in a list guarded by its own lock, so cancel
 * can stop them, and release frees a command only if cancel has not already removed it.
 */
package com.evtator.client.support.incopyeditor;

import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckResultItem;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingResult;
import com.evtator.client.support.applet.structureeditor.impl.spellchecking.SpellCheckingService;
import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.data.CachedTable;
import com.evtator.client.support.rmi.RMIClientCommand;
import com.evtator.client.support.rmi.RMIClientCommandException;
import com.evtator.model.corpus.impl.LanguageDef;
import com.evtator.support.xml.AXml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Spell checking service implementation. Provides spell checking functionality via the evtator-server.
 *
 */
public class SpellCheckingServiceImpl implements SpellCheckingService {

    /* ooOOoo LOGGER. oOooOo */
    private static Logger logger = Logger.getLogger(SpellCheckingServiceImpl.class.getName());

    /* ooOOoo CONSTANTS. oOooOo */
    private static final String CHECK_CMD = "spell_checker.check-spelling";
    private static final String SUGGEST_CMD = "spell_checker.get-spelling-suggestions";
    private static final String LEARN_CMD = "spell_checker.learn-spelling";

    /* ooOOoo MEMBERS. oOooOo */
    private final ApplicationSession appSession;
    /**
     * Holds the commands made by createCommand that have been neither released nor cancelled.
     * Every access synchronizes on this list, and whether a command is still in it decides if
     * release frees it.
     */
    private List<RMIClientCommand> runningCommands = new ArrayList<RMIClientCommand>();
    /**
     * Null while the service is usable. A failed call sets it and nothing clears it, so it
     * disables checkSpellingXml and getSpellingSuggestionsXml for the life of this instance;
     * learnSpelling never reads it.
     */
    private String errorMessage;

    /* ooOOoo CONSTRUCTOR. oOooOo */
    public SpellCheckingServiceImpl() {
        // The session is taken once and supplies every command and localized message.
        this.appSession = ApplicationSession.getSession();
    }

    /* ooOOoo METHODS. oOooOo */
    public static SpellCheckingServiceImpl createIfSpellCheckingLocaleDefined(String assetLanguageOpt) {
        // Returns a service only when the language has a LanguageDef in the cached table with a
        // non-empty spellcheck locale. A null, unknown or locale-less language gives null, so
        // callers must check for null.
        if (assetLanguageOpt == null) {
            return null;
        }
        CachedTable<LanguageDef> languageDefTable = ApplicationSession.getSession().getCachedTables().getTable(LanguageDef.class);
        LanguageDef languageDef = languageDefTable.getEntry(LanguageDef.newPk(assetLanguageOpt));
        if (languageDef != null && languageDef.getSpellcheckLocale() != null && languageDef.getSpellcheckLocale().length() > 0) {
            return new SpellCheckingServiceImpl();
        } else {
            return null;
        }
    }

    /**
     * Turns the server's word elements into items whose ranges are shifted by baseOffset: with
     * baseOffset 100, offset 5 and word "teh", the range is 105 to 108. A SpellCheckingException
     * becomes an error result with its message, and a null result element gives an empty item
     * array.
     */
    @Override
    public SpellCheckingResult checkSpelling(String text, int baseOffset, String assetLanguage) {
        List<SpellCheckResultItem> resultList = new ArrayList<SpellCheckResultItem>();
        AXml resultXml = null;
        try {
            resultXml = checkSpellingXml(text, baseOffset, assetLanguage);
        } catch (SpellCheckingException e) {
            return new SpellCheckingResult(e.errorMessage);
        }
        if (resultXml == null) {
            return new SpellCheckingResult(new SpellCheckResultItem[0]);
        }
        for (AXml resultItemXml = resultXml.find("word"); resultItemXml != null; resultItemXml = resultItemXml.findNext()) {
            final String itemText = resultItemXml.getEx("@value");
            final int rangeStart = baseOffset + resultItemXml.getIntEx("@offset");
            final int rangeEnd = rangeStart + itemText.length();
            List<String> suggestionList = new ArrayList<String>();
            for (AXml suggestionXml = resultItemXml.find("suggestion"); suggestionXml != null; suggestionXml = suggestionXml.findNext()) {
                suggestionList.add(suggestionXml.getEx("@value"));
            }
            // When the server sends no suggestion, fallbacks are built from the word itself, so
            // every item ends up with at least one. For example, "abc12Def" flagged mixed-digits
            // and mixed-case gives the base "abcDef" and the suggestions "abcdef", "ABCDEF" and
            // "Abcdef"; with neither flag, the word itself is the only suggestion.
            if (suggestionList.size() == 0) {
                String suggestionBase = itemText;
                // strip the digits if the item mixes digits and letters
                if (resultItemXml.getBoolean("@mixed-digits", false) && itemText.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < itemText.length(); i++) {
                        char c = itemText.charAt(i);
                        if (!Character.isDigit(c)) {
                            sb.append(c);
                        }
                    }
                    suggestionBase = sb.toString();
                }
                // add lower case, upper case and capitalized version
                if (resultItemXml.getBoolean("@mixed-case", false) && itemText.length() > 0) {
                    suggestionList.add(suggestionBase.toLowerCase());
                    suggestionList.add(suggestionBase.toUpperCase());
                    // Capitalized form: the first character in upper case and the rest in lower
                    // case.
                    suggestionList.add(suggestionBase.substring(0, 1).toUpperCase() + suggestionBase.substring(1).toLowerCase());
                } else {
                    suggestionList.add(suggestionBase);
                }
            }
            String[] suggestions = suggestionList.toArray(new String[suggestionList.size()]);
            resultList.add(new SpellCheckResultItem(rangeStart, rangeEnd, itemText, suggestions));
        }
        return new SpellCheckingResult(resultList.toArray(new SpellCheckResultItem[resultList.size()]));
    }

    /**
     * Sends the text and language as attributes of a data element, runs the command synchronously,
     * and returns the data.result element, which is null if the reply has none. A stored
     * errorMessage stops the call before any command is created.
     */
    public AXml checkSpellingXml(String text, int baseOffset, String assetLanguage) throws SpellCheckingException {
        if (errorMessage != null) {
            throw new SpellCheckingException(errorMessage, false);
        }
        AXml dataXml, resultXml;
        RMIClientCommand rmiCommand = null;
        try {
            final String cmdName = CHECK_CMD;
            rmiCommand = createCommand(cmdName);
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            dataXml = cmdXml.create("data");
            dataXml.put("@value", text);
            dataXml.put("@asset-language", assetLanguage);
            rmiCommand.setDataSlotXml("", cmdXml);
            // Blocks until the server answers, so the result is read from the slot afterwards.
            rmiCommand.executeSync();
            cmdXml = rmiCommand.getDataSlotXml("");
            resultXml = cmdXml.find("data.result");
            dataXml = cmdXml.find("data");
        } catch (Exception e) {
            boolean warningOnly = false;
            if (e instanceof RMIClientCommandException) {
                RMIClientCommandException rcce = (RMIClientCommandException) e;
                // command in state 4 yields an empty result
                try {
                    if (rmiCommand != null && rmiCommand.getState() == 4) {
                        return AXml.createDocument();
                    }
                } catch (RMIClientCommandException e1) {
                    throw new SpellCheckingException(errorMessage, false);
                }
                // A missing locale on the server is thrown as a warning and is not logged, while
                // other command errors are logged as severe. Both cases still store errorMessage.
                if ("spell-checking-no-locale".equals(rcce.getErrorCode())) {
                    warningOnly = true;
                } else {
                    logger.log(Level.SEVERE, "Error while querying spell checker service. Will disable checking", e);
                }
                errorMessage = appSession.getLocalizedString("incopy-editor-spellcheck-error", rcce.getMessage());
            } else {
                // Non-RMI exceptions use their toString as the message detail and are never
                // treated as warnings.
                errorMessage = appSession.getLocalizedString("incopy-editor-spellcheck-error", e.toString());
            }
            throw new SpellCheckingException(errorMessage, warningOnly);
        } finally {
            // Runs on every path, including the early empty-document return, so the command always
            // leaves runningCommands.
            release(rmiCommand);
        }

        // This check runs only after the command is released. The message is stored so later calls
        // fail fast, but only this first throw is marked as a warning; later calls rethrow it with
        // warningOnly false.
        if (dataXml.getBoolean("@service-not-available")) {
            errorMessage = appSession.getLocalizedString("incopy-editor-spellchecking-service-not-available");
            throw new SpellCheckingException(errorMessage, true);
        }
        return resultXml;
    }

    /**
     * Converts results the same way as checkSpelling but with base offset 0, so ranges are
     * relative to the word that was sent. It goes through getSpellingSuggestionsXml and is
     * therefore blocked by the same stored errorMessage.
     */
    @Override
    public SpellCheckingResult getSpellingSuggestions(String word, String assetLanguage) {
        final int baseOffset = 0;
        List<SpellCheckResultItem> resultList = new ArrayList<SpellCheckResultItem>();
        AXml resultXml = null;
        try {
            resultXml = getSpellingSuggestionsXml(word, assetLanguage);
        } catch (SpellCheckingException e) {
            return new SpellCheckingResult(e.errorMessage);
        }
        if (resultXml == null) {
            return new SpellCheckingResult(new SpellCheckResultItem[0]);
        }
        for (AXml resultItemXml = resultXml.find("word"); resultItemXml != null; resultItemXml = resultItemXml.findNext()) {
            final String itemText = resultItemXml.getEx("@value");
            final int rangeStart = baseOffset + resultItemXml.getIntEx("@offset");
            final int rangeEnd = rangeStart + itemText.length();
            List<String> suggestionList = new ArrayList<String>();
            for (AXml suggestionXml = resultItemXml.find("suggestion"); suggestionXml != null; suggestionXml = suggestionXml.findNext()) {
                suggestionList.add(suggestionXml.getEx("@value"));
            }
            if (suggestionList.size() == 0) {
                String suggestionBase = itemText;
                // strip the digits if the item mixes digits and letters
                if (resultItemXml.getBoolean("@mixed-digits", false) && itemText.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < itemText.length(); i++) {
                        char c = itemText.charAt(i);
                        if (!Character.isDigit(c)) {
                            sb.append(c);
                        }
                    }
                    suggestionBase = sb.toString();
                }
                // add lower case, upper case and capitalized version
                if (resultItemXml.getBoolean("@mixed-case", false) && itemText.length() > 0) {
                    suggestionList.add(suggestionBase.toLowerCase());
                    suggestionList.add(suggestionBase.toUpperCase());
                    suggestionList.add(suggestionBase.substring(0, 1).toUpperCase() + suggestionBase.substring(1).toLowerCase());
                } else {
                    suggestionList.add(suggestionBase);
                }
            }
            String[] suggestions = suggestionList.toArray(new String[suggestionList.size()]);
            resultList.add(new SpellCheckResultItem(rangeStart, rangeEnd, itemText, suggestions));
        }
        return new SpellCheckingResult(resultList.toArray(new SpellCheckResultItem[resultList.size()]));
    }

    /**
     * Mirrors checkSpellingXml with the suggestion command and a single word. Failures and the
     * service-not-available flag set errorMessage the same way, which also stops later
     * checkSpelling calls.
     */
    public AXml getSpellingSuggestionsXml(String word, String assetLanguage) throws SpellCheckingException {
        if (errorMessage != null) {
            throw new SpellCheckingException(errorMessage, false);
        }
        AXml dataXml, resultXml;
        RMIClientCommand rmiCommand = null;
        try {
            final String cmdName = SUGGEST_CMD;
            rmiCommand = createCommand(cmdName);
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            dataXml = cmdXml.create("data");
            dataXml.put("@value", word);
            dataXml.put("@asset-language", assetLanguage);
            rmiCommand.setDataSlotXml("", cmdXml);
            rmiCommand.executeSync();
            cmdXml = rmiCommand.getDataSlotXml("");
            resultXml = cmdXml.find("data.result");
            dataXml = cmdXml.find("data");
        } catch (Exception e) {
            boolean warningOnly = false;
            if (e instanceof RMIClientCommandException) {
                RMIClientCommandException rcce = (RMIClientCommandException) e;
                // command in state 4 yields an empty result
                try {
                    if (rmiCommand != null && rmiCommand.getState() == 4) {
                        return AXml.createDocument();
                    }
                } catch (RMIClientCommandException e1) {
                    throw new SpellCheckingException(errorMessage, false);
                }
                if ("spell-checking-no-locale".equals(rcce.getErrorCode())) {
                    warningOnly = true;
                } else {
                    logger.log(Level.SEVERE, "Error while querying spell checker service. Will disable checking", e);
                }
                errorMessage = appSession.getLocalizedString("incopy-editor-spellcheck-error", rcce.getMessage());
            } else {
                errorMessage = appSession.getLocalizedString("incopy-editor-spellcheck-error", e.toString());
            }
            throw new SpellCheckingException(errorMessage, warningOnly);
        } finally {
            release(rmiCommand);
        }

        if (dataXml.getBoolean("@service-not-available")) {
            errorMessage = appSession.getLocalizedString("incopy-editor-spellchecking-service-not-available");
            throw new SpellCheckingException(errorMessage, true);
        }
        return resultXml;
    }

    /**
     * Registers the command before returning it, so cancel can reach it while executeSync is
     * blocking; callers must pass it to release on every path.
     */
    private RMIClientCommand createCommand(String cmdName) throws RMIClientCommandException {
        RMIClientCommand command = appSession.createRmiCommand(cmdName);
        synchronized (runningCommands) {
            runningCommands.add(command);
        }
        return command;
    }

    /**
     * Frees the command only if it is still registered. A command that cancel has already removed
     * is skipped here.
     */
    private void release(RMIClientCommand rmiCommand) {
        boolean isActive = false;
        if (rmiCommand == null) {
            return;
        }
        synchronized (runningCommands) {
            isActive = runningCommands.remove(rmiCommand);
        }
        if (isActive) {
            rmiCommand.release();
        }
    }

    /**
     * Cancels each registered command, ignoring its errors so the rest are still reached, then
     * empties the list. It does not reset errorMessage, and it never reaches learnSpelling
     * commands, which are not registered.
     */
    @Override
    public void cancel() {
        synchronized (runningCommands) {
            for (RMIClientCommand rmiCommand : runningCommands) {
                try {
                    rmiCommand.cancel();
                } catch (Exception e) {
                    // ignore this
                }
            }
            runningCommands.clear();
        }
    }

    /**
     * This unchecked exception keeps its data in public fields rather than in the Throwable
     * message, which stays null. warningOnly is true for a missing locale or an unavailable
     * service.
     */
    @SuppressWarnings("serial")
    public static class SpellCheckingException extends RuntimeException {
        public final String errorMessage;
        public final boolean warningOnly;

        public SpellCheckingException(String errorMessage, boolean warningOnly) {
            super();
            this.errorMessage = errorMessage;
            this.warningOnly = warningOnly;
        }

    }

    /**
     * Adds the text to the server's spelling data for the language. Unlike the other calls, it
     * ignores errorMessage, is not registered for cancel, and lets any exception reach the caller
     * after releasing the command.
     */
    @Override
    public void learnSpelling(String text, String assetLanguage) throws Exception {
        RMIClientCommand rmiCommand = null;
        try {
            final String cmdName = LEARN_CMD;
            rmiCommand = appSession.createRmiCommand(cmdName);
            AXml cmdXml = rmiCommand.getDataSlotXml("");
            AXml dataXml = cmdXml.create("data");
            dataXml.put("@value", text);
            dataXml.put("@asset-language", assetLanguage);
            rmiCommand.setDataSlotXml("", cmdXml);
            rmiCommand.executeSync();
        } finally {
            if (rmiCommand != null) {
                rmiCommand.release();
            }
        }
    }
}
