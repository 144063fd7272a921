/*
 * Builds test fixtures for segmentation: an English-to-German translation environment, three
 * element-content trees that are each run through Segmentation.createSegments, and rich-text
 * editor models read from ICML resources. Each tree builder takes the environment, assembles a
 * root ElementContentNode from plain text runs and child elements, and returns the segment tree
 * for the environment's source language. The text in every tree runs across element boundaries, so
 * one sentence can start in the root, pass through child elements and end back in the root.
 */
package com.evtator.client.support.translation3.test;

import com.evtator.client.support.applet.richtexteditor.ICMLReader;
import com.evtator.client.support.applet.richtexteditor.RichTextEditorModel;
import com.evtator.client.support.applet.structureeditor.PlainTextContent;
import com.evtator.client.support.applet.structureeditor.impl.ElementContentNode;
import com.evtator.client.support.applet.translation2contentpane.autotranslatedcontent.AutoTranslatedContentHandler;
import com.evtator.client.support.misc.Nd;
import com.evtator.client.support.translation3.SegmentNodeInfo;
import com.evtator.client.support.translation3.Segmentation;
import com.evtator.client.support.translation3.TranslationEnvironment;
import com.evtator.client.support.translation3.TranslationLanguage;
import com.evtator.model.corpus.impl.DomainAccess;

import java.util.Locale;

import org.xml.sax.InputSource;

public class SegmentationTest {
  /**
   * Returns new objects on each call, so fixtures built from separate calls share no handler or
   * domain-access instance.
   */
  public static TranslationEnvironment testTranslationEnvironment() {
    TranslationLanguage sourceLanguage = new TranslationLanguage("en", Locale.ENGLISH, "English");
    TranslationLanguage targetLanguage = new TranslationLanguage("de", Locale.GERMAN, "German");
    
    return new TranslationEnvironment(TranslationEnvironment.ContentType.XML, sourceLanguage, targetLanguage, new AutoTranslatedContentHandler(), null, true, new DomainAccess("root.", "root."), true);
  }
  
  /**
   * The sentence "Sentence, … And a second sentence." starts as root text, continues inside the
   * "test" element and ends in the root text appended after both children.
   */
  public static Nd<SegmentNodeInfo> testSegmentTree(TranslationEnvironment env) {
    ElementContentNode content = new ElementContentNode();
    content.append(new PlainTextContent("Sentence, "));
    // The "$group$" element carries a "header" attribute with the value "Group:" next to its two
    // sentences of body text.
    ElementContentNode child1 = new ElementContentNode("$group$");
    child1.getAttributes().put("header", "Group:");
    child1.append(new PlainTextContent("Group sentence1. Group sentence 2."));
    content.appendChild(child1);
    ElementContentNode child2 = new ElementContentNode("test");
    child2.append(new PlainTextContent("spanning over an element. With some more words. "));
    child2.append(new PlainTextContent("And a second "));
    content.appendChild(child2);
    content.append(new PlainTextContent("sentence."));

    Segmentation s = new Segmentation(env);
    // Segments are made for env.sourceLanguage, which is English when the environment comes from
    // testTranslationEnvironment.
    Nd<SegmentNodeInfo> segmentTree = s.createSegments(content, null, env.sourceLanguage);
    return segmentTree;
  }
  
  /**
   * Compared with testSegmentTree, there is no leading root text, the first word is "GROUP", the
   * second child says "spanning an additional element", and it holds an extra "and a second " run.
   */
  public static Nd<SegmentNodeInfo> testSegmentTree2(TranslationEnvironment env) {
    ElementContentNode content = new ElementContentNode();
    ElementContentNode child1 = new ElementContentNode("$group$");
    child1.getAttributes().put("header", "Group:");
    child1.append(new PlainTextContent("GROUP sentence1. Group sentence 2."));
    content.appendChild(child1);
    ElementContentNode child2 = new ElementContentNode("test");
    child2.append(new PlainTextContent("spanning an additional element. With some more words. "));
    child2.append(new PlainTextContent("And a second "));
    child2.append(new PlainTextContent("and a second "));
    content.appendChild(child2);
    content.append(new PlainTextContent("sentence."));

    Segmentation s = new Segmentation(env);
    Nd<SegmentNodeInfo> segmentTree = s.createSegments(content, null, env.sourceLanguage);
    return segmentTree;
  }

  /**
   * Same as testSegmentTree except that "some" sits in a nested "test2" element, one level deeper
   * and in the middle of "With some more words.".
   */
  public static Nd<SegmentNodeInfo> testSegmentTree3(TranslationEnvironment env) {
    ElementContentNode content = new ElementContentNode();
    content.append(new PlainTextContent("Sentence, "));
    ElementContentNode child1 = new ElementContentNode("$group$");
    child1.getAttributes().put("header", "Group:");
    child1.append(new PlainTextContent("Group sentence1. Group sentence 2."));
    content.appendChild(child1);
    // Double-brace initialization: the instance initializer of an anonymous subclass calls append
    // and appendChild on the new node, so the node's runtime class is that anonymous subclass, not
    // ElementContentNode itself.
    ElementContentNode child2 = new ElementContentNode("test") {{
      append(new PlainTextContent("spanning over an element. With "));
      appendChild(new ElementContentNode("test2") {{
        append(new PlainTextContent("some"));
      }});
      append(new PlainTextContent(" more words. "));
      append(new PlainTextContent("And a second "));
    }};
    content.appendChild(child2);
    content.append(new PlainTextContent("sentence."));
    
    Segmentation s = new Segmentation(env);
    Nd<SegmentNodeInfo> segmentTree = s.createSegments(content, null, env.sourceLanguage);
    return segmentTree;
  }
  
  public static RichTextEditorModel testDocument() {
    return testDocument("test.icml");
  }
  
  public static RichTextEditorModel testDocument2() {
    return testDocument("test2.icml");
  }
  
  /**
   * The name is resolved against this class's package, so "test.icml" must sit beside
   * SegmentationTest on the classpath. Only the first model of the returned array is used. Any
   * exception inside the try, including an index error when the array is empty, is rethrown
   * wrapped in a RuntimeException.
   */
  public static RichTextEditorModel testDocument(String name) {
    ICMLReader r = new ICMLReader(null);
    try {
      r.loadDocument(new InputSource(SegmentationTest.class.getResourceAsStream(name)));
      return r.createRichTextEditorModelsNoLocale()[0];
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
