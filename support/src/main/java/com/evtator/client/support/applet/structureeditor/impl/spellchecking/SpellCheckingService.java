package com.evtator.client.support.applet.structureeditor.impl.spellchecking;

/**
 * Service for checking and fixing spelling.
 */
public interface SpellCheckingService {

    /**
     * Check the spelling of the text and return any errors.
     *
     * @param text to check
     * @param textOffsetOpt offset of the text in relation to the
     *                      complete document (optional)
     * @param language of the text
     */
    SpellCheckingResult checkSpelling( String text, int textOffsetOpt, String language );


    /**
     * Get correction suggestions for the given word.
     *
     * @param word to get corrections for
     * @param language for the word
     * @return result containing the suggestions
     */
    SpellCheckingResult getSpellingSuggestions( String word, String language );


    /**
     * Learn the word so no further spelling errors for this word are created.
     *
     * @param word to learn
     * @param language of the word
     * @throws Exception if the word could not be learned
     */
    void learnSpelling( String word, String language )  throws Exception;

    /**
     * Abort a possibly ongoing processing.
     */
    void cancel();
}
