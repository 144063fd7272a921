package com.evtator.client.support.util;

import com.evtator.client.support.applet.misc.Handler;
import com.evtator.support.xml.AXml;

/**
 * Creates an object asynchronously
 * 
 *
 */
public interface AsyncObjectFactory<T> {
  
  /**
   * Creates an object which serves as an description (prototype) for object to create 
   * @return
   */
  public T createPrototype();
  
  /**
   * Returns the description of the prototype <b>obj</b> as Xml.
   * The result, typically, is equivalent to a <code>&lt;asset&gt;</code> element used in <b>object-finish-step</b>.
   * @param obj 
   * @return the prototype as Xml
   */
  public AXml toXml(T obj);
  
  /**
   * Creates the describes object asynchronously.
   * @param obj
   * @param handler Handler informed when creation of the object is finished.
   */
  public void createObjectAsync(T obj, Handler<T> handler);

}
