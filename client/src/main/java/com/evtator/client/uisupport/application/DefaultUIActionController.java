package com.evtator.client.uisupport.application;

import com.evtator.client.support.misc.ListSet;

import java.util.Map;
import java.util.Set;

public class DefaultUIActionController extends AbstractUIActionController
{
    public DefaultUIActionController(AppWindow window)
    {
        super(window);
    }

    private final Set<Object> disabledUIActionContextSet = new ListSet();


    /** Enables or disables all UIActions.
     *
     * @param context the object which requests the disabling and should later enable them again.
     * @param enable <code>true</code> to enable all UIActions.
     *
     * @see UIAction#enableAction(boolean)
     */
    @Override
    public void enableUIActions(Object context, boolean enable)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("no context");
        }
        if (enable)
        {
            // Several contexts may disable at once; actions are enabled again only when the last
            // one enables. A context that never disabled changes nothing.
            if ((disabledUIActionContextSet.remove(context)) && disabledUIActionContextSet.isEmpty())
            {
                for (UIAction uiAction : uiActionMap.values())
                {
                    uiAction.enableAction(true);
                }
            }
        }
        else if ((disabledUIActionContextSet.add(context)) && (disabledUIActionContextSet.size() == 1))
        {
            for (UIAction uiAction : uiActionMap.values())
            {
                uiAction.enableAction(false);
            }
        }
    }

    public void clearUIActionMap()
    {
        uiActionMap.clear();
    }
    /** Gets the UIActionMap.
     * @return must not be changed.
     */
    public Map<String, UIAction> getUIActionMap()
    {
        return uiActionMap;
    }


    @Override
    public void dispose()
    {
        disabledUIActionContextSet.clear();
        super.dispose();
    }
}
