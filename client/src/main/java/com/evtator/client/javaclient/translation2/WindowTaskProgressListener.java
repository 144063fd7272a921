/*
 * Declares an empty class with no members in the translation2 package.
 */
package com.evtator.client.javaclient.translation2;

public class WindowTaskProgressListener
{
}
