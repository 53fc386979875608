package SolriVan;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SideVarianceTest {

    @Test
    public void eachSideIsMeasuredFromThePeakToHalfItsCount() {
        // Peak 10 at 5, half 5. Below, 8 at 4 and 4 at 3: half-width 2. Above, 9 and 6, then 2 at
        // 8: half-width 3. The objects at 0 and 1 lie beyond and do not widen the lower side.
        int[] hist = {3, 3, 0, 4, 8, 10, 9, 6, 2, 1};
        double factor = Math.sqrt(2 * Math.log(2));
        // The order is lower stdev, lower half-width, upper stdev, upper half-width, peak.
        double[] expected = {2 / factor, 2, 3 / factor, 3, 5};
        // 46 is the sum of hist's counts.
        assertArrayEquals(expected, new SideVariance().SideVar(hist, 46), 1e-9);
    }
}
