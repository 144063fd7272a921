/*
 * Reports whether a name occurs anywhere in a slice tree. The tree is given by its root, and the
 * search compares names depth-first with exact equals. The public check validates its input, then
 * tests the root and its two children before recursing through the private helper. It also stores
 * the given root in a field.
 */
package com.evtator.client.uisupport.xmleditor2.widgets.util;

import com.evtator.support.util.DetailException;
import com.evtator.support.util.LocalizableMessage;

public class SliceTreeWalkerUtil
{
  private Slice rootSlice = null;
    
  private Slice getRootSlice()
  {
    return rootSlice;
  }
  
  private void setRootSlice(Slice rootSlice)
  {
    this.rootSlice = rootSlice;
  }
  
  public boolean treeContainsSliceName(String name, Slice rootSlice){
    if(rootSlice == null){
      throw new DetailException(
          new LocalizableMessage(
              getClass(),
              "Given slice must not be null.")
      );
    }

    // A child slice is rejected so that the search always starts from the whole tree.
    if(!rootSlice.isRoot()){
      throw new DetailException(
          new LocalizableMessage(
              getClass(),
              "Given slice is not a root slice. Name of the slice provided: " + rootSlice.getName())
      );
    }
    // An empty name is answered with false without walking the tree.
    if(name.equals("") || name.isEmpty())
      return false;
    
    setRootSlice(rootSlice);

      if(rootSlice.getName().equals(name))
        return true;
      else{
        if(rootSlice.hasChildren()){
          if(rootSlice.getFirstChild().getName().equals(name) || rootSlice.getSecondChild().getName().equals(name)){
            return true;
          }else{
            if(subtreeContainsSliceName(name, rootSlice.getFirstChild()) || subtreeContainsSliceName(name, rootSlice.getSecondChild()))
              return true;
          }
        }
        else return false;
      }
      
    return false;
    
  }
  
  /**
   * Only the descendants of the slice are compared, not the slice itself, because the caller has
   * already tested that name. For example, with children "b" and "c" where "c" has children "e"
   * and "f", searching "e" checks "b" and "c", then recurses into "c" and matches.
   */
  private boolean subtreeContainsSliceName(String name, Slice slice){
      if(slice.hasChildren()){
        if(slice.getFirstChild().getName().equals(name) || slice.getSecondChild().getName().equals(name)){
          return true;
        }else{
          if(subtreeContainsSliceName(name, slice.getFirstChild()) || subtreeContainsSliceName(name, slice.getSecondChild()))
            return true;
        }
      }else return false;
    
    return false;
  }
}
