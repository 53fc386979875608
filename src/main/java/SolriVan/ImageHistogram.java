package SolriVan;

import ij.ImagePlus;
import ij.process.ImageProcessor;

/**
 * ImageHistogram counts the pixel values of a whole image, regardless of any
 * selection on it.
 */
public class ImageHistogram {

    /**
     * int[] ImageHist returns the number of pixels of each value of the image,
     * an array of 2^bitDepth entries.
     */
    public int[] ImageHist(ImagePlus imp) {
        int[] hist = new int[(int) Math.pow(2, imp.getBitDepth())];
        ImageProcessor ip = imp.getProcessor();
        for (int i = 0; i < ip.getPixelCount(); i++) {
            hist[(int) ip.getf(i)]++;
        }
        return hist;
    }
}
