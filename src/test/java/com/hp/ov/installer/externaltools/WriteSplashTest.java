/*
 * Runs WriteSplash in a child JVM against a folder holding splash.jpg and splash.xml, and checks
 * where the painted JPEG goes, its size, and that the title colour appears where splash.xml places
 * it. Missing usage arguments and bad XML values end with exit 100. readInXml is called directly
 * to show that it returns a node or a number, depending on the XPath expression.
 */
package com.hp.ov.installer.externaltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.dom4j.Node;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hp.ov.Programs;

public class WriteSplashTest {

    private static final String MAIN = "com.hp.ov.installer.externaltools.WriteSplash";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A splash folder with a white 500x300 splash.jpg and a splash.xml for a dark red bold title
     * with its baseline at 20,120.
     */
    private File splashDir() throws Exception {
        File dir = tmp.newFolder();
        writeJpeg(Color.WHITE, 500, 300, new File(dir, "splash.jpg"));
        Files.writeString(new File(dir, "splash.xml").toPath(),
                "<splash><title><color r=\"200\" g=\"0\" b=\"0\"/>"
                + "<font name=\"SansSerif\" size=\"40\" style=\"1\"/>"
                + "<position x=\"20\" y=\"120\"/></title></splash>");
        return dir;
    }

    /**
     * Package-private and static, so GraphicsToolsTest uses it too for its background.
     */
    static void writeJpeg(Color colour, int width, int height, File file) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        ImageIO.write(image, "jpg", file);
    }

    /**
     * Whether the title's line, from its baseline up by the font size, holds the title's red.
     */
    private static boolean hasTitle(BufferedImage image) {
        // The search covers x from 20, the title's x, to 249, and rows 85 to 119, just above the
        // baseline at 120. It stops at the first pixel that is strongly red with little green and
        // blue, as the 200,0,0 title still is after JPEG compression.
        for (int x = 20; x < 250; x++) {
            for (int y = 85; y < 120; y++) {
                Color c = new Color(image.getRGB(x, y));
                if (c.getRed() > 150 && c.getGreen() < 60 && c.getBlue() < 60) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void paintsTheTitleIntoTheOutputOrInPlace() throws Exception {
        File dir = splashDir();
        // The out folder does not exist yet, so the program must create it to write there.
        File output = new File(dir, "out/splash.jpg");
        Programs.Result written = Programs.run(Map.of(), MAIN,
                "-application", "MMMM", "-splashdir", dir.getPath(), "-output", output.getPath());
        assertEquals(written.output, 0, written.exit);
        BufferedImage painted = ImageIO.read(output);
        // The result is 438x233, not the 500x300 of splash.jpg.
        assertEquals(438, painted.getWidth());
        assertEquals(233, painted.getHeight());
        assertTrue(hasTitle(painted));

        // Started in dir, so the relative output name bare.jpg lands in dir.
        Programs.Result bare = Programs.runIn(dir, Map.of(), MAIN,
                "-application", "MMMM", "-splashdir", dir.getPath(), "-output", "bare.jpg");
        assertEquals(bare.output, 0, bare.exit);
        assertTrue(hasTitle(ImageIO.read(new File(dir, "bare.jpg"))));

        // Without -output the painted image replaces splash.jpg itself.
        assertEquals(0, Programs.run(Map.of(), MAIN, "-application", "MMMM", "-splashdir", dir.getPath()).exit);
        BufferedImage inPlace = ImageIO.read(new File(dir, "splash.jpg"));
        assertEquals(438, inPlace.getWidth());
        assertTrue(hasTitle(inPlace));
    }

    @Test
    public void usageAndInputErrorsExit100() throws Exception {
        File dir = splashDir();
        // -application is missing here.
        assertEquals(100, Programs.run(Map.of(), MAIN, "-splashdir", dir.getPath()).exit);

        // A colour value that is not a number is an input error with the same exit status.
        Files.writeString(new File(dir, "splash.xml").toPath(), "<splash><title><color r=\"x\"/></title></splash>");
        assertEquals(100, Programs.run(Map.of(), MAIN, "-application", "A", "-splashdir", dir.getPath()).exit);
    }

    @Test
    public void readInXmlSelectsAttributesAndNumbers() throws Exception {
        String config = new File(splashDir(), "splash.xml").getPath();
        WriteSplash splash = new WriteSplash();
        assertEquals("200", ((Node) splash.readInXml(config, "//splash/title/color/@r")).getText());
        // count() yields a number: title has three children, color, font and position.
        assertEquals(3, ((Number) splash.readInXml(config, "count(//splash/title/*)")).intValue());
    }
}
