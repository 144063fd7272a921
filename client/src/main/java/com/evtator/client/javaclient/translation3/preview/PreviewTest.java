/*
 * Opens a Swing window with one tab per test scenario, each showing a segment tree as a scrollable
 * preview. main builds the frame on the event dispatch thread and calls the four test methods in
 * order, so the tabs appear as test1 to test4. Each scenario builds or diffs its tree from
 * SegmentationTest fixtures and hands it to show. show wraps the tree in a ViewComponent inside a
 * scrollable pane that tracks the viewport width.
 */
package com.evtator.client.javaclient.translation3.preview;

import com.evtator.client.support.applet.misc.EScrollPane;
import com.evtator.client.support.applet.misc.ScrollableComponent;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.structureeditor.StructuredDocumentUtil;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.structureeditor.impl.StructureEditDef;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentType;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.SegmentNodeInfo;
import com.evtator.client.support.translation3.Segmentation;
import com.evtator.client.support.translation3.TranslationDiff;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationLanguage;
import com.evtator.client.support.translation3.test.SegmentationTest;
import com.evtator.model.corpus.impl.DomainAccess;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class PreviewTest {
	
	public static void main(String[] args) {
		// All Swing construction runs inside invokeLater, so components are created and shown on
		// the event dispatch thread rather than the main thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame f = new JFrame(PreviewTest.class.getName());
				f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				f.getContentPane().setLayout(new BorderLayout());
				JTabbedPane tp = new JTabbedPane();
				f.getContentPane().add(tp, BorderLayout.CENTER);
				// Tabs are added in call order, so tab index 0 holds test1 and index 3 holds
				// test4.
				test1(tp);
				test2(tp);
				test3(tp);
				test4(tp);
				// Size and visibility are set only after every tab exists, so the first layout of
				// the frame already includes all four previews.
				f.setSize(800, 600);
				f.setVisible(true);
			}
		});
	}
	
	/**
	 * Diffs two fixture trees that share one environment; diff takes the earlier tree first and
	 * the newer tree second, and its result is the tree shown.
	 */
	private static void test1(JTabbedPane tp) {
		TranslationEnvironment env = SegmentationTest.testTranslationEnvironment();
		Nd<SegmentNodeInfo> prevSegmentTree = SegmentationTest.testSegmentTree(env);
		Nd<SegmentNodeInfo> segmentTree = SegmentationTest.testSegmentTree2(env);
		Nd<SegmentNodeInfo> testSegmentTree = new TranslationDiff(env).diff(prevSegmentTree, segmentTree, null, null);
		show(testSegmentTree, null, tp, "test1");
	}
	
	/**
	 * Segments a fixture rich-text document from scratch, with English as the source and German as
	 * the target, and shows the plain segmentation with no diff.
	 */
	private static void test2(JTabbedPane tp) {
		RichTextEditorModel m = SegmentationTest.testDocument();
		TranslationLanguage sourceLanguage = new TranslationLanguage("en", Locale.ENGLISH, "English");
		TranslationLanguage targetLanguage = new TranslationLanguage("de", Locale.GERMAN, "German");
		// The auto-translation handler is given an empty type array, and the environment declares
		// ICML content.
		TranslationEnvironment env2 = new TranslationEnvironment(TranslationEnvironment.ContentType.ICML,
		 		sourceLanguage, targetLanguage, new AutoTranslatedContentHandler(new AutoTranslatedContentType[0]), null, false, new DomainAccess("root.", "root."), true);
		ElementContentNode content = StructuredDocumentUtil.getElementContent(m.getStructureModel().getStructuredDocument());
		Segmentation s = new Segmentation(env2);
		// The document's element content is split according to its structure edit definition,
		// using the environment's source language.
		Nd<SegmentNodeInfo> testSegmentTree2 = s.createSegments(content, m.getStructureModel().getEditDef(), env2.sourceLanguage);
		show(testSegmentTree2, null, tp, "test2");
	}
	
	/**
	 * Builds the same environment as test2 and segments two fixture documents with one
	 * Segmentation instance. The diff treats testDocument2's tree as the earlier side and
	 * testDocument's tree as the newer side.
	 */
	private static void test3(JTabbedPane tp) {
		RichTextEditorModel m = SegmentationTest.testDocument();
		TranslationLanguage sourceLanguage = new TranslationLanguage("en", Locale.ENGLISH, "English");
		TranslationLanguage targetLanguage = new TranslationLanguage("de", Locale.GERMAN, "German");
		TranslationEnvironment env2 = new TranslationEnvironment(TranslationEnvironment.ContentType.ICML,
		        sourceLanguage, targetLanguage, new AutoTranslatedContentHandler(new AutoTranslatedContentType[0]), null, false, new DomainAccess("root.", "root."), true);
		ElementContentNode content = StructuredDocumentUtil.getElementContent(m.getStructureModel().getStructuredDocument());
		Segmentation s = new Segmentation(env2);
		Nd<SegmentNodeInfo> testSegmentTree2 = s.createSegments(content, m.getStructureModel().getEditDef(), env2.sourceLanguage);
		
		RichTextEditorModel m2 = SegmentationTest.testDocument2();
		ElementContentNode content2 = StructuredDocumentUtil.getElementContent(m2.getStructureModel().getStructuredDocument());
		Nd<SegmentNodeInfo> prevTestSegmentTree2 = s.createSegments(content2, m.getStructureModel().getEditDef(), env2.sourceLanguage);

		Nd<SegmentNodeInfo> testSegmentTree3 = new TranslationDiff(env2).diff(prevTestSegmentTree2, testSegmentTree2, null, null);
		
		show(testSegmentTree3, null, tp, "test3");
	}
	
	/**
	 * Shows a third fixture tree directly, without segmenting or diffing anything here.
	 */
	private static void test4(JTabbedPane tp) {
		TranslationEnvironment env = SegmentationTest.testTranslationEnvironment();
		Nd<SegmentNodeInfo> testSegmentTree = SegmentationTest.testSegmentTree3(env);
		show(testSegmentTree, null, tp, "test4");
	}
	
	/**
	 * Every call in this class passes null for the edit definition, and that null is handed on to
	 * the formatter inside ViewComponent.
	 */
	private static void show(Nd<SegmentNodeInfo> segmentTree, StructureEditDef structureEditDef, JTabbedPane tp, String title) {
		ViewComponent c = new ViewComponent(segmentTree, structureEditDef);
		ScrollableComponent sc = new ScrollableComponent(c);
		// Tracking the viewport width keeps the component as wide as the visible area, which
		// matches ViewComponent formatting against its visible width.
		sc.setTrackViewportWidth(ScrollableComponent.TrackViewportSize.YES);
		tp.add(title, new EScrollPane(sc));
	}
	
}
