/*
 * Swing component that switches an SGScene between two prepared layouts through an
 * SGTransitionManager. The constructor builds two lists of four tagged SGObjects each, placed at x
 * 75 in the first list and x 400 in the second. It wires a toolbar button to runAction and fires
 * the action once, so the first layout shows at start. Each later press hands the next list to
 * performTransition with a 2000 animated effect. PeerRecognizerImpl tells the manager how old and
 * new objects relate by comparing their tags.
 */
package com.evtator.client.uisupport.scenegraph;

import com.evtator.client.support.applet.util.MiscUtil;
import com.evtator.client.uisupport.scenegraph.platform.Java2DBufferedImage;
import com.evtator.support.scenegraph.SGBufferedImageNode;
import com.evtator.support.scenegraph.SGFactory;
import com.evtator.support.scenegraph.SGNode;
import com.evtator.support.scenegraph.SGRectNode;
import com.evtator.support.scenegraph.SGScene;
import com.evtator.support.scenegraph.transition.SGAnimatedTransitionEffect;
import com.evtator.support.scenegraph.transition.SGObject;
import com.evtator.support.scenegraph.transition.SGPeerRecognizer;
import com.evtator.support.scenegraph.transition.SGTransitionEffect;
import com.evtator.support.scenegraph.transition.SGTransitionManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class SGTransitionDemoComponent extends JComponent {
	private final SGTransitionManager transitionManager;
	private final List<List<SGObject>> objectLists;
	private final SGTransitionEffect transitionEffect = new SGAnimatedTransitionEffect(2000);

	public SGTransitionDemoComponent() {
		List<SGObject> objectList1 = MiscUtil.newArrayList();
		SGNode n11 = createNode("Logo-64.png");
		SGNode n12 = createNode("ball.png");
		SGNode n13 = createNode("Logo-64.png");
		SGNode n14 = createNode("Logo-64.png");
		objectList1.add(new SGObject("A", n11, 75., 75.));
		objectList1.add(new SGObject(Integer.valueOf(1), n12, 75., 175.));
		objectList1.add(new SGObject(new Object(), n13, 75., 275.));
		objectList1.add(new SGObject("B", n14, 75., 375.));

		List<SGObject> objectList2 = MiscUtil.newArrayList();
		SGNode n21 = createNode("Logo-64.png");
		SGNode n22 = createRectNode();
		SGNode n23 = createNode("ball.png");
		SGNode n24 = createNode("ball.png");
		objectList2.add(new SGObject("A", n21, 400., 75.));
		objectList2.add(new SGObject(Integer.valueOf(2), n22, 400., 175.));
		objectList2.add(new SGObject(Boolean.valueOf(true), n23, 400., 275.));
		objectList2.add(new SGObject("B", n24, 400., 375.));

		objectLists = MiscUtil.newArrayList();
		objectLists.add(objectList1);
		objectLists.add(objectList2);
		SGScene scene = new SGScene();
		transitionManager = new SGTransitionManager(scene, new PeerRecognizerImpl());
		setLayout(new BorderLayout());
		SGSwingComponent sgComponent = new SGSwingComponent(scene);
		JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		toolBar.add(new JButton(runAction));
		add(toolBar, BorderLayout.NORTH);
		add(sgComponent, BorderLayout.CENTER);
		// runAction is already set here because field initializers run before the constructor
		// body. objectLists, which the action reads when it fires, is assigned above.
		runAction.actionPerformed(null);
	}

	private AbstractAction runAction = new AbstractAction("Switch scene") {
		// This index cycles through objectLists. Starting at 0, the action shows list 0 and moves
		// to 1, then shows list 1 and wraps to (1 + 1) % 2 = 0.
		private int index = 0;
		@Override
		public void actionPerformed(ActionEvent e) {
			List<SGObject> newObjects = objectLists.get(index);
			index = (index + 1) % objectLists.size();
			transitionManager.performTransition(newObjects, transitionEffect);
		}
	};

	/**
	 * Resources are looked up relative to SGTest's package, which is also this class's package. A
	 * missing or unreadable image makes ImageIO.read throw, and that exception is rethrown as a
	 * RuntimeException.
	 */
	private SGNode createNode(String imgResourceName) {
		BufferedImage img = null;
		try {
			img = ImageIO.read(SGTest.class.getResource(imgResourceName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new SGBufferedImageNode(new Java2DBufferedImage(img));
	}

	private SGNode createRectNode() {
		return new SGRectNode(64, 64, SGFactory.basicStroke(2), SGFactory.black(), SGFactory.blue());
	}

	private static class PeerRecognizerImpl implements SGPeerRecognizer {
		@Override
		public MatchType isPeer(SGObject o1, SGObject o2) {
			Object tag1 = o1.tag;
			Object tag2 = o2.tag;
			if (MiscUtil.isEqual(tag1, tag2)) {
				return MatchType.EQUAL;
			} else if (tag1.getClass().equals(tag2.getClass())) {
				return MatchType.SIMILAR;
			} else {
				return MatchType.NO_MATCH;
			}
		}
	}
}
