/*
 * Evaluates the expression held in the generator node's "expression" attribute and turns its
 * result into a sequence of AXml nodes for the XML editor. A single Node result yields one
 * element, while an array or Iterable is reduced to its non-null Node elements that pass the
 * optional filter, each mapped to an AXml. Node implementations that are not AXml are deep-copied.
 * When "data-object" is true, DtoCreatorIterator wraps the sequence so that each node it returns
 * is backed by a DataObject.
 */
package com.evtator.client.uisupport.xmleditor2.generators;

import com.evtator.client.support.application.ApplicationSession;
import com.evtator.client.support.asset.control.AssetFactory;
import com.evtator.client.support.asset.data.PersistenceManagerClient;
import com.evtator.client.uisupport.xmleditor2.XMLEditor;
import com.evtator.client.uisupport.xmleditor2.XMLEditorDataGeneratorFactory;
import com.evtator.client.uisupport.xmleditor2.XMLEditorExprEvaluator;
import com.evtator.support.fj.FilteringIterable;
import com.evtator.support.fj.FunctionalJava;
import com.evtator.support.fj.IterableFj;
import com.evtator.support.model.DataObject;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.Node;
import com.evtator.support.xml.XmlDataGenerator;
import com.evtator.support.xml.XmlDataGeneratorAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * Data-generator that takes nodes from an expression. For an example see the filename metadata of the asset plugin.
 * <pre>
 * &lt;dynamic-attr-generator attr_name="filename" type="expression"&gt;
 *   &lt;beans:property corpus:query="qn=corpus:expression" attr:reevaluate="*" corpus:class="com.evtator.client.extension.asset.XMLEditorAssetEx$StoredMetadataExpression"/&gt;
 * &lt;/dynamic-attr-generator&gt;
 * </pre>
 */
public class ExpressionDataGeneratorFactory implements XMLEditorDataGeneratorFactory {

  public static final String NAME = "expression";


  @Override
  public XmlDataGenerator createGenerator(XMLEditor xmlEditor, AXml generatorXml, FunctionalJava.F<AXml, Boolean> filter) {
    return new Generator(xmlEditor, generatorXml, filter);
  }

  private static final class Generator extends XmlDataGeneratorAdapter {

    private final AXml generatorXml;
    private final FunctionalJava.F<AXml, Boolean> filter;

    Generator(XMLEditor xmlEditor, AXml generatorXml, FunctionalJava.F<AXml, Boolean> filter) {
      this.generatorXml = generatorXml;
      this.filter = filter;
    }

    @Override
    @SuppressWarnings({"NullableProblems"})
    public Iterator<AXml> iterator() {
      // The "data-object" attribute defaults to false, so plain nodes are returned unless it is
      // set.
      boolean createDataObjects = XMLEditor.getBooleanAttr(generatorXml, "data-object", false);
      // The expression is evaluated anew on every iterator() call, so each iteration reflects the
      // expression's current result.
      Iterator<AXml> xmlNodes = getXmlIterable().iterator();

      return createDataObjects ? new DtoCreatorIterator(xmlNodes) : xmlNodes;
    }


    private Iterable<AXml> getXmlIterable() {
      Object expression = generatorXml.getAttrObject("expression");
      // A missing attribute yields null, which fails this check, so it is logged and produces an
      // empty sequence.
      if (!(expression instanceof XMLEditorExprEvaluator.ExprWrapper)) {
        XMLEditor.logger.warning("ExpressionDataGenerator: Missing expression\n" + generatorXml.toStringPretty());
        return Collections.emptySet();
      }
      Object result = ((XMLEditorExprEvaluator.ExprWrapper)expression).eval();
      // A null or empty-string result means "no nodes" and is not logged as an error.
      if (result == null || result instanceof String && "".equals(result)) {
        return Collections.emptySet();
      }
      // A single Node is checked before the array and Iterable cases. An AXml is used as is; any
      // other Node is unwrapped through getNodeImpl and deep-copied only if that implementation is
      // not an AXml.
      if (result instanceof Node) {
        AXml axml;
        if (result instanceof AXml) {
          axml = (AXml)result;
        } else {
          Node node = ((Node)result).getNodeImpl();
          axml = node instanceof AXml ? (AXml)node : node.cloneMutableDeep();
        }
        Iterable<AXml> res = Collections.singleton(axml);
        return filter == null ? res : IterableFj.filter(res, filter);
      }
      // Arrays are turned into a list so they share the Iterable path; for example, an AXml[] of
      // two nodes yields both nodes, subject to the filter.
      if (result instanceof Object[]) {
        result = Arrays.asList((Object[])result);
      }
      if (!(result instanceof Iterable)) {
        XMLEditor.logger.warning("ExpressionDataGenerator: Expression evaluates to wrong result type. " +
            "Result must be of type Iterable<AXml> or AXml[], but is of type " + result.getClass().getName() +
            "(" + result + ")\n" + generatorXml.toStringPretty());
        return Collections.emptySet();
      }
      @SuppressWarnings("unchecked")
      Iterable<Object> resultIterable = (Iterable<Object>)result;
      FilteringIterable<Object> iter2 = IterableFj.filter(resultIterable, new FunctionalJava.F<Object,Boolean>() {
        // The counter lives in this filter instance, so the wrong-type warning is logged at most
        // once for each evaluated result, however many bad elements it holds.
        int count = 0;
        @Override
        public Boolean f(Object element) {
          // Null and non-Node elements are dropped instead of making the iteration fail.
          if (element == null) {
            return false;
          }
          if (!(element instanceof Node)) {
            if (++count == 1) {
              XMLEditor.logger.warning("ExpressionDataGenerator: Expression evaluates to wrong result type. " +
                  "Elements must be of type Node, but element of type " + element.getClass().getName() +
                  " found: " + element + "\n" + generatorXml.toStringPretty());
            }
            return false;
          }
          if (filter == null) {
            return true;
          }
          // The filter sees the node in the same AXml form the map step produces, though a
          // non-AXml node is cloned separately in each step.
          Node node = ((Node)element).getNodeImpl();
          AXml axml = node instanceof AXml ? (AXml)node : node.cloneMutableDeep();
          return filter.f(axml);
        }
      });
      // Mapping runs after filtering, so every element reaching the cast to Node has already
      // passed the Node check.
      return IterableFj.map(iter2, new FunctionalJava.F<Object, AXml>() {
        @Override
        public AXml f(Object element) {
          Node node = ((Node)element).getNodeImpl();
          if (node instanceof AXml) {
            return (AXml)node;
          }
          return node.cloneMutableDeep();
        }
      });
    }
  }

  /**
   * Wraps an AXml iterator and, in next(), replaces each node that lacks a DataObject with the XML
   * of a DataObject created from a flat copy of it.
   */
  private static final class DtoCreatorIterator implements Iterator<AXml> {

    private final Iterator<AXml> xmlIter;

    DtoCreatorIterator(Iterator<AXml> xmlIter) {
      this.xmlIter = xmlIter;
    }

    public boolean hasNext() {
      return xmlIter.hasNext();
    }

    public AXml next() {
      AXml element = xmlIter.next();
      // Null elements and nodes already backed by a DataObject pass through unchanged.
      if (element == null || element.getDataInterface() instanceof DataObject) {
        return element;
      }
      // Create a detached DataObject instance on the fly
      element = element.cloneMutableFlat();
      DataObject<?> dto;
      // Nodes named "asset" are built by AssetFactory for the session's database; all other nodes
      // are mapped by PersistenceManagerClient.
      if ("asset".equals(element.getNodeName())) {
        dto = (DataObject<?>)AssetFactory.createAsset(ApplicationSession.getSession().getDatabaseName(), element);
      } else {
        dto = new PersistenceManagerClient().mapRecursive(element);
      }
      // The DataObject's own XML is returned, not the flat clone it was built from.
      return dto.xml();
    }

    public void remove() {
      xmlIter.remove();
    }
  }
}
