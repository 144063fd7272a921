/*
 * Supplies the application's menu bar as an application service.
 */
package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppService;

import javax.swing.JMenuBar;

public interface MenuController extends AppService {
	public JMenuBar initMenu();
}
