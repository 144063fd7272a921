/*
 * Scales a picture either to given pixel dimensions or by a factor, producing a "scale" op element
 * and a preview picture resized in the same proportion. In factor mode the target size is
 * recomputed from the passed picture on every call and written into widthPx and heightPx, so those
 * fields reflect the last picture seen. The preview is scaled by target over source full-size
 * pixels, keeping its own resolution relative to the full picture rather than taking the target
 * size.
 */
package com.evtator.client.support.pictureeditor;

import com.evtator.support.xml.AXml;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class ScaleOperation implements EditOperation {
   
   /**
    * Target full-size width in pixels; set once in pixel mode, overwritten on each call in factor
    * mode.
    */
   private int widthPx = 0;
   
   private int heightPx = 0;
   
   /**
    * Dpi written into the op and given to the new picture in place of the source's dpi.
    */
   private int dpi;

   private float scaleFactor = 0f;

   private boolean useScaleFactor = false;
   
   /**
    * Scale to pixel width and pixel height
    */
   public ScaleOperation(float widthPx, float heightPx, float dpi) {
      // Float inputs are rounded to whole pixels and dpi, e.g. 1499.6 becomes 1500.
      this.widthPx = Math.round(widthPx);
      this.heightPx = Math.round(heightPx);
      this.dpi = Math.round(dpi);      
   }

   /**
    * Scale by factor
    */
   public ScaleOperation(float scaleFactor, boolean scaleByFactor, int dpi) {
       this.scaleFactor = scaleFactor;
       this.dpi = dpi;
       useScaleFactor = true;
   }
   
   /* (non-Javadoc)
    * @see com.evtator.client.support.pictureeditor.EditOperation#createOpXml(com.evtator.client.support.pictureeditor.Picture)
    */
   public AXml createOpXml(Picture sourcePicture) {
       // Example: factor 0.5 on a 3000x2000 picture gives 1500x1000.
       if(useScaleFactor) {
           widthPx = Math.round(scaleFactor * sourcePicture.getWidth());
           heightPx = Math.round(scaleFactor * sourcePicture.getHeight());
       }       
       AXml opXml = AXml.createElement("op");
       opXml.put("@op", "scale");
       opXml.put("@recomputePicture", true);
       opXml.put("@targetWidth", widthPx);
       opXml.put("@targetHeight", heightPx);
       opXml.put("@dpi", dpi);
       return opXml;
   }
   
   /* (non-Javadoc)
    * @see com.evtator.client.support.pictureeditor.EditOperation#createTargetPicture(com.evtator.client.support.pictureeditor.Picture)
    */
   public Picture createTargetPicture(Picture sourcePicture) {       
       if(useScaleFactor) {
           widthPx = Math.round(scaleFactor * sourcePicture.getWidth());
           heightPx = Math.round(scaleFactor * sourcePicture.getHeight());
       }       
       Image sourcePreviewImage = sourcePicture.getPreviewImage();
       // The width and height ratios are separate, so pixel mode can change the aspect ratio. E.g.
       // 1500/3000 = 0.5 applied to a 300x200 preview gives 150x100.
       float scaleWidth = (float)widthPx / sourcePicture.getWidth();
       float scaleHeight = (float)heightPx / sourcePicture.getHeight();
       
       int previewWidth = Math.round(sourcePreviewImage.getWidth(null) * scaleWidth);
       int previewHeight = Math.round(sourcePreviewImage.getHeight(null) * scaleHeight);
       BufferedImage previewImage = new BufferedImage(previewWidth, previewHeight, BufferedImage.TYPE_INT_ARGB);

       Graphics2D g2 = previewImage.createGraphics();
       // Scaling the graphics maps the whole source preview onto the new buffer from 0,0.
       g2.scale(scaleWidth, scaleHeight);
       g2.drawImage(sourcePreviewImage, 0, 0, null);
       g2.dispose();
           
       // Full-size dimensions are rebuilt from the ratios, which gives back widthPx and heightPx
       // up to float rounding.
       int width = Math.round(sourcePicture.getWidth() * scaleWidth);
       int height = Math.round(sourcePicture.getHeight() * scaleHeight);
           
       return new Picture(previewImage, width, height, dpi);
   }

}
