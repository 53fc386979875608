/*
 * Calls RenFile then ComFile directly for one folder of four tiles, with 2 columns and renaming
 * on. Each tile is a flat grey of 10, 20, 30 or 40 by its scan index, so every renamed file and
 * every part of the mosaic can be traced to its source tile.
 */
package SolriVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;
import java.io.File;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tilesAreRenamedSerpentineAndStitchedAtTheirStep() {
        File dir = tmp.getRoot();
        for (int t = 0; t < 4; t++) {
            ImagePlus tile = IJ.createImage("t", "8-bit black", 1000, 1000, 1);
            tile.getProcessor().set(10 * (t + 1));
            IJ.saveAs(tile, "Tiff", new File(dir, "Scan_p" + t + ".tif").getPath());
        }
        Sparticlev3_.FolArray = new ArrayList<String>();
        Sparticlev3_.FolArray.add(dir.getPath() + File.separator);
        Sparticlev3_.Col = 2;
        Sparticlev3_.Ren = true;
        Sparticlev3_ plugin = new Sparticlev3_();
        plugin.RenFile(0);
        plugin.ComFile(0);

        // Serpentine order: p0 and p1 fill row 1 left to right, p2 and p3 fill row 2 right to
        // left, so p2 is Im2_2 and p3 is Im2_1.
        String[] names = {"Im1_1", "Im1_2", "Im2_2", "Im2_1"};
        for (int t = 0; t < 4; t++) {
            File renamed = new File(dir, "renamed" + File.separator + names[t] + ".tif");
            assertTrue(names[t], renamed.exists());
            assertEquals(10 * (t + 1), IJ.openImage(renamed.getPath()).getProcessor().get(0, 0));
        }
        File[] mosaics = new File(dir, "mosaic").listFiles();
        assertEquals(1, mosaics.length);
        ImageProcessor mosaic = IJ.openImage(mosaics[0].getPath()).getProcessor();
        // Two 1000-pixel tiles per axis at a step of 900 overlap by 100, giving 900 + 1000 = 1900.
        assertEquals(1900, mosaic.getWidth());
        assertEquals(1900, mosaic.getHeight());
        // 450 lies below 900 and 1400 above 1000, so each sampled point falls in one tile only,
        // outside any overlap.
        assertEquals(10, mosaic.get(450, 450));
        assertEquals(20, mosaic.get(1400, 450));
        assertEquals(30, mosaic.get(1400, 1400));
        assertEquals(40, mosaic.get(450, 1400));
    }
}
