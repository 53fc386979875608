/*
 * Tests that run single stages of Sparticlev3_ on synthetic 1000x1000 images, with no dialogs.
 * Each test fills shapes into an image, saves it as shapes.tif in a fresh temporary folder and
 * masks it through mask(). It then calls one stage or chain of stages and checks the static fields
 * the plug-in shares with the test: rtout for measured rows, rm for the ROIs kept. settings()
 * resets the static settings before every test, because statics keep a previous test's values.
 */
package SolriVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;
import java.io.File;
import java.util.Arrays;
import java.util.Random;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalysisTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new test instance per test method, so each test gets its own plug-in object,
     * while the data it works on lives in Sparticlev3_'s static fields.
     */
    Sparticlev3_ plugin = new Sparticlev3_();

    /** The plug-in runs inside ImageJ, whose Results window keeps the rows it reads back. */
    @BeforeClass
    public static void imageJ() {
        // Another test class in the same JVM may already have started ImageJ, and only one
        // instance is created.
        if (IJ.getInstance() == null) {
            new ImageJ(ImageJ.NO_SHOW);
        }
    }

    @Before
    public void settings() {
        // Tests that change a setting, such as NanPix or ImTypeIndex, rely on this reset to keep
        // the change from reaching the next test.
        Sparticlev3_.LowLimit = 200;
        Sparticlev3_.UpLimit = 1000000;
        Sparticlev3_.ShedSet = 257;
        Sparticlev3_.StSet = 1.96;
        Sparticlev3_.NanPix = "778";
        Sparticlev3_.ImTypeIndex = 0;
        Sparticlev3_.rt = ResultsTable.getResultsTable();
        // The trailing separator lets file names be appended directly; the first test lists its
        // jpgs from the "analysed" folder made here.
        Sparticlev3_.outFol = tmp.getRoot().getPath() + File.separator;
        new File(tmp.getRoot(), "analysed").mkdir();
    }

    /** A bright image on which dark shapes are filled. */
    ImageProcessor bright() {
        ImageProcessor ip = IJ.createImage("shapes", "8-bit black", 1000, 1000, 1).getProcessor();
        // set(170) paints the whole image at 170, and setValue(30) makes later fill(Roi) calls
        // paint 30, giving dark shapes on a bright ground.
        ip.set(170);
        ip.setValue(30);
        return ip;
    }

    static OvalRoi disc(int x, int y, int r) {
        // OvalRoi takes the bounding box's corner and size, so this is a disc centred at (x, y);
        // disc(200, 200, 70) spans 130 to 270 on both axes.
        return new OvalRoi(x - r, y - r, 2 * r, 2 * r);
    }

    String save(ImageProcessor ip) {
        String path = new File(tmp.getRoot(), "shapes.tif").getPath();
        IJ.saveAs(new ImagePlus("shapes", ip), "Tiff", path);
        return path;
    }

    /** MaskObjects as run() calls it, leaving rm pointing at the registered manager. */
    void mask(String path) {
        Sparticlev3_.rm = plugin.MaskObjects(0, path);
        Sparticlev3_.rm = RoiManager.getInstance();
    }

    @Test
    public void eachObjectIsMeasuredOnceWholeAndInAscendingArea() {
        // Discs are placed in no particular size order; radii lists the same radii ascending,
        // matching the rows' expected order by area.
        int[][] discs = {{200, 200, 70}, {600, 200, 40}, {200, 600, 55}, {600, 600, 45}};
        int[] radii = {40, 45, 55, 70};
        Sparticlev3_.NanPix = "1000";
        ImageProcessor ip = bright();
        for (int[] d : discs) {
            ip.fill(disc(d[0], d[1], d[2]));
        }
        // rtout keeps rows across tests, so it is cleared for the row count below to see only this
        // run.
        Sparticlev3_.rtout.reset();
        int windows = WindowManager.getImageTitles().length;
        mask(save(ip));
        // The window count must be unchanged, so masking leaves no extra image open.
        assertEquals(windows, WindowManager.getImageTitles().length);
        plugin.SortRois();
        plugin.MeasureRois();

        assertEquals(discs.length, Sparticlev3_.rtout.size());
        File[] jpgs = new File(tmp.getRoot(), "analysed").listFiles();
        // Names are sorted so that index i can be compared with the ith-smallest disc.
        Arrays.sort(jpgs);
        for (int i = 0; i < discs.length; i++) {
            // The pixel count of an OvalRoi of the same radius; for radius 40 that is about 5027,
            // so the 5% tolerance is about 251 pixels.
            double area = disc(0, 0, radii[i]).getContainedPoints().length;
            // Analyze Particles' in_situ outline adds a pixel along two sides of each object
            assertEquals(area, Sparticlev3_.rtout.getValue("Area", i), area * 0.05);
            assertEquals(0, Sparticlev3_.rtout.getValue("Polar circularity", i), 0.06);
            // the pellet's jpg has a margin of a tenth of its Feret diameter on each side
            assertTrue(IJ.openImage(jpgs[i].getPath()).getWidth() >= 2.2 * radii[i]);
        }
    }

    @Test
    public void defaultFilterDropsAndStoresTheCrescent() {
        ImageProcessor ip = bright();
        ip.fill(disc(200, 200, 60));
        ip.fill(disc(700, 250, 50));
        ip.fill(disc(250, 700, 70));
        // The crescent is a radius-120 disc at (700, 700) minus a radius-108 disc shifted 36
        // right, leaving a band 48 wide on the left (x from 580 to 628 at y = 700), which holds
        // the point checked at the end.
        ip.fill(new ShapeRoi(disc(700, 700, 120)).not(new ShapeRoi(disc(736, 700, 108))));
        // The rejected object is read back from rejected/shapes_rejected.zip in this folder.
        new File(tmp.getRoot(), "rejected").mkdir();
        Sparticlev3_.rtout.reset();
        mask(save(ip));
        // as run() calls the filter
        Sparticlev3_.Original.show();
        Sparticlev3_.Original.getWindow().setVisible(false);
        Sparticlev3_.Original.show();
        IJ.runMacroFile("plugins/SolriVan/Base_Filterv2.txt", "true");
        Sparticlev3_.Original.hide();
        plugin.SortRois();
        plugin.MeasureRois();

        // Of four objects, three are measured: the crescent is dropped.
        assertEquals(3, Sparticlev3_.rtout.size());
        // A hidden manager of its own, kept apart from Sparticlev3_.rm.
        RoiManager rejected = new RoiManager(true);
        rejected.open(new File(tmp.getRoot(), "rejected/shapes_rejected.zip").getPath());
        assertEquals(1, rejected.getCount());
        assertTrue(rejected.getRoi(0).contains(600, 700));
    }

    @Test
    public void focusCheckDropsTheBlurredDisc() {
        Sparticlev3_.ImTypeIndex = 2;
        // Unlike bright(), a black ground with discs at 150.
        ImageProcessor ip = IJ.createImage("shapes", "8-bit black", 1000, 1000, 1).getProcessor();
        ip.setValue(150);
        ip.fill(disc(200, 200, 60));
        ip.fill(disc(700, 200, 60));
        ip.fill(disc(200, 700, 60));
        ip.fill(disc(700, 700, 60));
        // the discs' own texture is the detail a sharp edge band shows
        Random random = new Random(1);
        // Seed 1 makes the texture repeatable; only pixels at exactly 150, the disc interiors, get
        // Gaussian noise of sd 8, so the ground stays 0.
        for (int i = 0; i < ip.getPixelCount(); i++) {
            if (ip.get(i) == 150) {
                ip.set(i, 150 + (int) (8 * random.nextGaussian()));
            }
        }
        // Of the discs, only the one at (700, 700), spanning 640 to 760, lies inside this 400x400
        // square at (500, 500), so only it is blurred with sigma 30.
        ip.setRoi(500, 500, 400, 400);
        ImageProcessor blurred = ip.crop();
        blurred.blurGaussian(30);
        ip.insert(blurred, 500, 500);
        mask(save(ip));
        plugin.FocusChecker();

        assertEquals(3, Sparticlev3_.rm.getCount());
        for (Roi roi : Sparticlev3_.rm.getRoisAsArray()) {
            assertFalse(roi.contains(700, 700));
        }
    }

    @Test
    public void doubleCheckDropsTwoMergedDiscsButKeepsOneLargeDisc() {
        ImageProcessor ip = bright();
        // Centres 160 apart with radius 110 overlap by 60 along the axis, merging into one object
        // of about 69,800 pixels; the lone radius-140 disc, about 61,600 pixels, ends at 890 and
        // touches neither.
        ip.fill(disc(220, 500, 110));
        ip.fill(disc(380, 500, 110));
        ip.fill(disc(750, 500, 140));
        mask(save(ip));
        plugin.DoubleChecker();

        assertEquals(1, Sparticlev3_.rm.getCount());
        assertTrue(Sparticlev3_.rm.getRoi(0).contains(750, 500));
    }
}
