package com.evtator.client.uisupport.xmleditor2.widgets.util;

import com.evtator.support.util.DetailException;
import com.evtator.support.util.LocalizableMessage;
import com.evtator.support.util.TypeConversion;
import com.evtator.support.xml.AXml;
import com.evtator.support.xml.CXml;
import com.evtator.support.xml.DXml;

import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Set;

/**
 * The <code> Slice </code> class represents a significant part of digital content, usually displayed as an image.
 *     It is either a vertical or a horizontal slice, represented as rectangle.
 * 
 *     Furthermore, a <code> Slice </code> itself can be divided into further sub slices.
 *     The children of a <code> Slice </code> can again be sliced up and so on.
 * 
 *     A {@link Slice} has either no children or exactly two.
 * 
 */
public class Slice
{
  private static final String SIZE_PIXEL_ATTRIBUTE = "size-pixel";
  private static final String HEIGHT_ATTRIBUTE = "height";
  private static final String WIDTH_ATTRIBUTE = "width";
  private static final String Y_ATTRIBUTE = "y";
  private static final String X_ATTRIBUTE = "x";
  private static final String DISTANCE_ATTRIBUTE = "distance";
  private static final String NAME_ATTRIBUTE = "name";
  private static final String TYPE_ATTRIBUTE = "slice-type";
  
  private static final String FIRST_CHILD_NAME_ATTRIBUTE ="firstChildName";
  private static final String SECOND_CHILD_NAME_ATTRIBUTE ="secondChildName";
  
  /**
   * Matched case-insensitively by isKnownAttribute; setXmlNode strips these from the stored node
   * because getXML and getEntireTreeAsXML write them fresh from the computed geometry.
   */
  private String[] KNOWN_ATTRIBUTES = { HEIGHT_ATTRIBUTE, WIDTH_ATTRIBUTE, Y_ATTRIBUTE, X_ATTRIBUTE,
      DISTANCE_ATTRIBUTE, NAME_ATTRIBUTE, TYPE_ATTRIBUTE, SIZE_PIXEL_ATTRIBUTE, FIRST_CHILD_NAME_ATTRIBUTE, SECOND_CHILD_NAME_ATTRIBUTE };
  
  /**
   * Enumeration that determines the type of the {@link Slice}
   */
  
  public enum SLICE_TYPE
  {
    VERTICAL, HORIZONTAL
  }
  
  /**
   * Enumeration that determines whether the {@link Slice} is a left, right, top or bottom slice of its parent
   * {@link Slice}.
   */
  
  public enum SLICE_POSITION
  {
    TOP, BOTTOM, LEFT, RIGHT
  }

  private String name = "";
  private SLICE_TYPE type = null;
  private SLICE_POSITION pos = null;
  /**
   * Stored as an absolute coordinate in root space, not relative to the parent;
   * getRelativeSlicePos subtracts the parent's x or y on every read.
   */
  private float absoluteSliceDistance = -1f;
  private Slice firstChild = null;
  private Slice secondChild = null;
  private Slice parentSlice = null;
  private float width = 0f;
  private float height = 0f;
  private AXml xmlNode = null;
  
  public static Slice createRootSlice(int width,int height){
    Slice root = new Slice(null, 0f, null);
    root.setName("root");

    root.setWidth(width);
    root.setHeight(height);
    
    return root;
  }
  
  /**
   * The scale factor is applied only to the distance of each child slice; width and height are
   * taken unscaled for the root.
   */
  public static Slice buildSliceTreeFromRootXML(AXml rootSliceNode,int width,int height,float scaleFactor){
    Slice rootSlice = createRootSlice(width, height);
    
    String rootName = rootSliceNode.getAttr(NAME_ATTRIBUTE);
    rootSlice.setName(rootName);
    
    // A deep clone is stored, so later stripping of known attributes and child slice elements in
    // setXmlNode leaves the caller's node intact.
    rootSlice.setXmlNode(rootSliceNode.cloneMutableDeep());
    
    attachChildNodes(rootSliceNode, rootSlice,scaleFactor);
    
    return rootSlice;
  }
   
  private static void attachChildNodes(AXml sliceNode, Slice parentSlice,float scaleFactor){
    int childCount = sliceNode.count("slice");

    // Enforces the binary-tree rule: a slice node must hold exactly zero or two slice children,
    // otherwise parsing fails.
    if(childCount!=0 && childCount!=2){
      throw new DetailException(new LocalizableMessage(
          null,
          "Invalid number of child nodes in slice node.")
        );
    }
    else if(childCount==0){
      /* Nothing more to do - method ends here*/
      return;
    }

    /* Get child slice nodes from XML */
    AXml sliceNode1 = sliceNode.findX("slice[1]");
    AXml sliceNode2 = sliceNode.findX("slice[2]");

    /* Build slices*/
    Slice childSlice1 = buildSlice(parentSlice,scaleFactor,sliceNode1.cloneMutableDeep());
    Slice childSlice2 = buildSlice(parentSlice,scaleFactor,sliceNode2.cloneMutableDeep());

    // Position follows the child's own type: a horizontal first child is LEFT, a vertical one is
    // TOP; the second child gets RIGHT or BOTTOM in the same way.
    SLICE_POSITION position = (childSlice1.getType()==SLICE_TYPE.HORIZONTAL)?SLICE_POSITION.LEFT:SLICE_POSITION.TOP;
    childSlice1.setPosition(position);

    position = (childSlice2.getType()==SLICE_TYPE.HORIZONTAL)?SLICE_POSITION.RIGHT:SLICE_POSITION.BOTTOM;
    childSlice2.setPosition(position);

    /* Attach child nodes */
    attachChildNodes(sliceNode1,childSlice1,scaleFactor);
    attachChildNodes(sliceNode2,childSlice2,scaleFactor);

    /* Set children in parent slice */
    parentSlice.setFirstChild(childSlice1);
    parentSlice.setSecondChild(childSlice2);
  }
  
  /**
   * Builds a slice out of the given XML and the related scale factor.
   * @param parentSlice the parent slice
   * @param scaleFactor a scale factor that is applied to the distance read from the XML
   * @param sliceNode an XML representation of the slice
   * @return the built slice
   */
  private static Slice buildSlice(Slice parentSlice,float scaleFactor, AXml sliceNode){
    String name = sliceNode.get("@"+NAME_ATTRIBUTE);
    String type = sliceNode.get("@"+TYPE_ATTRIBUTE).toUpperCase();
    // A missing or unparsable distance becomes -1, and setRelativeSlicePos then throws on the
    // negative value. Fractions are cut before scaling, for example 10.7 with scale 1.5 gives 10 *
    // 1.5 = 15.
    int pos = (int)TypeConversion.toFloat(sliceNode.get("@"+DISTANCE_ATTRIBUTE),-1);

    pos = (int)(pos * scaleFactor);
    
    // The absolute position is computed at construction from the parent's current x or y, so the
    // parent must already have its position set.
    Slice childSlice= new Slice(name,type,pos,parentSlice);

    childSlice.setXmlNode(sliceNode);
    return childSlice;
  }
  
  /**
   * Creates a new, empty {@link Slice} with the given type, slice distance and parent slice, which may be <code>
   * null</code>.
   * 
   * @param type
   * @param pos
   * @param parent
   */
  
  public Slice(SLICE_TYPE type,float pos,Slice parent){
    setType(type);
    setParentSlice(parent);
    // Must come after setParentSlice, because the conversion from relative to absolute position
    // reads the parent's coordinates.
    setRelativeSlicePos(pos);
    
    xmlNode = new CXml("slice");
  }

  /**
   * Creates a new {@link Slice} with the given name, type and position
   * 
   * @param name the name of the {@link Slice}
   * @param type a string representation of the slice type. Possible values: 'horizontal' and 'vertical'
   * @param pos the position of the {@link Slice} in relation to its parent
   * @param parentSlice The slice that is the parent of this slice. Null iff this is the root slice.
   */
  
  public Slice(String name,String type,int pos, Slice parentSlice){
    setName(name);
    
    if (type.equalsIgnoreCase("vertical"))
      setType(SLICE_TYPE.VERTICAL);
    else if (type.equalsIgnoreCase("horizontal"))
      setType(SLICE_TYPE.HORIZONTAL);
    else
      throw new DetailException(
          new LocalizableMessage(
              this.getClass(),
              "Invalid string for slice type: " + type)
      );

    setParentSlice(parentSlice);
    setRelativeSlicePos(pos);
  }
  
  /**
   * Slices the slice just as the method <code> slice(SLICE_TYPE type) </code>.
   * Sets the given names for the resulting children slices.
   * 
   * @param type The type of the slices to be created
   * @param firstChildName The slice name for the first child slice
   * @param secondChildName The slice name for the second child slice
   */
  
  public void slice(SLICE_TYPE type, String firstChildName, String secondChildName){
    
    // Only the two new siblings are compared with each other; uniqueness across the whole tree is
    // not checked here.
    if(firstChildName.equals(secondChildName)){
      throw new DetailException(
          new LocalizableMessage(
              getClass(),
              "Duplicate names are not allowed for slices. Please chose a different name."
          )
      );
    }
    
    this.slice(type);
    
    getFirstChild().setName(firstChildName);
    getSecondChild().setName(secondChildName);
  }
  
  private void slice(SLICE_TYPE type){
    int pos = -1;
    
    // Splits at the midpoint, for example a width of 301 gives Math.round(150.5f) = 151.
    if(type == SLICE_TYPE.HORIZONTAL)
      pos = Math.round(getWidth() / 2);
    else
      pos = Math.round(getHeight() / 2);
    
    this.slice(type,pos);
  }
  
  /**
   * Slices the current slice horizontally or vertically depending the current slice type.
   * Two additional slices will be created that are children of the current <code> Slice </code>.
   * 
   * If the current slice type is not vertical, the new slices will be vertical.
   */
  
  public void slice(){
    if (getType() == SLICE_TYPE.VERTICAL)
      slice(SLICE_TYPE.HORIZONTAL);
    else
      slice(SLICE_TYPE.VERTICAL);
  }
  
  /**
   * Slices the slice just as the method slice() does.
   * The orientation of the newly created slice is determined by the orientation of this slice.
   * The position of the new slice is is determined by the value of the parameter.
   * 
   * @param pos
   */
  
  public void slice(int pos){
    // A root has no type of its own to flip, so the caller has to name the orientation.
    if(isRoot()){
      throw new DetailException(
          this.getClass(), 
          "This is the root slice. Please provide the slice type to be created (horizontal or vertical)."
      );
    }
    
    if (getType() == SLICE_TYPE.VERTICAL)
      slice(SLICE_TYPE.HORIZONTAL,pos);
    else
      slice(SLICE_TYPE.VERTICAL,pos);
  }
  
  /**
   * Slices the current slice horizontally or vertically.
   * The orientation of the new slices are determined by the type defined as parameter.
   * 
   * Two additional slices will be created that are children of the current <code> Slice </code>
   * 
   * @param type The type of the slices to be created.
   * @param pos the position at which the new slices will be created
   */
  
  public void slice(SLICE_TYPE type, float pos){
    // Both children get the same split distance; the first child uses it as its size, and the
    // second uses it as its offset and takes the remainder as its size.
    Slice child1 = new Slice(type,pos,this);
    Slice child2 = new Slice(type,pos,this);
    
    if (type == SLICE_TYPE.VERTICAL){
      child1.setPosition(SLICE_POSITION.TOP);
      child2.setPosition(SLICE_POSITION.BOTTOM);
    }else{
      child1.setPosition(SLICE_POSITION.LEFT);
      child2.setPosition(SLICE_POSITION.RIGHT);
    }                

    child1.setParentSlice(this);
    child2.setParentSlice(this);
    
    setFirstChild(child1);
    setSecondChild(child2);
  }
  
  /**
   * Returns a {@link java.awt.Rectangle} object with the corresponding values like the rectangle representing this
   * {@link Slice}.
   * 
   * @return the rectangle of this slice
   */
  
  public Rectangle getRectangle(){
    Rectangle rect = new Rectangle();
    
    rect.x = getX();
    rect.y = getY();
    
    rect.width = getWidth();
    rect.height = getHeight();
    
    return rect;
  }
  
  /**
   * Calculates and returns the x-coordinate of this {@link Slice}.
   * 
   * @return The x-coordinate of this {@link Slice} depending on the position in relation to the root slice.
   */

  public int getX(){
    if(isRoot())
      return 0;
    
    int x = -1;
    
    int parentX = getParentSlice().getX();
    
    // A vertical slice spans the parent's full width, so only horizontal slices shift in x.
    if(getType() == SLICE_TYPE.VERTICAL)/* this slice x = parent x*/
      x = parentX;
    else
    {
      if(getPosition() == SLICE_POSITION.LEFT)/* if slice is left half add nothing*/
        x = parentX;
      else
        x = (int)(parentX+getRelativeSlicePos());/* if slice is right part, add slice distance from parent*/
    }
    
    return x;
  }
  
  /**
   * Calculates and returns the y-coordinate of the rectangle representing the slice.
   * 
   * @return The y-coordinate depending on the position in relation to the root slice.
   */
  
  public int getY(){
    if(isRoot())
      return 0;
    
    int y = -1;
    
    int parentY = getParentSlice().getY();
    
    if(getType() == SLICE_TYPE.HORIZONTAL)/* this slice y = parent y*/
      y = parentY;
    else
    {
      if(getPosition() == SLICE_POSITION.TOP)/* if slice is top half add nothing*/
        y = parentY;
      else
        y = (int)(parentY+getRelativeSlicePos());/* if slice is bottom half, add slice distance from parent*/
    }
    
    return y;
  }
  
  /**
   * Calculates and returns the width for the slice.
   * 
   * @return The width of the slice
   */
  
  public int getWidth(){
    if(isRoot())
      return (int)width;
    
    int width = -1;
    
    // The pos checked here is the SLICE_POSITION field, not a coordinate. A horizontal slice that
    // is neither LEFT nor RIGHT, for example one built by the public constructor without a
    // position, throws.
    if (type == SLICE_TYPE.VERTICAL)
      width = parentSlice.getWidth();
    else{
      if (pos == SLICE_POSITION.LEFT)
        width = (int)getRelativeSlicePos();
      else if (pos == SLICE_POSITION.RIGHT)
        width = (int)(parentSlice.getWidth() - getRelativeSlicePos());
      else
        throw new DetailException(null);
    }
    
    return width;
  }
  
  /**
   * Calculates and returns the height for the rectangle.
   * 
   * @return The height of the slice
   */
  
  public int getHeight(){
    if(isRoot())
      return (int)height;
    
    int height = -1;
    
    if (type == SLICE_TYPE.HORIZONTAL)
      height = parentSlice.getHeight();
    else{
      if (pos == SLICE_POSITION.TOP)
        height = (int)getRelativeSlicePos();
      else if (pos == SLICE_POSITION.BOTTOM)
        height = (int)(parentSlice.getHeight() - getRelativeSlicePos());
      else
        throw new DetailException(
            this.getClass(),
            "Invalid parameter found in position: " + pos);
    }
    
    return height;
  }
  
  public String getName(){
    return name;
  }
  
  public void setName(String name){
    this.name  = name;
  }
  
  private void setPosition(SLICE_POSITION pos){
    this.pos = pos;
  }
  
  public SLICE_POSITION getPosition(){
    return pos;
  }
  
  /**
   * This method sets the width only if this slice is a <b> root slice </b>.
   * An exception will be thrown if this method is invoked for slices that are not root slices.
   * 
   * @param width The width that this root slice will have.
   */
  
  public void setWidth(float width){
    if(isRoot())
      this.width = width;
    else
      throw new DetailException(
          new LocalizableMessage(
              getClass(),
              "The parameter width can only be set for root slices.")
      );
  }
  
  /**
   * This method sets the height only if this slice is a <b> root slice </b>.
   * An exception will be thrown if this method is invoked for slices that are not root slices.
   * 
   * @param height The height that this root slice will have.
   */
  
  public void setHeight(float height){
    if(isRoot())
      this.height = height;
    else
      throw new DetailException(
          new LocalizableMessage(
              getClass(),
              "The parameter height can only be set for root slices.")
      );
  }
  
  /**
   * Creates and returns a slice in its XML representation.
   * The returned XML is based on a copy of the stored XML node, if any.
   * 
   * @param scaleFactor This scale factor is applied on the values for x, y, distance, height and width of the resulting XML.
   * @return the XML representation of this slice without child slices
   */
    
  public AXml getXML(float scaleFactor)
  {
    AXml xml = null;
    
    if (xmlNode != null) {
      xml = xmlNode.cloneMutableDeep();
    } else {
      xml = new CXml("slice");
    }
    
    xml.setAttr(NAME_ATTRIBUTE, getName());
    
    String type = "";
    
    if (getType() != null)
    {
      type = getType().toString();
    }
    
    xml.setAttr(TYPE_ATTRIBUTE, type.toLowerCase());
    // Distance, position and size are scaled, but size-pixel keeps the unscaled distance,
    // truncated.
    xml.setAttr(DISTANCE_ATTRIBUTE, Math.round(getRelativeSlicePos() * scaleFactor));
    
    xml.setAttr(X_ATTRIBUTE, Math.round(getX() * scaleFactor));
    xml.setAttr(Y_ATTRIBUTE, Math.round(getY() * scaleFactor));
    
    xml.setAttr(WIDTH_ATTRIBUTE, Math.round(getWidth() * scaleFactor));
    xml.setAttr(HEIGHT_ATTRIBUTE, Math.round(getHeight() * scaleFactor));
    
    xml.setAttr(SIZE_PIXEL_ATTRIBUTE, (int)getRelativeSlicePos());
    
    return xml;
  }
  
  /**
   * Creates and returns a slice in a new XML representation.
   * The returned XML representation is just used for drawing this slice as rectangle.
   * The returned XML will therefore not contain any inner slices.
   * 
   * @return the XML with the pixel coordinates and size of this slice
   */
  
  public AXml getRectangleXML()
  {
    AXml xml = new CXml("slice");
    
    xml.appendAttribute("width-pixel", getWidth());
    xml.appendAttribute("height-pixel", getHeight());
    
    xml.appendAttribute("x-pixel", getX());
    xml.appendAttribute("y-pixel", getY());
    
    return xml;
  }
  
  /**
   * Deletes the {@link Slice}s child slices regardless of whether they have children themselves.
   */
  
  public void deleteChildSlices(){
    firstChild = null;
    secondChild = null;
  }
  
  /**
   * Deletes the {@link Slice}s child slices only if neither of them has children.
   * 
   * @return <code> Boolean </code> indicating whether the child slices were deleted.
   * Returns
   *    true if neither the first child nor the second child have children.
   *    false if the first child or the second child have children.
   * 
   * In case of failed deletion, this method will not delete any child slice.
   */
  
  public boolean deleteChildSlicesSafely(){
    // Throws a NullPointerException when this slice has no children.
    if(firstChild.hasChildren() || secondChild.hasChildren())
      return false;/* Don't delete anything*/
    
    firstChild = null;
    secondChild = null;
    
    return true;
  }
  
  /**
   * 
   * @return <code> true </code> if { @link this} is a root slice, <code> false </code> otherwise.
   */
  
  public boolean isRoot(){
    return getParentSlice()==null;
  }
  
  /**
   * 
   * @return <code> true </code> if <code> !hasChildren() </code>, <code> false </code> otherwise
   */
  
  public boolean isLeaf(){
    return !hasChildren();
  }
  
  /**
   * Indicates whether this slice is further divided or not.
   * 
   * @return <code> true </code> if this slice has children, <code> false </code> otherwise.
   */
  
  public boolean hasChildren(){
    if(firstChild != null && secondChild != null)
      return true;
    
    return false;
  }
  
  /**
   * Tests if this slice contains the point (x,y)
   * 
   * @param x the x coordinate of the point to be tested
   * @param y the y coordinate of the point to be tested
   * @return true if this slice contains the given point, otherwise false
   */
  
  public boolean containsPoint(int x, int y)
  {
    int lowerLimitX = getX();
    int upperLimitX = lowerLimitX + getWidth();
    
    int lowerLimitY = getY();
    int upperLimitY = lowerLimitY + getHeight();
    
    // Both bounds are inclusive, so a point on the shared edge between two siblings is contained
    // in both.
    if (x < lowerLimitX || x > upperLimitX) {
      return false;
    } 
    if (y < lowerLimitY || y > upperLimitY) {
      return false;
    }
    return true;
  }
  
  /**
   * Creates an XML representation of the entire {@link Slice}-tree, defined by the current
   * {@link Slice}.
   * 
   * Creating child nodes and returning the entire XML-tree only works if the size of the current root
   * slice is defined correctly. The root slice does not have a parent its size and coordinates
   * cannot be calculated relatively. This only works if the methods setWidth() and setHeight() have been called.
   * 
   * @param scaleFactor This scale factor is applied on the values for x, y, distance, height and width of the resulting XML
   * 
   * @return An XML representation of the entire tree.
   */
  
  public AXml getEntireTreeAsXML(float scaleFactor)
  {
    AXml tree = null;
    
    try
    {
      tree = getXML(scaleFactor);
      
      if (this.hasChildren())
      {
        Slice firstChild = this.getFirstChild();
        Slice secondChild = this.getSecondChild();
        
        String firstChildName = firstChild.getName();
        String secondChildName = secondChild.getName();
        
        // Child names are written to the parent node as well as to each child, so the split can be
        // read without descending.
        tree.setAttr(FIRST_CHILD_NAME_ATTRIBUTE, firstChildName);
        tree.setAttr(SECOND_CHILD_NAME_ATTRIBUTE, secondChildName);
        
        AXml firstChildXml = firstChild.getEntireTreeAsXML(scaleFactor);
        AXml secondChildXml = secondChild.getEntireTreeAsXML(scaleFactor);
        
        tree.appendChild(firstChildXml);
        tree.appendChild(secondChildXml);
      }
      
    }catch(Exception ex){
      throw new DetailException(
          new LocalizableMessage(
              this.getClass(),
              "Error while to create slice tree in XML: " + ex.getMessage())
          );
    }
    
    return tree;
  }
  
  @Override
  public String toString(){
    String str = "";
    
    str += "Slice name = " + getName() + "; ";
    str += "x = " + getX() + "; ";
    str += "y = " + getY() + "; ";
    str += "width = " + getWidth() + "; ";
    str += "height = " + getHeight() + "; ";
    str += "split position = " + getRelativeSlicePos() + "; ";
    str += "slice type = " + getType() + "; ";
    str += "slice position = " + getPosition() + ";\n";
    
    str += "\tisRoot = " + isRoot() + "; ";
    str += "\tisLeaf = " + isLeaf() + "; ";
    str += "hasChildren = " + hasChildren() + "; ";
    
    if (hasChildren()){
      str += "first child's name = " + getFirstChild().getName() + "; ";
      str += "second child's name = " + getSecondChild().getName() + "; ";
    }
    
    return str;
  }
  
  /**
   * Searches the entire {@link Slice}-tree for a slice with the given name.
   * 
   * @param name The name of the slice that will be returned.
   * 
   * @return The slice in the slice tree that matches with the given name or null if no match could be found.
   */
  
  public Slice getDescendentByName(String name){
    if(!hasChildren())
      return null;
    
    // Compares names from the children downward, so a match on this slice itself is never
    // returned. Calls name.equals on each child's name, so a null child name throws.
    if(firstChild.getName().equals(name))
      return firstChild;
    else if(secondChild.getName().equals(name))
      return secondChild;
    else{
      Slice matchingDescendentFromFirstChild = firstChild.getDescendentByName(name);
      
      if(matchingDescendentFromFirstChild != null)
        return matchingDescendentFromFirstChild;
      
      Slice matchingDescendentFromSecondChild = secondChild.getDescendentByName(name);
      
      if(matchingDescendentFromSecondChild != null)
        return matchingDescendentFromSecondChild;
    }
    
    return null;
  }  
 
  public SLICE_TYPE getType()
  {
    return type;
  }
  
  public void setType(SLICE_TYPE type)
  {
    this.type = type;
  }
  
  public float getAbsoluteSlicePos()
  {
    return absoluteSliceDistance;
  }
  
  public void setAbsoluteSlicePos(float pos)
  {
    // Zero is allowed; only negative values are rejected.
    if(pos < 0)
      throw new DetailException(
          new LocalizableMessage(
              getClass(),
              "Value for position must not be negative. Value provided: " + pos)
      );
    
    absoluteSliceDistance = pos;
  }
  
  /**
   * Calculates the distance of the slice (length of the slash) in relation to the upper-left end of the parent slice.
   * @return the slice distance relative to the parent slice
   */
  
  public float getRelativeSlicePos()
  {
    float relPos = -1;
    
    if(isRoot())
      return getAbsoluteSlicePos();
    
    // The absolute position of a vertical slice lies on the y axis, and that of a horizontal slice
    // on the x axis.
    if(type == SLICE_TYPE.VERTICAL)
      relPos = getAbsoluteSlicePos() - getParentSlice().getY();
    else
      relPos = getAbsoluteSlicePos() - getParentSlice().getX();
    
    return relPos;
  }

  /**
   * Sets the slice distance relative to the parent slice and stores it as absolute position.
   * 
   * @param relativeSlicePos
   */
  
  public void setRelativeSlicePos(float relativeSlicePos)
  {
    if(relativeSlicePos < 0)
      throw new DetailException(
          new LocalizableMessage(
              getClass(),
              "Value for position must not be negative. Value provided: " + relativeSlicePos)
      );
    
    float absPos = -1;
    
    if(isRoot()){
      // A root has no parent to offset from, so the relative and absolute positions are the same.
      setAbsoluteSlicePos(relativeSlicePos);
      return;
    }
    
    if(type == SLICE_TYPE.VERTICAL)
      absPos = getParentSlice().getY() + relativeSlicePos;
    else
      absPos = getParentSlice().getX() + relativeSlicePos;
    
    setAbsoluteSlicePos(absPos);
  }
  
  public Slice getFirstChild()
  {
    return firstChild;
  }
  
  public void setFirstChild(Slice firstChild)
  {
    this.firstChild = firstChild;
  }
  
  public Slice getSecondChild()
  {
    return secondChild;
  }
  
  public void setSecondChild(Slice secondChild)
  {
    this.secondChild = secondChild;
  }
  
  public Slice getParentSlice()
  {
    return parentSlice;
  }
  
  public void setParentSlice(Slice parentSlice)
  {
    this.parentSlice = parentSlice;
  }

  /**
   * Returns the sister/twin slice of this {@link Slice}, i.e. the other child slice of the parent slice. This only
   * works if the parent slice exists and has two children nodes.
   * 
   * @return the sister/twin slice of this
   */
  
  public Slice getSibling()
  {
    Slice firstChild = getParentSlice().getFirstChild();
    
    // Siblings are identified by name, so two siblings with the same name would both resolve to
    // the second child.
    if(firstChild.getName().equals(getName()))
      return getParentSlice().getSecondChild();
    else
      return getParentSlice().getFirstChild();
  }

  /**
   * Replaces this slice with replacementSlice. The slice type and slice position of this are set on
   * replacementSlice. The position of this within the hierarchy (parent) will also be reflected in replacementSlice.
   * 
   * @param replacementSlice
   */
  public void replaceWith(Slice replacementSlice)
  {
    replacementSlice.setType(getType());
    replacementSlice.setPosition(getPosition());

    if (!this.isRoot()) {
      Slice parent = getParentSlice();

      replacementSlice.setParentSlice(parent);
      // Reuses this slice's relative distance against the same parent, so the absolute position
      // carries over.
      replacementSlice.setRelativeSlicePos(getRelativeSlicePos());

      // The slot is chosen by name match against the first child; the replacement's own children
      // are kept as they are.
      if (parent.getFirstChild().getName().equals(getName()))
        parent.setFirstChild(replacementSlice);
      else
        parent.setSecondChild(replacementSlice);
      
    }else{
      /* special case for root*/
      replacementSlice.setParentSlice(null);
      // Works only because the parent was set to null just before, since setHeight and setWidth
      // throw for non-root slices.
      replacementSlice.setHeight(getHeight());
      replacementSlice.setWidth(getWidth());
    }
  }
  
  /**
   * Slices the current slice horizontally or vertically at a given position.
   * The orientation of the new slices are determined by the type defined as parameter.
   * 
   * Two additional slices will be created that are children of the current <code> Slice </code>
   * 
   * @param type The type of the slices to be created.
   * @param pos the position at which the new slices will be created
   * @param firstChildName the name for the first child slice
   * @param secondChildName the name for the second child slice
   */
  
  public void slice(SLICE_TYPE type, float pos, String firstChildName, String secondChildName){
    // First splits at the midpoint, then moves both children to the given relative distance.
    slice(type, firstChildName, secondChildName);
    
    getFirstChild().setRelativeSlicePos(pos);
    getSecondChild().setRelativeSlicePos(pos);
  }
  
  /**
   * Expects this slice to have children, otherwise it throws a NullPointerException. A leaf
   * directly below is added once; deeper leaves are gathered recursively.
   */
  public Set<Slice> getAllLeaveSlices(){
    Set<Slice> leaveSlices = new HashSet<Slice>();
    
    Slice firstChild = getFirstChild();
    Slice secondChild = getSecondChild();
    
    if(firstChild.isLeaf())
      leaveSlices.add(firstChild);
    else
      leaveSlices.addAll(firstChild.getAllLeaveSlices());
    
    if(secondChild.isLeaf())
      leaveSlices.add(secondChild);
    else
      leaveSlices.addAll(secondChild.getAllLeaveSlices());
    
    return leaveSlices;
  }
  
  /**
   * Retrieves and returns the <b> first </b> child slice matching the given name.
   * Exactly one child slice should exist, as duplicate names for slices are not allowed within one slices tree.
   * 
   * In case no child with given name exists, <code> null</code> will be returned.
   * 
   * @param name The name of the child slice to be returned
   * @return A child slice of the current slice matching the function parameter, null if no such slice exists
   */
  
  public Slice getChildSliceByName(String name){
    // Throws a NullPointerException when this slice has no children.
    if(getFirstChild().getName().equals(name))
      return getFirstChild();
    
    if(getSecondChild().getName().equals(name))
      return getSecondChild();
    
    return null;
  }

  public void setXmlNode(AXml node)
  {
    // Pending changes are applied before attributes and children are stripped, so nothing removed
    // here can reappear later.
    DXml.applyChangesRecursive(node);
    DXml.removeFlagsRecursive(node);

    for (String name : node.getAttrNames()) {
      // Namespace declarations and geometry attributes are removed because getXML rewrites the
      // geometry.
      if (name.startsWith("xmlns:") || isKnownAttribute(name))
        node.setAttr(name, null);
    }
    // Child slice elements are removed so each node holds only its own data, and the tree
    // structure lives in the Slice objects.
    while (node.find("slice") != null)
      node.remove("slice");

    this.xmlNode = node;
  }
  
  private boolean isKnownAttribute(String attrName){
    for(String attr:KNOWN_ATTRIBUTES){
      if(attrName.equalsIgnoreCase(attr))
        return true;
    }
    
    return false;
  }
  
  public AXml getXmlNode()
  {
    return xmlNode;
  }
  
  /**
   * Replaces the stored XML node with an empty slice node.
   */
  public void clearXmlNode()
  {
    xmlNode = new CXml("slice");
  }
}
