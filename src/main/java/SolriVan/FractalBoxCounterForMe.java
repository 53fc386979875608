package SolriVan;

import ij.measure.CurveFitter;
import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

/**
 * FractalBoxCounterForMe is a box counter without dialogs or plots, for use
 * inside Sparticlev3_. It counts the boxes holding foreground (255) pixels
 * at a range of box sizes and writes the fractal dimension D to the results
 * table.
 */
public class FractalBoxCounterForMe {

    /**
     * Box sizes in pixels. Each size gives one point of the fit, and a box larger than the image
     * still counts once if any pixel is foreground.
     */
    static final int[] SIZES = {2, 3, 4, 6, 8, 12, 16, 32, 64};

    /**
     * void run takes a binary ImageProcessor and adds exactly one row to the
     * system results table, holding the box counting dimension in column "D":
     * minus the slope of log(count) against log(box size).
     */
    public void run(ImageProcessor ip) {
        int width = ip.getWidth();
        int height = ip.getHeight();
        double[] logSize = new double[SIZES.length];
        double[] logCount = new double[SIZES.length];
        for (int s = 0; s < SIZES.length; s++) {
            int box = SIZES[s];
            int count = 0;
            // Boxes start at multiples of box, so the last row and column may be partial. For
            // width 1000 and box 64 there are 16 columns and the last is 40 wide; holdsForeground
            // clips it.
            for (int y = 0; y < height; y += box) {
                for (int x = 0; x < width; x += box) {
                    if (holdsForeground(ip, x, y, box)) {
                        count++;
                    }
                }
            }
            logSize[s] = Math.log(box);
            // An image with no pixel of 255 gives count 0 here, and log(0) is -Infinity.
            logCount[s] = Math.log(count);
        }
        CurveFitter fitter = new CurveFitter(logSize, logCount);
        fitter.doFit(CurveFitter.STRAIGHT_LINE);
        ResultsTable rt = ResultsTable.getResultsTable();
        rt.incrementCounter();
        // getParams()[1] is the slope b of a + b*x. The count falls as boxes grow, so D is its
        // negation.
        rt.addValue("D", -fitter.getParams()[1]);
    }

    /**
     * Only the value 255 counts as foreground, and it returns at the first one found.
     */
    boolean holdsForeground(ImageProcessor ip, int x0, int y0, int box) {
        for (int y = y0; y < Math.min(y0 + box, ip.getHeight()); y++) {
            for (int x = x0; x < Math.min(x0 + box, ip.getWidth()); x++) {
                if (ip.get(x, y) == 255) {
                    return true;
                }
            }
        }
        return false;
    }
}
