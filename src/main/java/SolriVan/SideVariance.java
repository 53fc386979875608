package SolriVan;

/**
 * SideVariance estimates the background of an image from its histogram: the
 * peak is taken as the background's grey level, and the spread is measured
 * on each side separately, so that objects far out on one side do not widen
 * the background band.
 */
public class SideVariance {

    /**
     * double[] SideVar takes a histogram and the number of pixels counted in
     * it and returns {lower stdev, lower half-width, upper stdev, upper
     * half-width, peak}. Each half-width is the distance from the peak to the
     * first value on that side whose count is below half the peak's count; as
     * for a normal curve, the stdev is the half-width / sqrt(2 ln 2).
     */
    public double[] SideVar(int[] hist, int size) {
        double[] values = new double[5];
        int peak = 0;
        // Comparing with > keeps the lowest value as the peak when counts tie.
        for (int i = 1; i < hist.length; i++) {
            if (hist[i] > hist[peak]) {
                peak = i;
            }
        }
        double half = hist[peak] / 2.0;
        int low = peak;
        // If no count falls below half, the walk stops at the array's end and the half-width
        // reaches it.
        while (low > 0 && hist[low] >= half) {
            low--;
        }
        int high = peak;
        while (high < hist.length - 1 && hist[high] >= half) {
            high++;
        }
        // sqrt(2 ln 2) is about 1.1774, so a half-width of 3 gives a stdev of about 2.55.
        double factor = Math.sqrt(2 * Math.log(2));
        values[1] = peak - low;
        values[0] = values[1] / factor;
        values[3] = high - peak;
        values[2] = values[3] / factor;
        values[4] = peak;
        return values;
    }
}
