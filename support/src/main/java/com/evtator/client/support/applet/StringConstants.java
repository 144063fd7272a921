package com.evtator.client.support.applet;

/**
 * Constant strings, to be used typically in code.
 *
 * @see Resources
 * @see MessageConstants
 */
public interface StringConstants {

  /** to mark checked items */
  String CHECK_MARK = "\u2713";

  /** to mark divider in text format */
  String FORMAT_DIVIDER = "\u25c6";
}
