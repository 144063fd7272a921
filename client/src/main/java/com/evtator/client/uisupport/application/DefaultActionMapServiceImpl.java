package com.evtator.client.uisupport.application;

import com.evtator.client.support.applet.util.MiscUtil;

import java.util.Map;

import javax.swing.Action;

/**
 * Default implementation of the action map. (No instance management or references.)
 */
public class DefaultActionMapServiceImpl implements ActionMapService {

    /**
     * A plain map that stores whatever is put; a later put for the same key replaces the earlier
     * action.
     */
    private final Map<String, Action> map = MiscUtil.newHashMap();

    /**
     * Put an action in the map
     * @param key the action key
     * @param action the action
     */
    public void putAction(String key, Action action){
        map.put(key, action);
    }

    @Override
    public Action getAction(String key) {
        return map.get(key);
    }
}
