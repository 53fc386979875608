package SolriVan;

import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.measure.ResultsTable;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnalysisTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Sparticlev3_ plugin = new Sparticlev3_();

    @Before
    public void settings() {
        Sparticlev3_.LowLimit = 200;
        Sparticlev3_.UpLimit = 1000000;
        Sparticlev3_.ShedSet = 257;
        Sparticlev3_.StSet = 1.96;
        Sparticlev3_.NanPix = "778";
        Sparticlev3_.ImTypeIndex = 0;
        Sparticlev3_.rt = ResultsTable.getResultsTable();
        Sparticlev3_.outFol = tmp.getRoot().getPath() + File.separator;
        new File(tmp.getRoot(), "analysed").mkdir();
    }

    /** Saves a bright image with dark discs (x, y, radius each) and returns its path. */
    String discs(int[]... discs) {
        ImagePlus imp = IJ.createImage("discs", "8-bit black", 1000, 1000, 1);
        ImageProcessor ip = imp.getProcessor();
        ip.set(170);
        ip.setValue(30);
        for (int[] d : discs) {
            ip.fill(new OvalRoi(d[0] - d[2], d[1] - d[2], 2 * d[2], 2 * d[2]));
        }
        String path = new File(tmp.getRoot(), "discs.tif").getPath();
        IJ.saveAs(imp, "Tiff", path);
        return path;
    }

    /** MaskObjects as run() calls it, leaving rm pointing at the registered manager. */
    void mask(String path) {
        Sparticlev3_.rm = plugin.MaskObjects(0, path);
        Sparticlev3_.rm = RoiManager.getInstance();
    }

    @Test
    public void eachObjectIsMeasuredOnceWholeAndInAscendingArea() {
        int[][] discs = {{200, 200, 70}, {600, 200, 40}, {200, 600, 55}, {600, 600, 45}};
        double[] areas = new double[discs.length];
        for (int d = 0; d < discs.length; d++) {
            int r = discs[d][2];
            areas[d] = new OvalRoi(0, 0, 2 * r, 2 * r).getContainedPoints().length * 0.778 * 0.778;
        }
        Arrays.sort(areas);
        Sparticlev3_.rtout.reset();
        mask(discs(discs));
        plugin.SortRois();
        plugin.MeasureRois();

        assertEquals(discs.length, Sparticlev3_.rtout.size());
        for (int i = 0; i < discs.length; i++) {
            // Analyze Particles' in_situ outline adds a pixel along two sides of each object
            assertEquals(areas[i], Sparticlev3_.rtout.getValue("Area", i), areas[i] * 0.05);
        }
    }
}
