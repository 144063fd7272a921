package com.evtator.client.support.applet.misc.setting;

/**
 * Interface which gives access to preferences stored in implementation-dependent way.
 */
public interface PrefsNode {

	   /**
	    * Returns the value associated with the specified key in this
	    * preference node, or the given default.
	    *
	    * @param key key whose associated value is to be returned.
	    * @param dflt the value to be returned in the event that this
	    *        preference node has no value associated with <tt>key</tt>.
	    * @see #put(String,String)
	    */
    String get(String key, String dflt);

    /**
     * Returns dflt when the key has no value; whether an unparsable value also falls back depends
     * on the implementation.
     */
    int getInt(String key, int dflt);

    /**
     * Returns dflt when the key has no value.
     */
    boolean getBoolean(String key, boolean dflt);

	   /**
	    * Associates the specified value with the specified key in this
	    * preference node.
	    *
	    * @param key key with which the specified value is to be
	    *        associated.
	    * @param value value to be associated with the specified key.
	    * @see #get(String,String)
	    */
    void put(String key, String value);

    /**
    * Returns the named child node of this node.
    *
    * @param pathName the path name of the node to be returned.
    * @return the specified node.
    */
	public PrefsNode getChildNode(String pathName);

    /**
     * Saves the values of this node to persistence.
     */
    void flush();
}
