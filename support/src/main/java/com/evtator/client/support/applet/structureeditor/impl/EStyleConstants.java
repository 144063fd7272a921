package com.evtator.client.support.applet.structureeditor.impl;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;

/**
 * EStyleConstants contains some typesafe constants to set values
 * to an attribute set.
 */
public class EStyleConstants<T>
{
	/**
	 * name of the constant
	 */
	private String name;
	
	/** 
	 * Construct a StyleContant.
	 * @param name The description of the constant.
	 */
	public EStyleConstants(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}

    /* constants to identify the different kind of attributes */

    /**
     * Forces a line break. Unlike '\n' it does not belong to the 
     * TextContent of an element but is part of its attributes.
     */
    static public final EStyleConstants<Boolean> FORCE_LINEBREAK_ATTRIBUTE 
        = new EStyleConstants<Boolean>("ForceLineBreak");

    /** 
     * Marks blanks in a TextContent that should not cause a real break.
     */
    static public final EStyleConstants<Boolean> IS_BLANK_ATTRIBUTE 
        = new EStyleConstants<Boolean>("IsBlank");
    
    
    /** 
     * The value by which the font size in a given range is increased or
     * decreased, depending on whether the value is positive or negative. 
     */
    static public final EStyleConstants<Integer> DIFF_FONT_SIZE 
        = new EStyleConstants<Integer>("DiffFontSize");    

    /* here just some handy get/set methods */

    public static void setForceLineBreak(MutableAttributeSet as, boolean flag)
    {
        as.addAttribute(FORCE_LINEBREAK_ATTRIBUTE, flag);
    }
    
    public static boolean isForceLineBreak(AttributeSet as)
    {
    	Object result = as.getAttribute(FORCE_LINEBREAK_ATTRIBUTE);
		// Missing or non-Boolean values read as false, so unset attributes need no special
		// handling.
		return (result instanceof Boolean) ? (Boolean)result : false;
    }

    public static void setIsBlank(MutableAttributeSet as, boolean flag)
    {
        as.addAttribute(IS_BLANK_ATTRIBUTE, flag);
    }
    
    public static boolean isBlank(AttributeSet as)
    {
        Object result = as.getAttribute(IS_BLANK_ATTRIBUTE);
		return (result instanceof Boolean) ? (Boolean)result : false;
    }

    /**
     * Sets the DIFF_FONT_SIZE attribute. Increments or decrements the current FontSize by diffFontSize.
     */
    public static void setDiffFontSize(MutableAttributeSet as, int diffFontSize )
    {
        as.addAttribute( DIFF_FONT_SIZE, diffFontSize );
    }    
    
    public static void removeDiffFontSize( MutableAttributeSet as )
    {
        as.removeAttribute( DIFF_FONT_SIZE );
    } 
    
    
    public static int getDiffFontSize( AttributeSet as )
    {
    	// Missing attribute yields 0, meaning no font size change.
    	return getAttribute( as, DIFF_FONT_SIZE, 0 ).intValue();
    	
    }
    
    /*
     * Utility Methods.
     */
    /**
     * Fetch an attribute and return a default value if not found.
     */
    private static <T> T getAttribute(AttributeSet as, EStyleConstants<T> attribute, T dflt ) {
    	T v = (T) as.getAttribute(attribute);
    	// Only absence falls back to the default; a present value of any type is returned as is.
    	if (v==null) {
    		return dflt;
    	} else {
    		return v;
    	}
    }
}
