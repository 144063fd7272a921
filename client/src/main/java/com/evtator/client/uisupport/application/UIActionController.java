package com.evtator.client.uisupport.application;

import com.evtator.client.support.application.AppService;
import com.evtator.client.support.application.SelectionSet;
import com.evtator.support.xml.AXml;

import java.util.Collection;

/**
 * Controller for {@link UIAction}s.
 * 
 * @see UIAction
 */
public interface UIActionController extends AppService {
    
    /**
     * Context object of this controller, as passed to enableUIActions to choose which actions are
     * affected.
     */
    Object getContext();
    
    /**
     * Returns the parent window.
     *
     * @return Parent window
     */
    AppWindow getAppWindow();
    
    /**
     * Returns or creates the specified action instance.
     *
     * @param elementAction UI action definition
     * @return Action instance
     */
    UIAction getUIActionInstance(AXml elementAction);
    
    /**
     * Returns or creates the specified action instance.
     * Implementation must not use expression validation!
     *
     * @param elementAction UI action definition
     * @return Action instance
     */
    UIAction getOrCreateUIActionInstance(AXml elementAction);

    /**
     * Returns the action identified by the given name.
     *
     * @param actionName Action name
     * @return Action with given name or {@code null} if not found
     */
    UIAction getUIAction(String actionName);
    
    /**
     * Returns the action identified by the given name.
     *
     * @param actionName Action name
     * @return Action with given name or {@code null} if not found
     */
    UIAction getUIActionNoCreate(String actionName);
    
    /**
     * Returns an action iterator.
     *
     * @return Action iterator
     */
    Iterable<UIAction> getUIActions();
    
    /**
     * Retrieves all actions.
     *
     * @param result List to store the actions
     */
    void getUIActions(Collection<? super UIAction> result);
    
    /**
     * Updates the state of the given action.
     *
     * @param name Action name
     */
    @Deprecated
    void updateUIAction(String name);
    
    /**
     * Updates the state of the given actions (that include given string in their updateSelection).
     *
     * @param name Action name
     */
    void updateUIActions(String name);
    
    /**
     * Updates the state of all actions of a given type.
     *
     * @param type action type (class)
     */
    void updateUIActions(Class<?> type);
    
    /**
     * Updates the state of all actions.
     */
    void updateUIActions();
    
    /**
     * Enables all actions, so the given context.
     *
     * @param context Context to affect
     * @param enable Enable state
     */
    void enableUIActions(Object context, boolean enable);
    
    /**
     * Returns the current selection set.
     *
     * @return Selection set
     */
    SelectionSet getSelections();
    
    /**
     * Disposes the controller instance.
     */
    void dispose();
}
