/*
 * Swing host for an SGScene. It paints the scene through a Java2D graphics wrapper, sizes itself
 * to the scene, and gives tooltips from node properties. Scene change events trigger repaint or
 * relayout, and the animation manager's frame callback repaints when the scene is dirty. setScene
 * moves the change listener between scenes. dispose, also called from removeNotify, removes the
 * scene listener, the animation listener and the tooltip registration.
 */
package com.evtator.client.uisupport.scenegraph;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.uisupport.scenegraph.platform.Java2DGraphics;
import com.evtator.client.uisupport.scenegraph.platform.Java2DPlatform;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.SGNodeProperties;
import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.scenegraph.animation.SGAnimationListener;
import com.evtator.support.scenegraph.animation.SGAnimationManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

@SuppressWarnings("serial")
public class SGSwingComponent extends JComponent implements Disposable {

    static {
        // Runs once at class load, so the Java2D platform is installed before any instance creates
        // its animation manager or draws.
        Java2DPlatform.ensureInstalled();
    }

    private final SGAnimationManager animationManager;
    private SGAnimationListener animationListener;
    private SGScene scene;
    /**
     * One listener instance, so that setScene and dispose can remove exactly the object they
     * added.
     */
    private final SceneChangeListener sceneChangeListener = new SceneChangeListener();

    public SGSwingComponent() {
        this(null);
    }

    /**
     * A null scene is allowed and just paints background. The animation listener is added last, in
     * init.
     */
    public SGSwingComponent(SGScene scene) {
        animationManager = SGFactory.animationManager();
        setScene(scene);
        setOpaque(false);
        setBackground(null);
        setDoubleBuffered(true);
        init();
    }

    private void init() {
        animationListener = new SGAnimationListener() {
            @Override
            public void frameCompleted() {
                // Repaints after an animation frame only if it changed the scene, so idle frames
                // cause no painting.
                if (scene != null && scene.isDirty()) {
                    repaint();
                }
            }
        };
        animationManager.addListener(animationListener);
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    /**
     * Detaches from the old scene so its events stop reaching this component. It neither repaints
     * nor revalidates by itself.
     */
    public void setScene(SGScene scene) {
        if (this.scene != null) {
            this.scene.removeListener(sceneChangeListener);
        }
        this.scene = scene;
        if (this.scene != null) {
            this.scene.addListener(sceneChangeListener);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // With no scene the size falls back to 100 by 100. Otherwise the scene size is rounded up,
        // so 800.2 by 600 becomes 801 by 600.
        if (scene == null) {
            return new Dimension(100, 100);
        }
        return new Dimension((int) Math.ceil(scene.getWidth()), (int) Math.ceil(scene.getHeight()));
    }

    /**
     * Minimum and maximum match the preferred size, so layouts that honour them keep the component
     * at the scene's size.
     */
    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        // paint background
        Color bgColor = (isOpaque() && getBackground() != null) ? getBackground() : Colors.getBackground();
        // The constructor makes the component non-opaque with a null background, so by default the
        // fill is Colors.getBackground(). Only an opaque component with its own background uses
        // that color.
        g2.setColor(bgColor);
        int w = getWidth();
        int h = getHeight();
        g.fillRect(0, 0, w, h);

        // Without a scene only the background is painted. The quality hints below are set only
        // when there is something to draw.
        if (scene == null) {
            return;
        }
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        render(scene, w, h, g2);
    }

    /**
     * Wraps the Swing graphics so that the scene library draws through it.
     */
    private static void render(SGScene scene, int w, int h, Graphics2D g2) {
        scene.draw(new Java2DGraphics(g2));
    }

    /**
     * Removing the component from its parent detaches all its listeners and its tooltip
     * registration.
     */
    @Override
    public void removeNotify() {
        dispose();
        super.removeNotify();
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        if (scene == null) {
            return null;
        }
        // Finds the node under the mouse and walks up its parents until one has a tooltip
        // property. Returning null means no tooltip is shown.
        SGNode node = scene.hit(event.getX(), event.getY());
        while (node != null) {
            String toolTipText = (String) node.getUserProperty(SGNodeProperties.NODE_PROPERTY_TOOL_TIP, null);
            if (toolTipText != null) {
                return toolTipText;
            }
            node = node.getParent();
        }
        return null;
    }

    @Override
    public void dispose() {
        if (scene != null) {
            scene.removeListener(sceneChangeListener);
        }
        animationManager.removeListener(animationListener);
        ToolTipManager.sharedInstance().unregisterComponent(this);
    }

    private class SceneChangeListener implements SGScene.Listener {
        @Override
        public void repaintRequired() {
            repaint();
        }
        @Override
        public void sizeChanged() {
            // A size change needs revalidate so that layout reads the new preferred size. A plain
            // repaint is enough for content changes.
            revalidate();
            repaint();
        }
    }
}
