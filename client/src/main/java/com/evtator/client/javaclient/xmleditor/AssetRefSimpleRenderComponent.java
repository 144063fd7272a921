/*
 * Plain fallback renderer: a JLabel showing an AssetRef's display name and its session icon. It
 * only draws in phase 3 and installs a mouse event forwarder on the label.
 */
package com.evtator.client.javaclient.xmleditor;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.data.AssetRef;
import com.evtator.client.uisupport.util.UIUtilities;
import com.evtator.client.uisupport.xmleditor2.XMLWidget;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class AssetRefSimpleRenderComponent extends AssetRefRenderComponent
{
    private JLabel label = new JLabel();

    AssetRefSimpleRenderComponent(XMLWidget widget)
    {
        UIUtilities.addMouseEventForwarder(label);
    }

    @Override
    public JComponent getComponent()
    {
        return label;
    }

    @Override
    public void clear()
    {
        label.setText("");
        label.setIcon(null);
    }

    @Override
    public void renderPhase3Sync(ContentObject content)
    {
        // Any content whose object is not an AssetRef, including null content, blanks both the
        // text and the icon rather than keeping the previous asset.
        if (content != null && content.getObject() instanceof AssetRef)
        {
            AssetRef assetRef = (AssetRef)content.getObject();
            // The icon comes from the global application session, looked up for the referenced
            // asset.
            Icon icon = ApplicationSession.getSession().getAssetIcon(assetRef.getAsset());
            label.setText(assetRef.getDisplayName());
            label.setIcon(icon);
        }
        else
        {
            label.setText("");
            label.setIcon(null);
        }
    }
}
