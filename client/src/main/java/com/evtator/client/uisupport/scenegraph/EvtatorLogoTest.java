/*
 * Shows a logo image in an 800 by 600 scene and, on request, spins it in while it grows from
 * nothing. The constructor builds the scene around one image node and hands it to an
 * SGSwingComponent. runAnimation drives that same node, so it relies on the constructor having run
 * first. dispose passes cleanup on to the inner component.
 */
package com.evtator.client.uisupport.scenegraph;

import com.evtator.client.support.applet.misc.Disposable;
import com.evtator.client.support.applet.misc.TransparentPanel;
import com.evtator.client.uisupport.scenegraph.platform.Java2DBufferedImage;
import com.evtator.support.scenegraph.SGBufferedImageNode;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGGeometry;
import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.scenegraph.animation.SGAnimationBuilder;
import com.evtator.support.scenegraph.animation.SGAnimations;
import com.evtator.support.scenegraph.animation.SGEasing;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

@SuppressWarnings("serial")
public class EvtatorLogoTest extends TransparentPanel implements Disposable {

    private SGBufferedImageNode logoNode;
    private SGSwingComponent sgComponent;

    public EvtatorLogoTest() {
        setLayout(new BorderLayout());
        sgComponent = new SGSwingComponent();
        SGScene scene = new SGScene(800d, 600d);

        BufferedImage logoImage = loadLogoImage();
        logoNode = new SGBufferedImageNode(new Java2DBufferedImage(logoImage));
        logoNode.setAnchor(SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.CENTER);
        // Scale 0 keeps the logo invisible until runAnimation grows it to scale 1, so the panel
        // starts out showing only the background.
        logoNode.setScale(0);
        logoNode.setLocation(300, 200);
        logoNode.setEffect(SGFactory.shadowEffect());

        scene.add(logoNode);
        sgComponent.setScene(scene);
        add(sgComponent, BorderLayout.CENTER);
    }

    /**
     * Both animations run side by side for the same 2000 ms. The rotation ends at 4π radians,
     * which is two full turns, while the scale goes from 0 to 1.
     */
    public void runAnimation() {

        int durationMS = 2000;

        SGAnimations.run(SGAnimations.parallel(new SGAnimationBuilder[] {
                SGAnimations.rotate(logoNode)
                .from(0)
                .to(Math.PI * 4)
                .withEasing(SGEasing.CUBIC_OUT)
                .withDuration(durationMS),

                SGAnimations.scale(logoNode)
                .from(0)
                .to(1)
                .withEasing(SGEasing.BACK_OUT)
                .withDuration(durationMS)

        }));

    }

    /**
     * The PNG is looked up next to this class. An IOException is rethrown unchecked, so the
     * constructor fails rather than building a scene without a logo. If the resource is missing,
     * getResource returns null and ImageIO.read rejects the null input.
     */
    private BufferedImage loadLogoImage() {
        BufferedImage logoImage = null;
        try {
            URL rsrc = EvtatorLogoTest.class.getResource("evtator_logo2.png");
            logoImage = ImageIO.read(rsrc);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return logoImage;
    }

    @Override
    public void dispose() {
        // Releases the scene component's listeners and its tooltip registration.
        sgComponent.dispose();
    }

}
