/*
 * Builds a Swing window that exercises the scene graph on the event dispatch thread. It installs
 * the Java2D platform in SGFactory, fills an 800x600 SGScene with rectangle, text and image nodes,
 * and shows the scene through an SGSwingComponent. Mouse presses print the hit result, and the
 * left and right arrows rotate the rectangle. A single SGAnimations.run call starts three
 * sequences that move, reveal, scale, rotate and fade the nodes. When an application instance
 * exists, a thumbnail image node is added and animated with the text node.
 */
package com.evtator.client.uisupport.scenegraph;

import com.evtator.client.support.application.AbstractApplication;
import com.evtator.client.uisupport.scenegraph.platform.Java2DBufferedImage;
import com.evtator.client.uisupport.scenegraph.platform.Java2DPlatform;
import com.evtator.support.scenegraph.SGBufferedImageNode;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGGeometry;
import com.evtator.support.scenegraph.SGImageNode;
import com.evtator.support.scenegraph.SGRectNode;
import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.scenegraph.SGTextNode;
import com.evtator.support.scenegraph.animation.SGAnimations;
import com.evtator.support.scenegraph.animation.SGEasing;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class SGTest {
	public static void main(String[] args) {
		test(true);
	}

	/**
	 * Pass true when run on its own, so closing the window ends the JVM. With false the frame
	 * keeps JFrame's default close behavior and the host stays alive, while the closing listener
	 * still disposes the component.
	 */
	public static void test(final boolean standAlone) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// This is called first, before any SGFactory stroke, color, font or effect helper
				// builds the nodes below.
				SGFactory.initialize(new Java2DPlatform());

				final JFrame f = new JFrame("Scenegraph test");
				if (standAlone)
					f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				f.getContentPane().setLayout(new BorderLayout());

				final SGScene scene = new SGScene(800, 600);
				final SGSwingComponent sgComponent = new SGSwingComponent(scene);
				f.getContentPane().add(sgComponent);
				f.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosing(WindowEvent e)
					{
						sgComponent.dispose(); // Detach listeners.
					}
				});

				SGRectNode n1 = new SGRectNode(10, 100, 30, 30, SGFactory.basicStroke(4), SGFactory.black(),
						SGFactory.blue());
				n1.setEffect(SGFactory.deactivatedEffect());
				BufferedImage img = null;
				try {
					img = ImageIO.read(SGTest.class.getResource("ball.png"));
                } catch (Exception e) {
                	throw new RuntimeException(e);
                }
				// The text starts hidden at scale 0.1, the same value the third sequence scales up
				// from, so it first appears small when the action makes it visible after the 2000
				// wait.
				final SGTextNode n2 = new SGTextNode("Hello world", SGFactory.defaultFont(24, true, true), SGFactory.blue(), -1);
				n2.setLocation(500, 400);
				n2.setScale(0.1);
				n2.setVisible(false);
				final SGBufferedImageNode n3 = new SGBufferedImageNode(new Java2DBufferedImage(img));
				n3.setLocation(500, 500);
				n3.setEffect(SGFactory.shadowEffect());

				final SGTextNode n4 = new SGTextNode("Hello world 2", SGFactory.defaultFont(24, true, true), SGFactory.blue(), -1);
				n4.setLocation(20, 20);
				n4.setAlpha(0.5);

				scene.add(n2);
				scene.add(n1);
				scene.add(n3);
				n2.setEffect(SGFactory.shadowEffect());

				// The thumbnail node is only available when running inside the application.
				final SGImageNode tmpNode;
				// Without an application instance thumbnailNode stays null. The reveal action and
				// the parallel block both test for that and use nullAnimation instead, so the
				// animation tree keeps the same shape either way.
				AbstractApplication app = AbstractApplication.getInstance();
				if (app != null) {
					tmpNode = new SGImageNode("evtator:///service/assets/asset/id/157850/storage/thumbnail/file", 128, 128);
					tmpNode.setLocation(600, 400);
					tmpNode.setVisible(false);
					tmpNode.setScale(0.1);
					tmpNode.setAnchor(SGGeometry.HAnchor.CENTER, SGGeometry.VAnchor.CENTER);
					scene.add(tmpNode);
				} else {
					tmpNode = null;
				}
				final SGImageNode thumbnailNode = tmpNode;

				sgComponent.setScene(scene);
				f.setSize(1000, 1000);
				f.setVisible(true);

				sgComponent.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent e) {
						// The component-relative event coordinates go straight to scene.hit, and
						// the result is only printed to stderr.
						System.err.println("[SGTest] hit: " + scene.hit(e.getX(), e.getY()));
					}
				});

				sgComponent.setFocusable(true);
				// Key events only reach a focused component. The focus request comes after
				// setVisible(true) because Swing refuses it for a component that is not yet
				// showing.
				sgComponent.requestFocusInWindow();

				sgComponent.addKeyListener(new KeyAdapter() {
					// The rotation is held per listener: each right-arrow press adds 0.1 and each
					// left-arrow press subtracts 0.1. For example, three rights and one left leave
					// about 0.2, and that value is applied to n1.
					private double currentAngle = 0;
					@Override
					public void keyPressed(KeyEvent e) {
						if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
							currentAngle += 0.1;
							updateTransform();
						} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
							currentAngle -= 0.1;
							updateTransform();
						}
					}
					private void updateTransform() {
						n1.setRotation(currentAngle);
					}
				});

				// The three sequences run together. The first loops n1 between (100,100) and
				// (500,500). The second loops n3 along y=500 between x 500 and 100. The third
				// waits 2000, shows n2 and the thumbnail, then scales them from 0.1 to 1 while
				// rotating from -PI/4 to 0 over 600. It then continues with a scene fade loop
				// between 1 and 0.5 and a loop that scales n3 down to 0.1 and back.
				SGAnimations.run(
						SGAnimations.sequence(
								SGAnimations.loop(
										SGAnimations.move(n1, 100, 100, 500, 500, SGEasing.SINUS, 2000),
										SGAnimations.move(n1, 500, 500, 100, 100, SGEasing.SINUS_OUT, 2000)
										)
								),
						SGAnimations.sequence(
								SGAnimations.loop(
										SGAnimations.move(n3, 500, 500, 100, 500, SGEasing.BACK_OUT, 2000),
										SGAnimations.move(n3, 100, 500, 500, 500, SGEasing.BACK, 2000)
										)
								),
						SGAnimations.sequence(
								SGAnimations.wait(2000),
								SGAnimations.action(new Runnable() {
									@Override
									public void run() {
										n2.setVisible(true);
										if (thumbnailNode != null) {
											thumbnailNode.setVisible(true);
										}
									}
								}),
								SGAnimations.parallel(
										SGAnimations.scale(n2, 0.1, 1.0, SGEasing.BACK_OUT, 600),
										SGAnimations.rotate(n2, -Math.PI / 4, 0, SGEasing.BACK_OUT, 600),
										thumbnailNode != null ?
												SGAnimations.scale(thumbnailNode, 0.1, 1.0, SGEasing.BACK_OUT, 600) :
													SGAnimations.nullAnimation(),
												thumbnailNode != null ?
														SGAnimations.rotate(thumbnailNode, -Math.PI / 4, 0, SGEasing.BACK_OUT, 600) :
															SGAnimations.nullAnimation()
												),

												SGAnimations.loop(
														SGAnimations.fade(scene, 1, 0.5, SGEasing.LINEAR, 1000),
														SGAnimations.fade(scene, 0.5, 1, SGEasing.LINEAR, 1000)),

														SGAnimations.loop(
																SGAnimations.scale(n3, 1, 0.1, SGEasing.LINEAR, 1000),
																SGAnimations.scale(n3, 0.1, 1, SGEasing.BACK_OUT, 1000)
																)
														)
								);
			}
		});
	}
}
