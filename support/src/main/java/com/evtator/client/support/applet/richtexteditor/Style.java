package com.evtator.client.support.applet.richtexteditor;

import com.evtator.client.support.applet.misc.Colors;
import com.evtator.client.support.applet.misc.ElementTreeNode;
import com.evtator.client.support.applet.util.AppletUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A style is predefined set of text attributes which may be applied to a section of text in a {@link RichTextEditor}.
 * 
 * Multiple styles may be applied to the same range of text. Every {@link RichTextElement} is tagged with an attribute
 * referencing the style the element was created with (see {@link #setSelfAttribute(MutableAttributeSet)}). It is not
 * guaranteed that the referenced style is still existing, so one must allow for references to unknown styles:
 * 
 * <pre>
 * Style style = Style.getStyle(richTextElementAttributeSet);
 * plausible(style != null);
 * </pre>
 * 
 */
public class Style implements AttributeSet {

    // attribute key for style attributes; the corresponding value is always a StyleRef instance
    private static final Object SELF_ATTR_KEY = new Object() {
        public String toString() {
            return "Attribute[Style]";
        }
    };
    
    protected String name;                      // the style name
    protected String key;                       // a logical key associated to this style
    protected AttributeSet attributeSet;        // the style's attribute set
    protected ElementTreeNode configNode;       // the corresponding configurator node (may be null if this is a custom style)
    protected final byte[] styleHash;           // digest of the config node, or null if there is no config node
    
    // dummy attribute with dummy attribute value for guaranteeing at least one attribute within an attribute set
    public final static Object DUMMY_ATTRIBUTE = new Object();
    public final static Object DUMMY_ATTRIBUTE_VALUE = new Object();
    
    // attribute for identifying a style by an integer id
    public final static Object ID_ATTRIBUTE = new Object();
    private static int nextStyleId = 0;         // next free style id

    /**
     * Creates a new style from the specified parameters.
     * 
     * @param name the style name
     * @param key a logical key associated to the style
     * @param attributeSet the attribute set of the style
     * @param configNode the config node which configured this style
     */
    protected Style(String name, String key, AttributeSet attributeSet, ElementTreeNode configNode) {
        this.name = name;
        this.key = key;
        this.configNode = configNode;

        // The self attribute is added after the caller's attributes, so it replaces any self
        // attribute copied from the given set and always points at this new style.
        SimpleAttributeSet attrs = new SimpleAttributeSet(attributeSet);
        attrs.addAttribute(SELF_ATTR_KEY, new StyleRef(this));
        // The stored set is a copy, so later changes to the caller's set or to attrs do not reach
        // this style.
        this.attributeSet = attrs.copyAttributes();

        // Runs last because it reads configNode, which is assigned above; styles without a config
        // node get a null hash and can then only equal themselves.
        styleHash = computeStyleHash();
    }

    /**
     * Creates a new {@link Style}
     * 
     * @param name the style name
     * @param key a logical key associated to the style
     * @param attributeSet the attribute set of the style
     * @param configNode the corresponding config node which configured this style
     * @return the created editing style.
     */
    public static Style create(String name, String key, AttributeSet attributeSet, ElementTreeNode configNode) {
        // Works on a copy so the caller's attribute set is left unchanged by the forced attributes
        // below.
        SimpleAttributeSet attrs = new SimpleAttributeSet(attributeSet);
        // force dummy attribute (required by 'Attribute Bug' of Swing)
        attrs.addAttribute(DUMMY_ATTRIBUTE, DUMMY_ATTRIBUTE_VALUE);
        // force foreground color
        if (!attrs.isDefined(StyleConstants.Foreground)) {
            // Only fills in a foreground when none is defined, so an explicit color in the given
            // set always wins.
            StyleConstants.setForeground(attrs, Colors.getForeground());
        }
        // add style id
        attrs.addAttribute(ID_ATTRIBUTE, nextStyleId++);
        
        // Each call takes a new id from a static counter that is not synchronized, so create is
        // meant for a single thread such as the event thread; the counter is never reset.
        Style style = new Style(name, key, attrs, configNode);
        // The dummy attribute added above means the attribute count is at least one, so the count
        // check in check() passes for styles made here.
        style.check();
        return style;
    }
    
    /**
     * Hashes the config node's own name and attributes, then the whole subtree of each element
     * child under its "Properties" child; other children of the config node do not affect the
     * hash.
     */
    private byte[] computeStyleHash() {
        if (configNode == null) {
            return null;
        }
        MessageDigest md5;
        try {
            // The variable is named md5 but the digest used is SHA-1; every Java platform must
            // provide SHA-1, so the catch below is not expected to run.
            md5 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // should never happen
        }
        computeStyleHash(configNode, md5);
        ElementTreeNode propertiesNode = configNode.findChild("Properties");
        // child elements of properties node define lazy evaluated attributes, 
        // so we have to compute the hash codes from those child elements as well
        if (propertiesNode != null && propertiesNode.children != null) {
            for (ElementTreeNode node : propertiesNode.children) {
                if (!node.isElementNode()) {
                    continue;
                }
                computeStyleHashRecursive(node, md5);
            }
        }
        return md5.digest();
    }   

    /**
     * Adds one node to the digest: non-blank text, or an element name followed by its attributes
     * in sorted key order so the hash does not depend on map order.
     */
    private void computeStyleHash(ElementTreeNode node, MessageDigest md5) {
        Charset charset = Charset.forName("UTF-8");
        if (node.isTextNode()) {
            if (node.text != null) {
                String text = node.text.trim();
                if (!text.isEmpty()) {
                    // The blank test uses the trimmed text, but the untrimmed text is hashed, so
                    // leading and trailing whitespace still changes the hash.
                    md5.update(node.text.getBytes(charset));                    
                }
            }
        } else if (node.isElementNode()) {
            md5.update(node.elementName.getBytes(charset));
            Set<String> keys = node.getAttributes().keySet();
            if (!keys.isEmpty()) {
                List<String> attrKeys = new ArrayList<String>(keys);
                Collections.sort(attrKeys);
                for (String key : attrKeys) {
                    // ignore from calculation
                    if (key.equals("AppliedLanguage") || key.equals("Self")) {
                        continue;
                    }
                    String value = node.getAttr(key);
                    md5.update(key.getBytes(charset));
                    // The key is hashed even when the value is null, so an attribute with no value
                    // still affects the hash.
                    if (value != null) {
                        md5.update(value.getBytes(charset));
                    }
                }                
            }
        }        
    }

    /**
     * Hashes a node and then its children in document order; an element that has any element child
     * has its text children skipped, so whitespace between elements does not change the hash.
     */
    private void computeStyleHashRecursive(ElementTreeNode node, final MessageDigest md5) {
        computeStyleHash(node, md5);        
        if (node.isElementNode() && node.children != null) {
            boolean haveChildElements = false;
            for (ElementTreeNode child : node.children) {
                if (child.isElementNode()) {
                    haveChildElements = true;
                    break;
                }
            }
            // if we encounter child elements then we do not consider text nodes
            for (ElementTreeNode child : node.children) {
                if (haveChildElements && !child.isElementNode()) {
                    continue;
                }
                computeStyleHashRecursive(child, md5);
            }
        }
    }

    /**
     * Returns the name of this style.
     * 
     * @return the name of this style
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a logical key associated to this style.
     * 
     * @return a logical key associated to this style
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns whether this is a custom style created only at this instance calling this method.
     * <p>
     * Note: custom styles cannot be (re)located from the style configuration.
     * </p>
     * 
     * @return a flag indicating whether this is a custom style created only at this instance.
     */
    public boolean isCustomStyle() {
        return false;
    }
    
    /**
     * Returns the base style of this style, that is, the style on which this style depends on. The base style is the
     * style which was used to create the copy of this style.
     * 
     * @return the base style of this style
     */
    public Style getBaseStyle() {
        return this;
    }

    /**
     * Returns a new style depending on <em>this</em> style modified by an additional attribute set. The created style
     * is of type {@link ModifiedStyle}.
     * 
     * @param configNode the configuration node of the newly created style
     * @param addAttributes the additional attributes
     * @return a dependent style modifying this style by additional attributes
     */
    public ModifiedStyle getModifiedStyle(ElementTreeNode configNode, AttributeSet addAttributes) {
        ModifiedStyle mutatedStyle = ModifiedStyle.create(this, configNode, addAttributes);
        return mutatedStyle;
    }
    
    /**
     * Every StyleRef is equal to every other and hashes to 0, so the self attribute never makes
     * two attribute sets unequal or hash differently, whatever style it refers to.
     */
    private class StyleRef {
        final Style style;
        
        public StyleRef(Style style) {
            this.style = style;
        }
        
        @Override
        public int hashCode() {
            return 0;   // we need constant hash code
        }
        
        @Override
        public boolean equals(Object obj) {
            return true; // we need always equal
        }
    }

    /**
     * Returns the style associated to the specified set of (rich text) attributes.
     * The style is found by evaluating the {@link #SELF_ATTR_KEY self attribute key}.
     * 
     * @param attributeSet the attribute set for which the associated style is requested
     * @return the associated style or <code>null</code> if no style is associated
     */
    public static Style getStyle(AttributeSet attributeSet) {
        // Returns null for sets without the self attribute and for any value under the key that is
        // not a StyleRef.
        if (!attributeSet.isDefined(SELF_ATTR_KEY)) {
            return null;
        }
        Object value = attributeSet.getAttribute(SELF_ATTR_KEY);
        if (value instanceof StyleRef) {
            return ((StyleRef)value).style;
        }
        return null;
    }

    /**
     * Sets the config node which defines this style.
     * 
     * @param configNode the config node which defines this style
     */
    public void setConfigNode(ElementTreeNode configNode) {
        this.configNode = configNode;
    }

    /**
     * Returns a config node which defines this style, or <code>null</code> if no such config node exists.
     * 
     * @return the config node defining this style or <code>null</code>.
     */
    public ElementTreeNode getConfigNode() {
        return configNode;
    }
    
    /**
     * Returns the logical style of <em>this</em> style. The logical style is the same as <em>this</em> style in the
     * normal case. It is only different if <em>this</em> style is a {@link ModifiedStyle} because then the logical style
     * is the unmodified style (the originating style) which <em>this</em> style is based on.
     * <p>
     * Hint: if you have an attribute set from a rich text element, call {@link #getStyle(AttributeSet)} to get the
     * style of the element. This style may be a {@link ModifiedStyle} with a different logical style.
     * </p>
     * 
     * @return the logical style of <em>this</em> style
     */
    public Style getLogicalStyle() {
        return this;
    }
    
    /**
     * Returns the style (to be) exported at story transfer. While creating a transfer story for this style, the
     * returned style is to be asked. By default it is <em>this</em> instance.
     * 
     * @return the style asked for exporting this style
     */
    public Style getExportStyle() {
        return this;
    }    
    
    /**
     * Performs a check on this style reporting cases which potentially indicate implementation problems with styles.
     */
    public void check() {
        // Always false in this class because isCustomStyle() returns false here; only subclasses
        // that override it reach the config node test.
        if (isCustomStyle() && getLogicalStyle().getConfigNode() == null) {
            throw new IllegalStateException("config node is null at custom style");
        }
        if (attributeSet.getAttributeCount() == 0) {
            throw new IllegalArgumentException("Attribute set must contain at least one attribute (use dummy attribute)"
                    + " in order to prevent Swing bug");
        }
    }

    @Override
    public String toString() {
        return "Style: " + key;
    }

    /**
     * Returns a string from the contents of this style for debugging purpose.
     * 
     * @return a string describing this style
     */
    public String debugStr() {
        StringBuilder sb = new StringBuilder();
        sb.append(toString() + "\n");
        sb.append("config: " + AppletUtil.createXml(configNode));
        if ((getBaseStyle() != null) && (getBaseStyle() != this)) {
            sb.append("\nbased on:\n");
            sb.append(getBaseStyle().debugStr());
        }
        return sb.toString();
    }

    @Override
    public boolean containsAttribute(Object name, Object value) {
        return attributeSet.containsAttribute(name, value);
    }

    @Override
    public boolean containsAttributes(AttributeSet attributes) {
        return attributeSet.containsAttributes(attributes);
    }

    /**
     * The style is returned as its own copy; this only holds while the wrapped set is never
     * changed after construction.
     */
    @Override
    public AttributeSet copyAttributes() {
        return this;
    }

    @Override
    public Object getAttribute(Object key) {
        return attributeSet.getAttribute(key);
    }

    @Override
    public int getAttributeCount() {
        return attributeSet.getAttributeCount();
    }

    @Override
    public Enumeration<?> getAttributeNames() {
        return attributeSet.getAttributeNames();
    }

    @Override
    public AttributeSet getResolveParent() {
        return attributeSet.getResolveParent();
    }

    @Override
    public boolean isDefined(Object attrName) {
        return attributeSet.isDefined(attrName);
    }

    @Override
    public int hashCode() {
        // Hashes what equals compares between styles: the style hash, or the identity when there
        // is no style hash.
        return styleHash != null ? Arrays.hashCode(styleHash) : System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AttributeSet) {
            return isEqual((AttributeSet)obj);
        }
        return false;
    }

    @Override
    public boolean isEqual(AttributeSet attr) {
        // Any attribute set tagged with this style by setSelfAttribute counts as equal to this
        // style, even when its other attributes differ.
        if (getStyle(attr) == this) {
            return true;
        }
        if (attr instanceof Style) {
            // Two distinct styles are equal only when both have a config node and the digests of
            // those nodes match; styles without a config node never match one another.
            return styleHash != null && Arrays.equals(styleHash, ((Style)attr).styleHash);
        }
        return false;
    }
    
    /**
     * Sets a "self" attribute into the specified attribute set in order to associate it to this style. The self
     * attribute is referenced by <code>SELF_ATTR_KEY</code> which has the object representation of this style as its
     * attribute value.
     * <p>
     * This is done by attaching an object-indirection containing a reference to <code>this</code>.
     * </p>
     * 
     * @param as the attribute set in which to put the "self" attribute (SELF_ATTR_KEY).
     */
    public void setSelfAttribute(MutableAttributeSet as) {
        // A new StyleRef is stored on each call; since all StyleRefs are equal, this does not
        // change equality of the target set.
        as.addAttribute(SELF_ATTR_KEY, new StyleRef(this));
    }    
}
