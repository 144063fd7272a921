/*
 * Per-index page facts for a paged view: side, size in points, preview, section start and name,
 * plus page count and double-sidedness.
 */
package com.evtator.client.support.layouteditor.model;

public interface PageModel {

  public boolean isDoubleSided();
  public int getPageCount();
  public boolean isRightSidePage(int i);
  public double getPageWidthPt(int i);
  public double getPageHeightPt(int i);
  public Preview getPagePreview(int i);
  public boolean isSectionStart(int i);
  public String getSectionName(int i);

}
