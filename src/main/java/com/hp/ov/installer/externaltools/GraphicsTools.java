/*
 * Renders one line of text over a background image on an RGB canvas of a given size, and writes
 * the result as a JPEG file. The short overload fills in the generic font (plain SansSerif, size
 * 10) and black, then delegates to the full overload. Exceptions raised while rendering or writing
 * are printed to standard error and not rethrown, so callers see no failure even though the
 * signature declares throws Exception. Font name and size come from static fields through getters,
 * while the HTML size is a separate fixed value.
 */
package com.hp.ov.installer.externaltools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

public class GraphicsTools {

    private static String globalFontname = "SansSerif";
    private static int globalFontsize = 10;

    public static void paintTextOnBackground(String text, int xPosition,
						    				 int yPosition,
							    			 String background,
								    		 int bkXPosition,
									    	 int bkYPosition,
        							    	 String newjpgimage,
										     int imageWidth,
										     int imageHeight) throws Exception {

	  paintTextOnBackground(text, getGenericFont(), Color.BLACK, xPosition, yPosition, background,
    						bkXPosition, bkYPosition, newjpgimage, imageWidth, imageHeight);
    }
    
    public static void paintTextOnBackground(String text,
    									     Font textFont,
    									     Color textColor,
                                             int xPosition,
                                             int yPosition,
                                             String background,
                                             int bkXPosition,
                                             int bkYPosition,
                                             String newjpgimage,
                                             int imageWidth,
                                             int imageHeight) throws Exception {

        try {

            // A new TYPE_INT_RGB image starts all black, so any area the background does not cover
            // stays black, and any part of it that falls outside the canvas is clipped.
            BufferedImage renderImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
            Graphics g = renderImage.createGraphics();

            // Load the background image
            ImageIcon im = new ImageIcon(background);
            // ImageIcon waits until the image has loaded, so a null observer is enough for the
            // drawing to be complete.
            g.drawImage(im.getImage(), bkXPosition, bkYPosition, null);

            // Add the text
            g.setColor(textColor);
            g.setFont(textFont);
            // The y coordinate is the text baseline, so with y = 10 and a 10-point font the glyphs
            // rise almost to the top edge.
            g.drawString(text, xPosition, yPosition);

            // Format the image as a JPEG image file.
 			ImageWriter writer = null;
    		// The first JPEG writer that ImageIO has registered is used.
    		Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("jpg");
			if (iter.hasNext()) {
				writer = iter.next();
     		}
     			
      		// Prepare output file
			ImageOutputStream ios = ImageIO.createImageOutputStream(new File(newjpgimage));
			writer.setOutput(ios);
			
			// Set the compression quality
			ImageWriteParam iwparam = new ImageWriteParameters();
			// Explicit mode lets the quality set through the parameter object take effect, and 1
			// asks for the highest JPEG quality, the same value the ImageWriteParameters
			// constructor already sets.
			iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			iwparam.setCompressionQuality(1);
        
  			// Write the image
      		writer.write(null,new IIOImage(renderImage, null, null), iwparam);

      		// Cleanup
      		ios.flush();
      		// Flushing before close ensures that the buffered JPEG bytes reach the file, and
      		// dispose releases the writer's resources.
      		writer.dispose();
      		ios.close();

		} catch (IOException ioe) {
			System.err.println("IO Exception Occured while creating the new JPEG image");
			ioe.printStackTrace();
        } catch (Exception e) {
  			System.err.println("Exception Occured while creating the new JPEG image");
			e.printStackTrace();
        }

    }

	public static int getFontSize() {
		return globalFontsize;
	}

	/**
	 * This is a fixed HTML size step and does not follow globalFontsize.
	 */
	public static int getHTMLFontSize() {
		return 3;
	}

	public static String getFontName() {
		return globalFontname;
	}

	/**
	 * Builds a new Font on each call from the static name and size, which by default gives plain
	 * SansSerif at size 10.
	 */
	public static Font getGenericFont() {
		return new Font(getFontName(), Font.PLAIN, getFontSize());
	}

} // End Class
