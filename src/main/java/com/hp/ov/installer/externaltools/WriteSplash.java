/*
 * Command-line tool that stamps an application title onto a splash background image. main runs
 * HandleArguments first, which resolves the splash directory, the background file and the output
 * file, and then Run, which reads title colour, font and position from splash.xml and renders the
 * result through GraphicsTools. When the output path equals the background, it writes to a temp
 * file and then swaps it into place. Failures print a message and exit: 100 through Usage, 200
 * while writing the image, 301 while preparing the output.
 */
package com.hp.ov.installer.externaltools;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class WriteSplash {

    private String applicationTitle = "";
    private String applicationXMLFile = "";
    private String splashDir = "";
    private File splashBackgroundFile;
    private File modifiedSplashBackgroundFile;
    private String outputFile;
    /**
     * Set by createTempFile, and read by Run to decide whether the temp output must replace the
     * original background.
     */
    private static boolean usingTempFile = false;

    /**
     * These are the defaults kept when splash.xml lacks the matching element: bold 12-point in the
     * GraphicsTools font, black, at (10, 10).
     */
    private Font titleFont = new Font(GraphicsTools.getFontName(), Font.BOLD, 12);
    private Color titleColor = Color.BLACK;
    private int titlePositionX = 10;
    private int titlePositionY = 10;

    /**
     * HandleArguments must come first, because Run dereferences the files it sets.
     */
    public static void main(String[] args) {
        WriteSplash theApp = new WriteSplash();
        theApp.HandleArguments(args);
        theApp.Run();
    }

    public void Run() {

        // Read splash config file
        readSplashConfig();

        // Paint the title onto the background
        try {
            // The canvas is fixed at 438 by 233, with the background at its origin, so a larger
            // background is clipped.
            GraphicsTools.paintTextOnBackground(
                    applicationTitle, titleFont, titleColor, titlePositionX, titlePositionY,
                    splashBackgroundFile.getAbsolutePath(),
                    0, 0,
                    modifiedSplashBackgroundFile.getAbsolutePath(),
                    438, 233);
            // The original is deleted before the rename, because File.renameTo is not guaranteed
            // to replace an existing target.
            if (usingTempFile) {
                if (!splashBackgroundFile.delete()) {
                    System.err.println("Problem writing image (d).");
                    System.exit(200);
                }
                if (!modifiedSplashBackgroundFile.renameTo(splashBackgroundFile)) {
                    System.err.println("Problem writing image (w).");
                    System.exit(200);
                }
                // Repoints the field at the final path, so the report below checks and prints the
                // replaced background rather than the temp name.
                modifiedSplashBackgroundFile = new File(splashBackgroundFile.getAbsoluteFile().toString());
            }
        } catch (Exception e) {
            System.err.println("Problem writing image.");
            e.printStackTrace();
            System.exit(200);
        }

        // Report
        if (!modifiedSplashBackgroundFile.exists())
            System.out.println("****      FAILED TO WRITE    : " + modifiedSplashBackgroundFile.getAbsolutePath());
        else
            System.out.println("****      SUCCESSFULLY WROTE : " + modifiedSplashBackgroundFile.getAbsolutePath());

        System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++++");
    }

    ///////////////////////////////////////////////////////////////////////////
    // parms   : command line arguments
    // Notes   : recognized arguments: -application ARG
    //                                 -splashdir   ARG
    //                                 -output      ARG
    ///////////////////////////////////////////////////////////////////////////
    public void HandleArguments(String arguments[]) {
        // A value flag counts only when another argument follows it. The value is not skipped, so
        // it is tested as a flag too: "-application -output x" sets the title to "-output" and
        // then the output to "x". A later repeat of a flag overrides an earlier one, and unknown
        // arguments are ignored.
        for (int i = 0; i < arguments.length; i++) {
            // Usage exits the VM, so a help flag ends processing immediately with status 100.
            if (arguments[i].equals("-?") || arguments[i].equals("-help") || arguments[i].equals("-HELP")) {
                // usage
                Usage();
            } else if (arguments[i].equals("-application") && i + 1 < arguments.length) {
                applicationTitle = arguments[i + 1];
            } else if (arguments[i].equals("-splashdir") && i + 1 < arguments.length) {
                splashDir = arguments[i + 1];
            } else if (arguments[i].equals("-output") && i + 1 < arguments.length) {
                outputFile = arguments[i + 1];
            }
        }
        // sanity check arguments and state
        if (applicationTitle.equals("")) {
            System.out.println("ERROR : Please specify an application title.");
            Usage();
        }
        if (splashDir == null || splashDir.equals("")) {
            splashDir = System.getProperty("user.dir");
        }
        if (outputFile == null || outputFile.equals("")) {
            // With -splashdir /opt/s and no -output, this gives /opt/s/splash.jpg, which is the
            // background itself, so the temp-file path below is taken.
            outputFile = splashDir + System.getProperty("file.separator") + "splash.jpg";
        }

        // check splashDir
        if (!new File(splashDir).isDirectory()) {
            System.out.println("ERROR : Please specify a valid splash directory.");
            Usage();
        }

        // The background is always splash.jpg inside splashDir.
        splashBackgroundFile = new File(splashDir + "/splash.jpg");
        if (!splashBackgroundFile.exists()) {
            System.out.println("ERROR : background splash not found . : " + splashBackgroundFile.getAbsolutePath());
            Usage();
        }

        // create / check output directory
        try {
            modifiedSplashBackgroundFile = new File(outputFile);
            // Comparing absolute path strings detects that the output would overwrite the
            // background being read.
            if (modifiedSplashBackgroundFile.getAbsoluteFile().toString().equals(splashBackgroundFile.getAbsoluteFile().toString())) {
                // The temp file is created in splashDir so that Run's later rename stays within
                // the same directory.
                modifiedSplashBackgroundFile = createTempFile("splash", ".jpg", new File(splashDir));
            } else {
                if (!(modifiedSplashBackgroundFile.getAbsoluteFile().getParentFile()).exists()) {
                    // Missing parent directories of an explicit output file are created before
                    // rendering.
                    modifiedSplashBackgroundFile.getAbsoluteFile().getParentFile().mkdirs();
                }
            }
        } catch (Exception e) {
            System.out.println("ERROR : problem writing output file " + outputFile);
            e.printStackTrace();
            System.exit(301);
        }
        ShowIntro();
    }

    /**
     * Sets the static flag before anything else, so the flag is on even if creation then throws. A
     * directory receives the file directly, a file places it in its parent directory, and anything
     * else falls back to the system temp directory.
     */
    public static File createTempFile(String prefix, String suffix, File near) throws IOException {
        usingTempFile = true;
        if (near != null) {
            if (near.isDirectory()) {
                return File.createTempFile(prefix, suffix, near);
            } else if (near.isFile()) {
                String parentName = near.getParent();
                if (parentName != null) {
                    File parentFile = new File(parentName);
                    if (parentFile.isDirectory()) {
                        return File.createTempFile(prefix, suffix, parentFile);
                    }
                }
            }
        }
        // This is reached when near is null, or is neither a directory nor a file with an existing
        // parent directory.
        return File.createTempFile(prefix, suffix);
    }

    /**
     * Reads splash.xml from splashDir. Each of the color, font and position elements under
     * splash/title is optional and overrides the matching default only when present.
     */
    private void readSplashConfig() {

        // Read in Configuration File
        File SplashXmlFile = new File(splashDir + "/splash.xml");
        if (!SplashXmlFile.exists()) {
            System.out.println("ERROR : config file for splash not found . : " + SplashXmlFile.getAbsolutePath());
            Usage();
        }

        try {

            Document config = parse(SplashXmlFile.getAbsolutePath());

            // get global color info
            Node colorNode = config.selectSingleNode("//splash/title/color");
            if (colorNode != null) {
                // A missing or non-numeric attribute makes parseInt below throw, which the catch
                // turns into Usage and exit 100.
                String r = colorNode.valueOf("@r");
                String g = colorNode.valueOf("@g");
                String b = colorNode.valueOf("@b");
                if ((r != null) && (g != null) && (b != null)) {
                    // Each component must lie in 0 to 255, or Color throws, and that is handled by
                    // the same catch.
                    titleColor = new Color(Integer.parseInt(r),
                            Integer.parseInt(g),
                            Integer.parseInt(b));
                }
            }

            // get global font info
            Node fontNode = config.selectSingleNode("//splash/title/font");
            if (fontNode != null) {
                String fname = fontNode.valueOf("@name");
                String size = fontNode.valueOf("@size");
                String style = fontNode.valueOf("@style");
                if ((fname != null) && (size != null) && (style != null)) {
                    // style is the numeric AWT style (0 plain, 1 bold, 2 italic, 3 bold italic)
                    // and comes before the size, as in the Font constructor.
                    titleFont = new Font(fname,
                            Integer.parseInt(style),
                            Integer.parseInt(size));
                }
            }

            // get position
            Node posNode = config.selectSingleNode("//splash/title/position");
            if (posNode != null) {
                String posx = posNode.valueOf("@x");
                String posy = posNode.valueOf("@y");
                if (posx != null && posy != null) {
                    // The x value is the left edge of the title and the y value is its baseline on
                    // the 438 by 233 canvas.
                    titlePositionX = Integer.parseInt(posx);
                    titlePositionY = Integer.parseInt(posy);
                }
            }
        } catch (Exception e) {
            System.out.println("ERROR : problem reading or processing splash title config ");
            e.printStackTrace();
            Usage();
        }
    }

    /**
     * Returns whatever the XPath expression evaluates to on the parsed document, which may be a
     * node, a list, a string or a number.
     */
    public Object readInXml(String xmlFileName, String xpath) throws Exception {
        Object results = null;

        Document myDoc = parse(xmlFileName);
        if (myDoc != null) {
            results = myDoc.selectObject(xpath);
        }

        return results;
    }

    ///////////////////////////////////////////////////////////////////////////
    // parms	     : The name of XML file to parse
    // return	     : The DOM representation of the XML file
    // Desc		     : Read in an XML config file and parse it
    ///////////////////////////////////////////////////////////////////////////
    public Document parse(String file) throws Exception {
        Document document = null;

        // External general entities, parameter entities and external DTD loading are switched off
        // before reading. If the parser rejects a feature name, setFeature throws into the catch
        // below.
        try {
            SAXReader reader = new SAXReader();
            // do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = reader.read(file);
        } catch (Exception e) {
            System.out.println("ERROR : failed to read xml document. ");
            e.printStackTrace();
            // Usage exits, so parse returns only after a successful read.
            Usage();
        }

        return document;
    }

    public void ShowIntro() {
        System.out.println("######################################################");
        System.out.println("****      Application Title  : " + applicationTitle);
        System.out.println("****      Spash Dir          : " + splashDir);
        System.out.println("######################################################");
    }

    /**
     * Every path through here ends with exit status 100, for a help request as well as for each
     * error caller.
     */
    public void Usage() {
        System.out.println("Tool for setting up splash screen.");
        System.out.println("   -application       , name(long) of the application.");
        System.out.println("   -splashdir         , directory that contains the splash");
        System.out.println("  [-output        ]   , name of the image output file will be used.");
        System.out.println("   -? -help -HELP     , displays this message.");
        System.out.println();
        System.out.println("   java -DOV_ROOT=$OV_ROOT -DOV_ENV_SETUP=$OV_ENV_SETUP -cp ovapp.jar com.hp.ov.installer.externaltools.WriteSplash -splashdir <dir> -application <app title> ");
        System.out.println();
        System.out.println("\u00A9 Copyright 2003 Example Corp.");
        System.exit(100);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Desc        : Adds the file seperator to the end.
    ///////////////////////////////////////////////////////////////////////////
    public static String addSlash(String fspec) {
        // Null or empty input is returned unchanged; on Unix "/opt/s" becomes "/opt/s/", and
        // "/opt/s/" stays as it is.
        if (fspec != null && !fspec.equals("") && !fspec.endsWith(System.getProperty("file.separator"))) {
            fspec = fspec + System.getProperty("file.separator");
        }
        return fspec;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Desc        : Return File Separter suitable for Current Platform
    ///////////////////////////////////////////////////////////////////////////
    public static String getSlash() {
        // This reads the same property that addSlash appends.
        return System.getProperty("file.separator");
    }

}
