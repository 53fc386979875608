package SolriVan;

import ij.ImagePlus;

/**
 * ImageHistogram counts the pixel values of an image.
 */
public class ImageHistogram {

    /**
     * int[] ImageHist returns the number of pixels of each value of the image,
     * an array of 2^bitDepth entries for 8- and 16-bit images.
     */
    public int[] ImageHist(ImagePlus imp) {
        // Only the current processor is counted, so for a stack this is just the current slice.
        return imp.getProcessor().getHistogram();
    }
}
