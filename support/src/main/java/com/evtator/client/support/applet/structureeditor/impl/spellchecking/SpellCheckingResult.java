/*
 * Carries either the items of a successful check or an error message, never both. The item
 * constructor rejects null and leaves the message null, the error constructors reject a null
 * message and leave the items null, so isError tells which field is set.
 */
package com.evtator.client.support.applet.structureeditor.impl.spellchecking;

import java.util.Arrays;

public class SpellCheckingResult
{
    public final SpellCheckResultItem[] resultItems;
    public final String errorMessage;
    /**
     * Only the two-argument error constructor can set this; successful results keep false.
     */
    private boolean isErrorRecoverable = false;


    public SpellCheckingResult( SpellCheckResultItem[] resultItems )
    {
        if ( resultItems == null )
            throw new IllegalArgumentException( "resultItems may not be null" );
        this.resultItems = resultItems;
        this.errorMessage = null;
    }


    /**
     * Create a SpellCheckingResult which encapsulates an unrecoverable spell checking error.
     */
    public SpellCheckingResult( String errorMessage )
    {
        this( errorMessage, false );
    }


    /**
     * Create a SpellCheckingResult which encapsulates a spell checking error.
     *
     * @param isErrorRecoverable whether the error state is recoverable
     */
    public SpellCheckingResult( String errorMessage, boolean isErrorRecoverable )
    {
        if ( errorMessage == null )
            throw new IllegalArgumentException( "errorMessage may not be null" );
        this.resultItems = null;
        this.errorMessage = errorMessage;
        this.isErrorRecoverable = isErrorRecoverable;
    }


    public boolean isError()
    {
        return errorMessage != null;
    }


    public boolean isErrorRecoverable()
    {
        return isErrorRecoverable;
    }


    @Override
    public String toString()
    {
        // Error takes priority in the output; for a success, Arrays.toString lists every item
        // through its own toString.
        if ( errorMessage != null )
            return "Error: " + errorMessage;
        else
            return Arrays.toString( resultItems );
    }
}
