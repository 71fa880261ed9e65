/*
 * Paints text over a JPEG background with GraphicsTools.paintTextOnBackground and reads the result
 * back, checking its size, that an untouched area keeps the background colour, and the JPEG
 * quantization table.
 */
package com.hp.ov.installer.externaltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGQTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraphicsToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAJpegOfTheGivenSizeOverTheBackground() throws Exception {
        File background = tmp.newFile("background.jpg");
        WriteSplashTest.writeJpeg(Color.BLUE, 200, 100, background);
        File output = new File(tmp.getRoot(), "painted.jpg");

        // The background is 200x100 and the output is asked for at 120x80, so the size checks show
        // that the output size comes from the last two arguments, not from the background.
        GraphicsTools.paintTextOnBackground("Hi", 5, 15, background.getPath(), 0, 0,
                output.getPath(), 120, 80);

        BufferedImage painted = ImageIO.read(output);
        assertEquals(120, painted.getWidth());
        assertEquals(80, painted.getHeight());
        // The pixel at 110,70 lies far from the text drawn near 5,15, so it shows the blue
        // background; the loose bounds allow for JPEG's colour error.
        Color corner = new Color(painted.getRGB(110, 70));
        assertTrue(corner.toString(), corner.getBlue() > 200 && corner.getRed() < 50);

        // Quality 1 scales every quantization step down to 1.
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpg").next();
        reader.setInput(ImageIO.createImageInputStream(output));
        IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(0)
                .getAsTree("javax_imageio_jpeg_image_1.0");
        // The first dqtable node carries the first quantization table as its user object.
        JPEGQTable table = (JPEGQTable) ((IIOMetadataNode) tree.getElementsByTagName("dqtable").item(0))
                .getUserObject();
        assertEquals(1, Arrays.stream(table.getTable()).max().getAsInt());
    }
}
