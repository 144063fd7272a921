package com.evtator.client.support.applet.structureeditor;

import org.xml.sax.InputSource;

/** Interface for something that may resolve / turn names into system ids. */
public interface EditDefResolver {

  /** @param publicId - The public identifier of the external subset, or null if none is given.
   * @param systemId - The system identifier of the external subset, or null if none is given.
   * @param baseUri - The global base uri
   * @see org.xml.sax.EntityResolver#resolveEntity(String, String)
   */
  public InputSource resolveEntity(String publicId, String systemId, String baseUri);
}
