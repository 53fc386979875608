package SolriVan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.Prefs;
import ij.gui.OvalRoi;
import ij.process.ImageProcessor;
import java.io.File;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void imageJ() {
        if (IJ.getInstance() == null) {
            new ImageJ(ImageJ.NO_SHOW);
        }
        Prefs.useJFileChooser = true;
    }

    /** A folder of four 1000x1000 Scan_p<N>.tif tiles, each with two dark discs. */
    File tiles(String name) throws Exception {
        File folder = tmp.newFolder(name);
        for (int t = 0; t < 4; t++) {
            ImageProcessor ip = IJ.createImage("tile", "8-bit black", 1000, 1000, 1).getProcessor();
            ip.set(170);
            ip.setValue(30);
            ip.fill(new OvalRoi(240, 240, 120 + 10 * t, 120 + 10 * t));
            ip.fill(new OvalRoi(540, 540, 120, 120));
            IJ.saveAs(new ij.ImagePlus("tile", ip), "Tiff", new File(folder, "Scan_p" + t + ".tif").getPath());
        }
        return folder;
    }

    @Test
    public void aCancelStopsOnlyItsRunAndAFailedRenameOnlyItsFolder() throws Exception {
        File blocked = tiles("blocked");
        new File(blocked, "renamed").createNewFile();
        File next = tiles("next");
        User user = new User("2", "Rename Tile Images");
        user.run("Cancel");
        user.run("OK", blocked.getPath(), next.getPath());

        assertTrue(IJ.getLog().contains(blocked.getPath() + File.separator + " skipped due to renaming error"));
        assertTrue(new File(blocked, "Scan_p0.tif").exists());
        assertTrue(new File(next, "renamed" + File.separator + "Im2_1.tif").exists());
    }
}
