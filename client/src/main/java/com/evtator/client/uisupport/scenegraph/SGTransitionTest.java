/*
 * Opens a window on the event dispatch thread and drives an SGTransitionManager over an 800x600
 * scene. Two transitions are scheduled with delays of 1000 and 5000, and both use a 500 animated
 * effect. The first list puts a rectangle tagged "1" and an image tagged "2" into the scene. The
 * second replaces them with images tagged "1" and "3", and PeerRecognizerImpl decides which old
 * and new objects count as peers.
 */
package com.evtator.client.uisupport.scenegraph;

import com.evtator.client.support.applet.misc.ScheduledRunnable;
import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.uisupport.scenegraph.platform.Java2DBufferedImage;
import com.evtator.client.uisupport.scenegraph.platform.Java2DPlatform;
import com.evtator.support.scenegraph.SGBufferedImage;
import com.evtator.support.scenegraph.SGBufferedImageNode;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGRectNode;
import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.scenegraph.transition.SGAnimatedTransitionEffect;
import com.evtator.support.scenegraph.transition.SGObject;
import com.evtator.support.scenegraph.transition.SGPeerRecognizer;
import com.evtator.support.scenegraph.transition.SGTransitionManager;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class SGTransitionTest {
	public static void main(String[] args) {
		test(true);
	}

	/**
	 * With standAlone true, closing the frame exits the JVM. Otherwise the frame keeps JFrame's
	 * default close behavior, and the listener below still disposes the component.
	 */
	public static void test(final boolean standAlone) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				SGFactory.initialize(new Java2DPlatform());
				final JFrame f = new JFrame("Scenegraph Transition test");
				if (standAlone)
					f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				f.getContentPane().setLayout(new BorderLayout());

				final SGScene scene = new SGScene(800, 600);
				final SGSwingComponent sgComponent = new SGSwingComponent(scene);
				f.getContentPane().add(sgComponent);
				f.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						sgComponent.dispose(); // Detach listeners.
					}
				});
				
				sgComponent.setScene(scene);
				f.setSize(1000, 1000);
				f.setVisible(true);
				BufferedImage img = null;
				try {
					img = ImageIO.read(SGTest.class.getResource("ball.png"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// This one wrapped image is shared by all three image nodes across both lists.
				final SGBufferedImage img2 = new Java2DBufferedImage(img);
				SGAnimatedTransitionEffect animatedTransitionEffect = new SGAnimatedTransitionEffect(500);
				final SGTransitionManager t = new SGTransitionManager(scene, new PeerRecognizerImpl());
				List<SGObject> content1 = MiscUtil.newArrayList();
				content1.add(new SGObject("1", new SGRectNode(30, 30, SGFactory.basicStroke(4), SGFactory.black(), SGFactory.blue()), 200, 100));
				content1.add(new SGObject("2", new SGBufferedImageNode(img2), 400, 400));
				List<SGObject> content2 = MiscUtil.newArrayList();
				content2.add(new SGObject("1", new SGBufferedImageNode(img2), 200, 900));
				content2.add(new SGObject("3", new SGBufferedImageNode(img2), 200, 600));

				new ScheduledRunnable() {
					@Override
					public void execute() {
						t.performTransition(content1, animatedTransitionEffect);
					}
				}.schedule(1000);
				new ScheduledRunnable() {
					@Override
					public void execute() {
						t.performTransition(content2, animatedTransitionEffect);
					}
				}.schedule(5000);
			}
		});
	}

	private static class PeerRecognizerImpl implements SGPeerRecognizer {
		@Override
		public MatchType isPeer(SGObject o1, SGObject o2) {
			Object tag1 = o1.tag;
			Object tag2 = o2.tag;
			if (MiscUtil.isEqual(tag1, tag2)) {
				return MatchType.SIMILAR;
			} else {
				return MatchType.NO_MATCH;
			}
		}
	}
}
