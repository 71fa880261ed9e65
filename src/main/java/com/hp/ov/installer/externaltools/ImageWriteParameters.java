package com.hp.ov.installer.externaltools;

import java.util.Locale;

import javax.imageio.plugins.jpeg.JPEGImageWriteParam;

/**
 * JPEG write parameters that start at quality 1.0 and reject any quality outside the range 0 to 1.
 */
public class ImageWriteParameters extends JPEGImageWriteParam {

  private float compressionQuality; // Hides the super's, which setCompressionQuality also sets

  ///////////////////////////////////////////////////////////////////////////
  // parms      : none
  // return     : none
  // Desc       : Constructor
  ///////////////////////////////////////////////////////////////////////////
  public ImageWriteParameters() {
    // Initialize the parent class with the system's default locale.
    super(Locale.getDefault());

    // Sets the compression quality to the maxiumum JPEG compression quality.
    setCompressionQuality(1.0F);
  }

  ///////////////////////////////////////////////////////////////////////////
  // parms      : quality
  // return     : none
  // Desc       : Set's the compression quality to the float value specified.
  //              Valid compression values range from 0.0 (aggressive compression)
  //              to 1.0 (no compression). Not all codecs support compression.
  ///////////////////////////////////////////////////////////////////////////
   public void setCompressionQuality(float quality) {
		// Only the range is checked, and the bounds 0 and 1 are themselves accepted.
		if (quality < 0.0F || quality > 1.0F) {
       throw new IllegalArgumentException("Quality out-of-bounds!");
    }
    // The stored value is the inverse scaled to 256. For example, 1.0 gives 0, 0.5 gives 128 and
    // 0.0 gives 256.
    compressionQuality = 256.0F - (quality * 256.0F);
    // The writer reads the super's field. It is set directly, since the constructor calls this
    // before the compression mode is explicit and the super's setter would throw.
    super.compressionQuality = quality;
  }
}
