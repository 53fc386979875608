/*
 * End-to-end tests that run the whole plug-in through User, which answers its dialogs, on folders
 * of four Scan_p tiles made by tiles(). They check the files each stage leaves behind: renamed
 * tiles, the mosaic, its ROI zip, analysed jpgs and saved tables, and the messages in ImageJ's
 * log. Row counts read the saved tables back as text.
 */
package SolriVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.OvalRoi;
import ij.process.ImageProcessor;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipFile;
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
        // User finds the folder chooser as a Swing JDialog holding a JFileChooser, which needs
        // this preference.
        Prefs.useJFileChooser = true;
    }

    /** A folder of four 1000x1000 Scan_p<N>.tif tiles, each with two dark discs. */
    File tiles(String name) throws Exception {
        File folder = tmp.newFolder(name);
        for (int t = 0; t < 4; t++) {
            ImageProcessor ip = IJ.createImage("tile", "8-bit black", 1000, 1000, 1).getProcessor();
            ip.set(170);
            ip.setValue(30);
            // The first disc grows by 10 pixels per tile, from 120 to 150 across, so the tiles
            // differ; the second stays 120 at (540, 540).
            ip.fill(new OvalRoi(240, 240, 120 + 10 * t, 120 + 10 * t));
            ip.fill(new OvalRoi(540, 540, 120, 120));
            IJ.saveAs(new ImagePlus("tile", ip), "Tiff", new File(folder, "Scan_p" + t + ".tif").getPath());
        }
        return folder;
    }

    @Test
    public void aCancelStopsOnlyItsRunAndAFailedRenameOnlyItsFolder() throws Exception {
        File blocked = tiles("blocked");
        // A plain file takes the name the "renamed" folder would need, so renaming in this folder
        // fails.
        new File(blocked, "renamed").createNewFile();
        File next = tiles("next");
        User user = new User("2", "Rename Tile Images");
        // The first run is cancelled at "Settings"; the second, with only renaming ticked and 2
        // columns, must still finish.
        user.run("Cancel");
        user.run("OK", blocked.getPath(), next.getPath());

        assertTrue(IJ.getLog().contains(blocked.getPath() + File.separator + " skipped due to renaming error"));
        // The failed folder keeps its original tile names, while the next folder is still renamed.
        assertTrue(new File(blocked, "Scan_p0.tif").exists());
        assertTrue(new File(next, "renamed" + File.separator + "Im2_1.tif").exists());
    }

    static int rows(File table) throws Exception {
        // The first line is a header, so it is not counted.
        return Files.readAllLines(table.toPath()).size() - 1;
    }

    static File[] named(File folder, String end) {
        return folder.listFiles((dir, name) -> name.endsWith(end));
    }

    @Test
    public void tilesOfTwoFoldersAreRenamedStitchedInspectedAndMeasured() throws Exception {
        File first = tiles("first");
        File second = tiles("second");
        // an earlier run in the same ImageJ session, which leaves no image open from one tile to the next
        User earlier = new User("2", "Analyse image", "Inspect results manually");
        earlier.run("OK", tiles("earlier").getPath());
        // The list must be four copies of its first entry: one inspection dialog per tile, each
        // seeing the same number of open images.
        assertEquals(Collections.nCopies(4, earlier.openImages.get(0)), earlier.openImages);
        new User("2", "Rename Tile Images", "Build mosaic image", "Analyse image", "Inspect results manually",
                "Save with outlines").run("OK", first.getPath(), second.getPath());

        // each mosaic holds 8 discs, and the inspection removes one of them
        for (File folder : new File[]{first, second}) {
            for (String tile : new String[]{"Im1_1", "Im1_2", "Im2_1", "Im2_2"}) {
                assertTrue(new File(folder, "renamed" + File.separator + tile + ".tif").exists());
            }
            File mosaic = new File(folder, "mosaic");
            assertEquals(1, named(mosaic, ".tif").length);
            // The zip holds all 8 ROIs, while the jpgs and table rows count the 7 left after the
            // deleted one.
            assertEquals(8, new ZipFile(named(mosaic, "_MeasuredRois.zip")[0]).size());
            assertEquals(7, named(new File(mosaic, "analysed"), ".jpg").length);
            assertEquals(7, rows(named(mosaic, ".xls")[0]));
        }
        // This table holds 14 rows, 7 from each folder, so it collects the rows of both folders in
        // one run.
        assertEquals(14, rows(new File(second, "mosaic" + File.separator + "Results.txt")));
    }
}
