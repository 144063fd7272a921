/*
 * JUnit 4 tests that pin down how Slice divides a rectangle into a binary tree of child slices.
 * Each test starts from a fresh 100 by 200 root built in setUp and splits it with slice. It then
 * checks the children's parent links, type, TOP/BOTTOM or LEFT/RIGHT position and pixel geometry,
 * either directly or through getRectangle and getRectangleXML. Other tests build a tree from
 * parsed XML with buildSliceTreeFromRootXML, then look up descendants by name or swap one slice
 * for another with replaceWith. Call order matters: a slice has no children until it is split, and
 * each expected number follows from the earlier splits.
 */
package com.evtator.client.uisupport.xmleditor2.widgets.tdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtator.client.uisupport.xmleditor2.widgets.util.Slice;
import com.evtator.client.uisupport.xmleditor2.widgets.util.Slice.SLICE_POSITION;
import com.evtator.client.uisupport.xmleditor2.widgets.util.Slice.SLICE_TYPE;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXmlUtil;

import java.awt.Rectangle;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.SAXException;

public class SliceTest {
	/**
	 * Reassigned before every test by setUp, so splits made in one test never carry into another;
	 * testSliceMethod also declares a local of the same name that hides it.
	 */
	Slice rootSlice = null;

	@Before
	public void setUp() throws Exception {
		// A slice built with a null parent is what testSliceConstuctor expects to answer true to
		// isRoot(); width and height are set separately afterwards.
		rootSlice = new Slice(null, 0, null);
		rootSlice.setWidth(100f);
		rootSlice.setHeight(200f);
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testSliceConstuctor() {
		assertNotNull("rootSlice must not be null after instantiation.",
				rootSlice);
		assertTrue(
				"rootSlice must return true for isRoot()",
				rootSlice.isRoot());
	}

	@Test
	public void testSliceMethod() {
		// A vertical split at distance 100 cuts the 200-pixel height: the TOP child keeps y 0 and
		// height 100, and the BOTTOM child starts at y 100 with the remaining 200 - 100 = 100.
		// Both keep the full width of 100.
		rootSlice.slice(SLICE_TYPE.VERTICAL, 100);

		Slice firstChild = rootSlice.getFirstChild();
		Slice secondChild = rootSlice.getSecondChild();

		assertNotNull("The rootSlice should have a first Child slice now.",
				firstChild);
		assertNotNull("The rootSlice should have a second Child slice now.",
				secondChild);

		assertEquals(
				"The first child's parent should be equal to the rootSlice",
				firstChild.getParentSlice(), rootSlice);
		assertEquals(
				"The second child's parent should be equal to the rootSlice",
				secondChild.getParentSlice(), rootSlice);

		assertEquals("The first child's type should be VERTICAL",
				firstChild.getType(), SLICE_TYPE.VERTICAL);
		assertEquals("The first child's position should be TOP",
				Slice.SLICE_POSITION.TOP, firstChild.getPosition());

		assertEquals("The second child's type should be VERTICAL",
				secondChild.getType(), SLICE_TYPE.VERTICAL);
		assertEquals("The second child's position should be BOTTOM",
				secondChild.getPosition(), SLICE_POSITION.BOTTOM);

		assertEquals(rootSlice.getWidth(), 100);
		assertEquals(rootSlice.getHeight(), 200);
		assertEquals(rootSlice.getX(), 0);
		assertEquals(rootSlice.getY(), 0);

		assertEquals(firstChild.getWidth(), 100);
		assertEquals(firstChild.getHeight(), 100);
		assertEquals(firstChild.getX(), 0);
		assertEquals(firstChild.getY(), 0);

		assertEquals(secondChild.getWidth(), 100);
		assertEquals(secondChild.getHeight(), 100);
		assertEquals(secondChild.getX(), 0);
		assertEquals(secondChild.getY(), 100);

		boolean exceptionThrown = false;

		// This should not throw an exception!
		exceptionThrown = false;
		
		try {
			// The distance 150 is larger than secondChild's 100-pixel width, yet the test requires
			// the call to succeed.
			secondChild.slice(SLICE_TYPE.HORIZONTAL, 150f);
		} catch (Exception ex) {
			exceptionThrown = true;
		}

		assertFalse(
				"No exception should be thrown when trying to slice with the right"
						+ "value.", exceptionThrown);

		// Re-slicing with only a distance: the assertions below expect HORIZONTAL LEFT and RIGHT
		// children 50 pixels wide each (100 - 50), both at y 100 taken from secondChild, so this
		// split replaces the one at 150.
		secondChild.slice(50);

		assertEquals("The first child's type should be HORIZONTAL",
				secondChild.getFirstChild().getType(), SLICE_TYPE.HORIZONTAL);
		assertEquals("The first child's position should be LEFT",
				secondChild.getFirstChild().getPosition(), SLICE_POSITION.LEFT);

		assertEquals("The second child's type should be HORIZONTAL",
				secondChild.getSecondChild().getType(), SLICE_TYPE.HORIZONTAL);
		assertEquals("The second child's position should be RIGHT",
				secondChild.getSecondChild().getPosition(),
				SLICE_POSITION.RIGHT);

		assertEquals(secondChild.getFirstChild().getWidth(), 50);
		assertEquals(secondChild.getFirstChild().getHeight(), 100);
		assertEquals(secondChild.getFirstChild().getX(), 0);
		assertEquals(secondChild.getFirstChild().getY(), 100);

		assertEquals(secondChild.getSecondChild().getWidth(), 50);
		assertEquals(secondChild.getSecondChild().getHeight(), 100);
		assertEquals(secondChild.getSecondChild().getX(), 50);
		assertEquals(secondChild.getSecondChild().getY(), 100);

		// A second tree from createRootSlice(376, 250). The vertical split at 100 leaves 250 - 100
		// = 150 for the bottom child. The one-argument slice(50) on the VERTICAL top child is
		// expected to cut across it horizontally, into widths 50 and 376 - 50 = 326, with the
		// right one at x 50.
		Slice rootSlice = Slice.createRootSlice(376, 250);
		rootSlice.slice(SLICE_TYPE.VERTICAL, 100);
		rootSlice.getFirstChild().slice(50);
		firstChild = rootSlice.getFirstChild();
		secondChild = rootSlice.getSecondChild();
		Slice firstGrandChild = firstChild.getFirstChild();
		Slice secondGrandChild = firstChild.getSecondChild();
		assertEquals(rootSlice.getWidth(), 376);
		assertEquals(rootSlice.getHeight(), 250);
		assertEquals(rootSlice.getX(), 0);
		assertEquals(rootSlice.getY(), 0);

		assertEquals(firstChild.getWidth(), 376);
		assertEquals(firstChild.getHeight(), 100);
		assertEquals(firstChild.getX(), 0);
		assertEquals(firstChild.getY(), 0);

		assertEquals(secondChild.getWidth(), 376);
		assertEquals(secondChild.getHeight(), 150);
		assertEquals(secondChild.getX(), 0);
		assertEquals(secondChild.getY(), 100);

		assertEquals(firstGrandChild.getWidth(), 50);
		assertEquals(firstGrandChild.getHeight(), 100);
		assertEquals(firstGrandChild.getX(), 0);
		assertEquals(firstGrandChild.getY(), 0);

		assertEquals(secondGrandChild.getWidth(), 326);
		assertEquals(secondGrandChild.getHeight(), 100);
		assertEquals(secondGrandChild.getX(), 50);
		assertEquals(secondGrandChild.getY(), 0);
	}

	@Test
	public void testGetRectangle() {
		// check the root slice

		Rectangle rootRect = rootSlice.getRectangle();

		// The java.awt.Rectangle int fields are expected to match the slice's own x, y, width and
		// height.
		assertNotNull(rootRect);
		assertEquals(rootRect.width, 100);
		assertEquals(rootRect.height, 200);
		assertEquals(rootRect.x, 0);
		assertEquals(rootRect.y, 0);

		rootSlice.slice(SLICE_TYPE.VERTICAL, 100);

		Rectangle firstRect = rootSlice.getFirstChild().getRectangle();

		assertNotNull(firstRect);
		assertEquals(firstRect.width, 100);
		assertEquals(firstRect.height, 100);
		assertEquals(firstRect.x, 0);
		assertEquals(firstRect.y, 0);

		Rectangle secondRect = rootSlice.getSecondChild().getRectangle();

		assertNotNull(secondRect);
		assertEquals(secondRect.width, 100);
		assertEquals(secondRect.height, 100);
		assertEquals(secondRect.x, 0);
		assertEquals(secondRect.y, 100);

		// A horizontal split of the 100 by 100 bottom child at 50: LEFT keeps x 0, RIGHT starts at
		// x 50, and both keep y 100 and height 100.
		rootSlice.getSecondChild().slice(SLICE_TYPE.HORIZONTAL, 50);

		Slice secondChild = rootSlice.getSecondChild();
		firstRect = secondChild.getFirstChild().getRectangle();

		assertNotNull(firstRect);
		assertEquals(firstRect.width, 50);
		assertEquals(firstRect.height, 100);
		assertEquals(firstRect.x, 0);
		assertEquals(firstRect.y, 100);

		secondRect = secondChild.getSecondChild().getRectangle();

		assertNotNull(secondRect);
		assertEquals(secondRect.width, 50);
		assertEquals(secondRect.height, 100);
		assertEquals(secondRect.x, 50);
		assertEquals(secondRect.y, 100);
	}

	@Test
	public void testGetXml() {
		boolean exceptionThrown = false;

		try {
			// The root has no type of its own, so a split that gives no explicit SLICE_TYPE is
			// expected to throw.
			rootSlice.slice(100);
		} catch (Exception ex) {
			exceptionThrown = true;
		}

		assertTrue(
				"When trying to slice the root slice without providing a slice type, this should throw an exception",
				exceptionThrown);

		rootSlice.slice(SLICE_TYPE.VERTICAL, 100);

		rootSlice.getFirstChild().slice(50);

		Slice slice = rootSlice.getFirstChild().getSecondChild();

		// Only checks that getXML(1f) returns without throwing for a nested slice; its result is
		// not inspected.
		slice.getXML(1f);
	}

	@Test
	public void testGetRectangleXml() {
		rootSlice.slice(SLICE_TYPE.VERTICAL, 100);
		rootSlice.getFirstChild().slice(50);
		Slice slice = rootSlice.getFirstChild().getSecondChild();
		
		AXml sliceXml = slice.getRectangleXML();
		
		// Expected values for the right grandchild: width 100 - 50 = 50, height 100 from the
		// vertical split, x 50, and y 0 because it sits in the top half.
		assertEquals("<slice width-pixel=\"50\" height-pixel=\"100\" x-pixel=\"50\" y-pixel=\"0\"/>",sliceXml.toString());
	}

	@Test
	public void testDeleteChildSlices() {
		rootSlice.slice(SLICE_TYPE.VERTICAL, 100);
		rootSlice.getFirstChild().slice(50);
		assertNotNull(rootSlice.getFirstChild().getFirstChild());
		assertNotNull(rootSlice.getFirstChild().getSecondChild());
		
		// Clears both child references, after which the same slice can be split again.
		rootSlice.getFirstChild().deleteChildSlices();
		
		assertNull(rootSlice.getFirstChild().getFirstChild());
		assertNull(rootSlice.getFirstChild().getSecondChild());
		
		rootSlice.getFirstChild().slice(50);
		assertNotNull(rootSlice.getFirstChild().getFirstChild());
		assertNotNull(rootSlice.getFirstChild().getSecondChild());
	}

	@Test
	public void testBuildSliceTreeFromRootXML() {
		AXml sliceXml = null;
		try {
			// The root element carries empty slice-type and distance values, which the assertions
			// below expect to give a root whose getType() is null. Child elements map to first and
			// second child in document order.
			sliceXml = CXmlUtil
					.parse("<slice name = \"root\" slice-type = \"\" distance  = \"\">"
							+ "<slice name = \"child1\" slice-type = \"vertical\" distance  = \"120\" >"
							+ "<slice name = \"grandchild1\" slice-type = \"horizontal\" distance = \"60\" />"
							+ " "
							+ "<slice name = \"grandchild2\" slice-type = \"horizontal\"  distance = \"60\" />"
							+ "" + "</slice>"
							+ "<slice name = \"child2\" slice-type = \"vertical\" distance = \"120\" />"
							+ "</slice>");
		} catch (IOException e) {
			fail("Construction of sliceXML failed.");
			e.printStackTrace();
		} catch (SAXException e) {
			fail("Construction of sliceXML failed.");
			e.printStackTrace();
		}

		assertNotNull(sliceXml);

		// Builds the tree for a 300 by 200 area with the argument 1f; only names, types and child
		// links are checked, not geometry.
		Slice root = Slice.buildSliceTreeFromRootXML(sliceXml, 300, 200, 1f);

		assertNotNull(root);
		assertEquals("root", root.getName());
		assertNull(root.getType());
		assertTrue("Root should have two child elements", root.hasChildren());
		assertEquals("child1", root.getFirstChild().getName());
		assertEquals(Slice.SLICE_TYPE.VERTICAL, root.getFirstChild().getType());
		assertEquals("child2", root.getSecondChild().getName());
		assertEquals(Slice.SLICE_TYPE.VERTICAL, root.getSecondChild().getType());
		assertEquals("grandchild1", root.getFirstChild().getFirstChild()
				.getName());
		assertEquals(Slice.SLICE_TYPE.HORIZONTAL, root.getFirstChild()
				.getFirstChild().getType());
		assertEquals("grandchild2", root.getFirstChild().getSecondChild()
				.getName());
		assertEquals(Slice.SLICE_TYPE.HORIZONTAL, root.getFirstChild()
				.getSecondChild().getType());
	}

	@Test
	public void testGetDescendantByName() {
		AXml sliceXml = null;
		try {
			sliceXml = CXmlUtil
					.parse("<slice name = \"root\" slice-type = \"\" distance = \"\">"
							+ "<slice name = \"child1\" slice-type = \"vertical\" distance  = \"120\" >"
							+ "<slice name = \"grandchild1\" slice-type = \"horizontal\" distance = \"60\" />"
							+ " "
							+ "<slice name = \"grandchild2\" slice-type = \"horizontal\" distance  = \"60\" />"
							+ "" + "</slice>"
							+ "<slice name = \"child2\" slice-type = \"vertical\" distance  = \"120\" />"
							+ "</slice>");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		Slice root = Slice.buildSliceTreeFromRootXML(sliceXml, 300, 200, 1f);
		// The search reaches grandchildren as well as children and returns null when no slice
		// carries the name.
		assertNotNull(root.getDescendentByName("child1"));
		assertNotNull(root.getDescendentByName("grandchild2"));
		assertNull(root.getDescendentByName("nullchild"));
	}

	@Test
	public void testReplace() {
		AXml sliceXml = null;
		try {
			sliceXml = sliceXml = CXmlUtil
					.parse("<slice name = \"root\" slice-type = \"\" distance = \"\">"
							+ "<slice name = \"child1\" slice-type = \"vertical\" distance  = \"120\" >"
							+ "<slice name = \"grandchild1\" slice-type = \"horizontal\" distance = \"60\" />"
							+ " "
							+ "<slice name = \"grandchild2\" slice-type = \"horizontal\" distance  = \"60\" />"
							+ "" + "</slice>"
							+ "<slice name = \"child2\" slice-type = \"vertical\" distance  = \"120\" />"
							+ "</slice>");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		Slice root = Slice.buildSliceTreeFromRootXML(sliceXml, 300, 200, 1f);
		Slice child1 = root.getFirstChild();
		Slice grandChild1 = child1.getFirstChild();

		// Clearing child1's second child leaves grandChild1 as its only child before the
		// replacement.
		child1.setSecondChild(null);
		// grandChild1 takes child1's place under root. The assertions expect it to adopt child1's
		// layout rather than keep its own: type VERTICAL, position TOP, relative position 120 from
		// child1's distance, x 0, y 0, width 300 from the root and height 120. It no longer
		// behaves as the horizontal 60-pixel grandchild it was.
		child1.replaceWith(grandChild1);

		Slice replacedChild1 = root.getFirstChild();

		assertEquals("grandchild1", replacedChild1.getName());
		assertEquals(0, replacedChild1.getX());
		assertEquals(0, replacedChild1.getY());
		assertEquals(300, replacedChild1.getWidth());
		assertEquals(120, replacedChild1.getHeight());
		assertEquals(SLICE_POSITION.TOP, replacedChild1.getPosition());
		assertEquals(120f, replacedChild1.getRelativeSlicePos(), .1f);
		assertEquals(SLICE_TYPE.VERTICAL, replacedChild1.getType());
		assertEquals("root", replacedChild1.getParentSlice().getName());
	}
}
