/*
 * Runs the box counter on a filled 256x256 square and on its one-pixel outline, expecting D near 2
 * and near 1; the shared results table is reset first so these are rows 0 and 1.
 */
package SolriVan;

import static org.junit.Assert.assertEquals;

import ij.measure.ResultsTable;
import ij.process.ByteProcessor;
import org.junit.Test;

public class FractalBoxCounterForMeTest {

    @Test
    public void filledSquareIsTwoDimensionalAndItsOutlineOneDimensional() {
        ResultsTable rt = ResultsTable.getResultsTable();
        rt.reset();
        ByteProcessor square = new ByteProcessor(256, 256);
        square.setColor(255);
        square.fill();
        new FractalBoxCounterForMe().run(square);
        ByteProcessor outline = new ByteProcessor(256, 256);
        outline.setColor(255);
        // drawRect fills only the border pixels, for about 4 x 256 / box boxes at each size.
        outline.drawRect(0, 0, 256, 256);
        new FractalBoxCounterForMe().run(outline);

        assertEquals(2, rt.size());
        assertEquals(2.0, rt.getValue("D", 0), 0.05);
        assertEquals(1.0, rt.getValue("D", 1), 0.1);
    }
}
