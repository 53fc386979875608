package SolriVan;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.gui.WaitForUserDialog;
import ij.io.DirectoryChooser;
import ij.io.OpenDialog;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.ImageCalculator;
import ij.plugin.PlugIn;
import ij.plugin.RoiEnlarger;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Sparticlev3_ implements PlugIn {

    // declare variables
    static boolean Ren, Com, Ana, Filter, Check, Excel, Outlines, FocusCheck, DoubleCheck, RenError, skip, Reject, Dense;
    static int Col, ShedSet, LowLimit, ImTypeIndex, UpLimit;
    static double StSet;
    static String[] ImType;
    static String NanPix, FilterPath, CenterName, renFol, inFol, outFol, tFol, shortName, BMT, BMF;
    static ArrayList<String> FolArray;
    /**
     * Taken at class load, so this is null when no manager exists yet. run replaces it anyway.
     */
    static RoiManager rm = RoiManager.getInstance();
    static ResultsTable rt = new ResultsTable();
    static ResultsTable rtout = new ResultsTable();
    static ResultsTable rtpart = new ResultsTable();
    static ImagePlus Original;
    static WaitForUserDialog wfud;
    static int Identifier;
    static TextWindow RW;

    public void run(String arg) {
        //declare some general variables
        int folder;
        File fol;
        ImageWindow filterWindow = null;
        //clean up IJ
        IJ.run("Input/Output...", "jpeg=85 gif=-1 file=.csv use_file copy_row save_column");
        IJ.log("\\Clear");
        System.gc();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        IJ.log(sdf.format(cal.getTime()));

        //clear/open the results and roimanager windows
        RW = ResultsTable.getResultsWindow();
        // A new combined table for each run: the last run's table is now the Results window's.
        rtout = new ResultsTable();
        if (rm != null) {
            if (rm.getCount() > 0) {
                rm.runCommand("Select all");
                rm.runCommand("Delete");
            }
            rm.close();
        }
        rm = new RoiManager(true);
        rm.setVisible(false);

        //close all images
        IJ.run("Close All", "");

        // get input parameters & select folders
        Ana = true;
        PelMenu();
        if (!skip) {
            SelFilter();
            SelFolders();

            //Rename and stitch images in each folder seperately
            for (folder = 0; folder < FolArray.size(); folder++) {
                System.gc();
                cal = Calendar.getInstance();
                sdf = new SimpleDateFormat("HH:mm:ss");
                IJ.log(sdf.format(cal.getTime()));
                RenError = false;
                if (Ren) {
                    RenFile(folder);
                }
                // folders whose tiles could not be renamed are skipped
                if (RenError) {
                    IJ.log(FolArray.get(folder) + " skipped due to renaming error");
                } else {
                    // for each folder perform a combine
                    if (Com) {
                        ComFile(folder);
                    }
                    // for each folder, after combining (or after renaming if combining is not needed) perform the analyze
                    if (Ana) {
                        tFol = FolArray.get(folder);
                        // read the correct folder location for analysing
                        if (Com) {
                            // With combining, analysis reads the mosaics. Otherwise it reads the
                            // folder itself.
                            outFol = tFol + File.separator + "mosaic" + File.separator;
                        } else {
                            outFol = tFol;
                        }
                        // make folder for output jpg's
                        fol = new File(outFol + File.separator + "analysed");
                        fol.mkdir();

                        // make folder for rejected
                        if (Reject) {
                            fol = new File(tFol + File.separator + "rejected");
                            fol.mkdir();
                        }
                        //open the excel application
                        if (Excel) {
                            String path = IJ.getDirectory("plugins");
                            String file = "SolriVan" + File.separator + "GraphLinker.xlsm";
                            try {
                                Desktop.getDesktop().open(new File(path + file));
                            } catch (IOException ea) {
                                IJ.log(ea.getMessage());
                                Excel = false;
                            }
                        }
                        // import all files to analyse
                        fol = new File(outFol);
                        File[] allFiles = fol.listFiles();
                        // clear and select the results windows
                        rt = ResultsTable.getResultsTable();
                        rt.reset();
                        RW = ResultsTable.getResultsWindow();
                        if (RW != null) {
                            RW.setVisible(false);
                        }
                        // analyse each image in this folder
                        for (int i = 0; i < allFiles.length; i++) {
                            String filePath = allFiles[i].toString();
                            // Only .tif files are analysed, case-insensitively, so the jpgs and
                            // tables written into the folder are passed over.
                            if (filePath.toLowerCase().endsWith(".tif")) {

                                rm = MaskObjects(i, filePath);
                                // Rebinds rm to the registered manager, which the filter macro and
                                // the later checks act on.
                                rm = RoiManager.getInstance();

                                // The image window is made current but kept hidden while the
                                // filter macro runs against it. The macro receives "true" or
                                // "false" for Reject as its argument.
                                Original.show();
                                filterWindow = Original.getWindow();
                                filterWindow.setVisible(false);
                                Original.show();

                                IJ.runMacroFile(FilterPath, "" + Reject);
                                Original.hide();
                                // the second show opened a new window, so the hidden first one is disposed of here
                                filterWindow.dispose();
                                WindowManager.removeWindow(filterWindow);

                                SortRois();

                                if (DoubleCheck) {
                                    DoubleChecker();
                                }

                                IJ.log("4:" + rm.getCount());

                                if (FocusCheck) {
                                    FocusChecker();
                                }

                                IJ.log("5:" + rm.getCount());

                                if (Check) {
                                    wfud = new WaitForUserDialog("Remove unwanted rois from the ROI manager and press OK when done");
                                    wfud.show();
                                }

                                MeasureRois();

                                // show the results page with loaded data
                                if (RW != null) {
                                    RW.setVisible(true);
                                }

                                rm.setVisible(true);
                                try {
                                    // The per-image table is saved and cleared for every image,
                                    // while rtout keeps adding rows across all images and folders.
                                    rtpart.saveAs(outFol + CenterName + ".xls");
                                } catch (IOException m) {
                                    IJ.log("Data could not be saved for " + CenterName);
                                }
                                rtpart.reset();
                            }
                        }
                    }
                }
            }
            cal = Calendar.getInstance();
            sdf = new SimpleDateFormat("HH:mm:ss");
            IJ.log(sdf.format(cal.getTime()));
            // write and save the rtout file
            if (Ana) {
                rtout.show("Results");
                try {
                    // The combined table is saved once, in the output folder of the last folder
                    // processed.
                    rtout.saveAs(outFol + "Results.txt");
                } catch (IOException e) {
                    wfud = new WaitForUserDialog("Results could not be saved, please store them manually");
                    wfud.show();
                }
            }
            // open the resulting .txt file if using Excel
            if (Excel) {
                try {
                    Desktop.getDesktop().open(new File(outFol + "Results.txt"));
                } catch (IOException e) {
                    IJ.log(e.getMessage());
                    Excel = false;
                }
            }
            // close all the files
            Original = null;
            if (filterWindow != null) {
                filterWindow.close();
            }
            IJ.run("Close All", "");
        }
    }

    /**
     * void measureRois Measures one roi at a time with pre defined setup a
     * pointer to the single roi (RoiManger) and a pointer to the ResultsTable
     * rt needs to be set beforehand
     */
    void MeasureRois() {
        //declaring some usefuls
        int margin = 0, densestRing, enlarge, i, j;
        double morpho, area, mean, minfer, minFeret, density, prevarea, prevmean, max = 0.0;

        //set the measurement setup for the results table and set correct scale
        IJ.run(Original, "Set Scale...", "distance=1 known=" + Double.parseDouble(NanPix) / 1000 + " pixel=1 unit=micron");
        Roi[] roiarray = rm.getRoisAsArray();
        IJ.run("Set Measurements...", "area mean standard modal min centroid center perimeter bounding fit shape feret's integrated median skewness kurtosis area_fraction stack redirect=None decimal=2");

        // Each analysed image moves the pellet IDs up by one million, so the second image's sixth
        // ROI is 2000005. IDs stay unique only while an image has fewer than a million ROIs. The
        // static value carries over between runs in one session.
        Identifier = Identifier + 1000000;
        for (i = 0; i < rm.getCount(); i++) {
            rtout.incrementCounter();
            rtpart.incrementCounter();
            rt.reset();

            Roi temp = (Roi) roiarray[i].clone();
            Original.setRoi(temp);
            // measure the ROI in question
            IJ.run(Original, "Measure", "");

            // enlarge a clone of the ROI and duplicate the selected region
            enlarge = (int) (rt.getValue("Feret", 0) / 10);
            if (enlarge > 254) {
                enlarge = 254;
            }
            Original.setRoi(RoiEnlarger.enlarge(temp, enlarge));
            ImagePlus Outline = new Duplicator().run(Original);
            if (Outlines) {
                margin = (int) (rt.getValue("Feret", 0) / 10);
                temp.setLocation(margin, margin);
                temp.drawPixels(Outline.getProcessor());
                Outline = new ImagePlus("outlined", Outline.getProcessor());
            }
            // save the shape image
            IJ.saveAs(Outline, "Jpeg", outFol + File.separator + "analysed" + File.separator + CenterName + "_Pellet_" + (Identifier + i) + ".jpg");

            // Write the measured parameters to the overall and the per-image results tables.
            rtout.addValue("Title", CenterName);
            // The cell is a spreadsheet HYPERLINK formula to the saved jpg, using ';' as the
            // argument separator. The pellet ID is the visible link text.
            rtout.addValue("Hyperlink", "=HYPERLINK(\"" + outFol + File.separator + "analysed" + File.separator + CenterName + "_Pellet_" + (Identifier + i) + ".jpg\";\"" + (Identifier + i) + "\")");
            rtout.addValue("Area", rt.getValue("Area", 0));
            rtout.addValue("Mean", rt.getValue("Mean", 0));
            rtout.addValue("Stdev", rt.getValue("StdDev", 0));
            rtout.addValue("Round", rt.getValue("Round", 0));
            rtout.addValue("Circ.", rt.getValue("Circ.", 0));
            rtout.addValue("Max Feret", rt.getValue("Feret", 0));
            rtout.addValue("Min Feret", rt.getValue("MinFeret", 0));
            rtout.addValue("Perimeter", rt.getValue("Perim.", 0));
            rtout.addValue("Elipse Perimeter", rt.getValue("Major", 0));
            // A Major of 0 gives Infinity or NaN here rather than an exception, because this is
            // double division.
            rtout.addValue("Perimeter ratio", rt.getValue("Perim.", 0) / rt.getValue("Major", 0));
            rtout.addValue("Solidity", rt.getValue("Solidity", 0));
            // Equals 1 for a filled circle of diameter d: sqrt(pi d^2 / 4) * 2 / (sqrt(pi) * d) =
            // 1, with solidity and roundness both 1. Irregular or elongated shapes score lower.
            morpho = (2 * (Math.sqrt(rt.getValue("Area", 0)) * rt.getValue("Solidity", 0) * rt.getValue("Round", 0))) / (Math.sqrt(Math.PI) * rt.getValue("Feret", 0));
            rtout.addValue("Morphological Number", morpho);

            rtpart.addValue("Title", CenterName);
            rtpart.addValue("Hyperlink", "=HYPERLINK(\"" + outFol + File.separator + "analysed" + File.separator + CenterName + "_Pellet_" + (Identifier + i) + ".jpg\";\"" + (Identifier + i) + "\")");
            rtpart.addValue("Area", rt.getValue("Area", 0));
            rtpart.addValue("Mean", rt.getValue("Mean", 0));
            rtpart.addValue("Stdev", rt.getValue("StdDev", 0));
            rtpart.addValue("Round", rt.getValue("Round", 0));
            rtpart.addValue("Circ.", rt.getValue("Circ.", 0));
            rtpart.addValue("Max Feret", rt.getValue("Feret", 0));
            rtpart.addValue("Min Feret", rt.getValue("MinFeret", 0));
            rtpart.addValue("Perimeter", rt.getValue("Perim.", 0));
            rtpart.addValue("Elipse Perimeter", rt.getValue("Major", 0));
            rtpart.addValue("Perimeter ratio", rt.getValue("Perim.", 0) / rt.getValue("Major", 0));
            rtpart.addValue("Solidity", rt.getValue("Solidity", 0));
            rtpart.addValue("Morphological Number", morpho);

            //do the box counting on the mask and on its edges and write the fractal dimensions to the results tables
            Original.setRoi(temp);
            new Duplicator().run(Original);
            temp.setLocation(0, 0);
            ImagePlus box = new ImagePlus("Mask", temp.getMask());
            FractalBoxCounterForMe counter1 = new FractalBoxCounterForMe();
            counter1.run(box.getProcessor());
            IJ.run(box, "Find Edges", "");
            counter1.run(box.getProcessor());
            // Reads D from rows 1 and 2, so each counter run must add exactly one row after the
            // measurement in row 0. Row 1 is the filled mask, row 2 its edges.
            rtout.addValue("BMD", rt.getValue("D", 1));
            rtout.addValue("BSD", rt.getValue("D", 2));
            rtout.addValue("Fractal quotient", rt.getValue("D", 1) / rt.getValue("D", 2));

            rtpart.addValue("BMD", rt.getValue("D", 1));
            rtpart.addValue("BSD", rt.getValue("D", 2));
            rtpart.addValue("Fractal quotient", rt.getValue("D", 1) / rt.getValue("D", 2));

            //Calculate the polar circularity
            FloatPolygon contour = roiarray[i].getInterpolatedPolygon();
            float[] x = contour.xpoints;
            float[] y = contour.ypoints;
            double m1 = Original.getCalibration().getRawX(rt.getValue("XM", 0));
            double m2 = Original.getCalibration().getRawY(rt.getValue("YM", 0));
            double[] distance = new double[x.length];
            double sum = 0;
            for (j = 0; j < x.length; j++) {
                distance[j] = Math.sqrt(Math.pow((x[j] - m1), 2) + Math.pow((y[j] - m2), 2));
                sum += distance[j];
            }

            // Polar circularity is the standard deviation of the contour-to-centre distances over
            // their mean. It is 0 for a perfect circle, and NaN for a contour with no points.
            double mean1 = sum / x.length;
            sum = 0;

            for (j = 0; j < x.length; j++) {
                sum += Math.pow((distance[j] - mean1), 2);
            }
            double std = Math.sqrt(sum / x.length);
            rtout.addValue("Polar circularity", std / mean1);
            rtpart.addValue("Polar circularity", std / mean1);

            // Shrink the ROI stepwise by the min feret and track the density of each removed ring
            int thinnestRing = 0;

            area = rt.getValue("Area", 0);
            mean = rt.getValue("Mean", 0);
            minfer = Math.floor(rt.getValue("MinFeret", 0));
            minFeret = rt.getValue("MinFeret", 0);

            // The shrink step is MinFeret rounded down and kept between 1 and 255, so each of the
            // 20 steps removes at least one pixel ring.
            if (minfer == 0) {
                minfer = 1 + minfer;
            }
            if (minfer > 255) {
                minfer = 255;
            }

            max = 0;
            densestRing = 0;
            double thinnestDensity = 255.0;
            double[] densities = new double[20];
            temp = (Roi) roiarray[i].clone();
            Original.setRoi(temp);
            for (j = 0; j < 20; j++) {
                temp = RoiEnlarger.enlarge(temp, -minfer);
                Original.setRoi(temp);
                rt.reset();
                IJ.run(Original, "Measure", "");
                prevarea = area;
                prevmean = mean;
                area = rt.getValue("Area", 0);
                mean = rt.getValue("Mean", 0);
                if ((prevarea - area) == 0) {
                    density = prevmean / area;
                } else {
                    // Each ring's value is its mean intensity, from the drop in integrated density
                    // over the drop in area: prev area 100, mean 50, new area 60, mean 40 gives
                    // (5000-2400)/40 = 65. When the area does not change, prevmean / area is
                    // stored instead.
                    density = (prevarea * prevmean - area * mean) / (prevarea - area);
                }
                // densestRing is 1-based. Only a strictly higher density moves it, so on ties the
                // earliest ring wins.
                if (density > max) {
                    densestRing = j + 1;
                    max = density;
                }
                densities[j] = density;
            }

            // Searches only from the ring after the densest one for the thinnest ring.
            // thinnestDensity starts at 255, so thinnestRing stays 0 unless some later ring is
            // below 255.
            for (j = densestRing; j < 20; j++) {
                if (densities[j] < thinnestDensity) {
                    thinnestRing = j + 1;
                    thinnestDensity = densities[j];
                }
            }

            // (densestRing + 1) rings of MinFeret each: densestRing 3 and MinFeret 12.4 give 49.6.
            rtout.addValue("Fluf size", (densestRing + 1) * minFeret);
            rtpart.addValue("Fluf size", (densestRing + 1) * minFeret);
            try {
                // With densestRing 3 and thinnestRing 7 this is |3 / -4| = 0.75.
                rtout.addValue("Fluf ratio", Math.abs((double) densestRing / (densestRing - thinnestRing)));
                rtpart.addValue("Fluf ratio", Math.abs((double) densestRing / (densestRing - thinnestRing)));
            } catch (ArithmeticException e) {
                rtout.addValue("Fluf ratio", "Infinity");
                rtpart.addValue("Fluf ratio", "Infinity");
            }
            // Ratio of the drop from the peak to the first ring over the drop from the peak to the
            // thinnest later ring.
            rtout.addValue("Density ratio", (max - densities[0]) / (max - thinnestDensity));
            rtpart.addValue("Density ratio", (max - densities[0]) / (max - thinnestDensity));
        }
    }

    /**
     * void FocusChecker takes a ROI input (from a given RoiManager, pointed at
     * by rm) and runs a check to see if the inner part of the ROI has enough
     * detail if the amount of detail does not suffice, the ROI is removed
     * from the RoiManager
     */
    void FocusChecker() {
        int enlarge, shrink, area, i;
        Roi[] roiarray = rm.getRoisAsArray();
        // Runs backwards over a snapshot array, so deleting entry i never shifts the indices still
        // to be visited.
        for (i = rm.getCount() - 1; i >= 0; i--) {
            rt.reset();
            Roi temp = (Roi) roiarray[i].clone();
            Original.setRoi(temp);
            ImagePlus step1 = new Duplicator().run(Original);
            temp.setLocation(0, 0);
            step1.setRoi(temp);
            IJ.run(step1, "Measure", "");
            area = (int) rt.getValue("Area", 0);
            if (area < 1000) {
                shrink = -2;
                enlarge = 4;
            } else if (area < 10000) {
                shrink = -5;
                enlarge = 10;
            } else if (area < 100000) {
                shrink = -10;
                enlarge = 20;
            } else {
                shrink = -20;
                enlarge = 40;
            }
            IJ.run(step1, "Find Edges", "");
            IJ.run(step1, "Enlarge...", "enlarge=-10");
            IJ.run(step1, "Make Band...", "band=20");
            IJ.run(step1, "Measure", "");
            // Row 0 holds the area measurement and row 1 the mean of the edge band. A band mean
            // under 35 means too little edge detail, so the ROI is dropped.
            if (rt.getValue("Mean", 1) < 35) {
                rm.select(i);
                rm.runCommand("Delete");
            }
        }
    }

    /**
     * void DoubleChecker takes a ROI input (from a given RoiManager, pointed at
     * by rm, and the corresponding image on which it is set) and runs a check
     * to see if the inner part of the ROI contains part of other objects. if
     * a large ROI contains more than one maximum, it is removed from the rm in
     * use.
     */
    void DoubleChecker() {
        int i;
        Roi[] roiarray = rm.getRoisAsArray();
        int count = 0;
        // Runs backwards for the same reason as FocusChecker: deletions must not shift unvisited
        // indices.
        for (i = rm.getCount() - 1; i >= 0; i--) {
            Roi temp = (Roi) roiarray[i].clone();

            Original.setRoi(temp);

            rt.reset();
            IJ.run("Set Measurements...", "area mean standard modal min centroid center perimeter bounding fit shape feret's integrated median skewness kurtosis area_fraction stack redirect=None decimal=2");

            ImagePlus step1 = new Duplicator().run(Original);
            temp.setLocation(0, 0);
            step1.setRoi(temp);
            ImageProcessor ip1 = step1.getProcessor();

            IJ.run(step1, "Measure", "");
            count = (int) rt.getValue("Area", 0);

            // invert the copy and clear everything outside the ROI
            IJ.run(step1, "Invert", "");
            // After inversion the object is bright. Outside the ROI is filled black so that only
            // maxima inside the object are counted.
            IJ.setBackgroundColor(0, 0, 0);
            ip1.fillOutside(step1.getRoi());

            IJ.run(step1, "Select None", "");
            // The blur scales with the crop width, truncated: a width of 250 gives sigma 25. This
            // merges small texture so that only separate bodies leave separate maxima.
            IJ.run(step1, "Gaussian Blur...", "sigma=" + step1.getWidth() / 10);
            IJ.run(step1, "Find Maxima...", "noise=0 output=Count exclude");

            // Find Maxima writes its count to row 1, after the area in row 0. A ROI is removed
            // only when it is both large (area over 50000) and has more than one maximum.
            if ((int) rt.getValue("Count", 1) > 1 && count > 50000) {
                //then we found an error / double or more objects
                rm.select(i);
                rm.runCommand("Delete");
            }
        }
    }

    /**
     * void sortRois takes the finished roimanager and renames/sorts the stack
     * based on it's area
     */
    void SortRois() {
        // The ROI set is saved before renaming, so the zip keeps the names it had on entry. An
        // empty manager is not saved.
        if (rm.getCount() != 0) {
            rm.runCommand("Save", outFol + shortName + "_MeasuredRois.zip");
        }

        for (int i = 0; i < rm.getCount(); i++) {
            rm.select(i);
            // The area comes from row i of rt, so rt rows must line up with the manager's order.
            // Zero-padding to 9 characters makes the text sort numeric: "1234.5" becomes
            // "0001234.5". Longer values are not padded.
            String area = "" + rt.getValue("Area", i);
            while (area.length() < 9) {
                area = "0" + area;
            }
            rm.runCommand("Rename", area);
        }
        rm.runCommand("Sort");

    }

    /**
     * RoiManager MaskObjects, returns an RoiManager object with the loaded and
     * analysed ROIs of the original image. inputs: int i: the number of the
     * image within the folder. String path: the path of the image file to
     * load and segment.
     */
    RoiManager MaskObjects(int i, String path) {
        if (rm == null) {
            rm = new RoiManager();
            rm.setVisible(false);
            rm = RoiManager.getInstance();
        } else {
            if (rm.getCount() > 0) {
                rm.runCommand("Select all");
                rm.runCommand("Delete");
            }
            rm.close();
            rm = new RoiManager();
            rm.setVisible(false);
            rm = RoiManager.getInstance();
        }

        Original = IJ.openImage(path);
        IJ.run(Original, "Set Scale...", "distance=0 known=0 pixel=1 unit=pixel global");
        IJ.run(Original, "8-bit", "");

        String Title = Original.getTitle();
        // Strips the last four characters, which assumes a ".tif" extension. run only passes such
        // files.
        shortName = Title.substring(0, Title.length() - 4);
        rt.reset();

        CenterName = shortName;
        Original.setTitle("Original");

        IJ.run("Set Measurements...", "area mean modal redirect=None decimal=2");
        IJ.run(Original, "Select All", "");
        IJ.run(Original, "Measure", "");

        // The whole-image mean is truncated to int. For phase contrast the image is scaled so this
        // mean becomes about 66 (mean 110 gives a factor of 0.6), which is what the fixed 50-85
        // band expects. A mean below 1 makes the factor infinite.
        int normalization = (int) rt.getValue("Mean", 0);
        IJ.run("Set Measurements...", "area mean standard perimeter fit shape integrated area_fraction feret's redirect=None decimal=2");

        if (ImTypeIndex == 1) {
            IJ.run(Original, "Multiply...", "value=" + 66. / normalization);
        }

        IJ.run("Colors...", "foreground=white background=black selection=yellow");
        IJ.run(Original, "Options...", "iterations=1 count=1 black pad edm=Overwrite");
        ImagePlus thresholded = Original.duplicate();
        ImagePlus voronoiLines = Original.duplicate();

        // for phase contrast
        if (ImTypeIndex == 1) {
            IJ.setThreshold(thresholded, 50.0, 85.0);
        } //for fluorecence
        else if (ImTypeIndex == 2) {
            IJ.setThreshold(thresholded, 0.0, 10.0);
        } //use a statistical way of choosing stds
        else {
            int[] dims = thresholded.getDimensions();
            int size = dims[0] * dims[1];
            IJ.log("" + size);
            int[] hist = new ImageHistogram().ImageHist(thresholded);

            double[] values = new SideVariance().SideVar(hist, size);
            // The band is centred on values[4] and widened by StSet times values[0] below and
            // values[2] above. With 120, 10, 8 and 1.96 it is 100 to 135 after truncation.
            IJ.setThreshold(thresholded, (int) (values[4] - (StSet * values[0])), (int) (values[4] + (StSet * values[2])));
            IJ.log("" + (int) (values[4] - (StSet * values[0])) + ", " + values[4] + ",  " + (int) (values[4] + (StSet * values[2])));
        }

        // Pixels inside the band count as background, and inverting leaves everything outside the
        // band as object.
        IJ.run(thresholded, "Convert to Mask", "");
        IJ.run(thresholded, "Invert", "");
        ImagePlus out = FillHoles(thresholded);
        IJ.run(out, "Dilate", "");
        IJ.run(out, "Fill Holes", "");
        IJ.run(out, "Erode", "");

        //if it's known to be a dense image, do a voronoi boundary for the apparent fused objects (this is to mask and exclude areas that are impossible when human eye does segmentation)
        if (Dense) {
            IJ.setThreshold(voronoiLines, 0.0, 80.0);
            IJ.run(voronoiLines, "Convert to Mask", "");
            IJ.run(voronoiLines, "Analyze Particles...", "size=100-Infinity pixel in_situ show=Masks");
            IJ.run(voronoiLines, "Voronoi", "");
            IJ.setThreshold(voronoiLines, 1.0, 255.0, null);
            IJ.run(voronoiLines, "Convert to Mask", "");
            IJ.run(voronoiLines, "Dilate", "");

            ImageCalculator calculator = new ImageCalculator();
            calculator.run("Subtract", out, voronoiLines);
        }

        //fill all particles that are excluded from the size range set by the user
        IJ.run(out, "Analyze Particles...", "size=" + LowLimit + "-" + UpLimit + " circularity=0.00-1.00 show=Nothing exclude add in_situ");
        Roi[] roiarray = rm.getRoisAsArray();
        IJ.log("" + roiarray.length);
        for (int h = roiarray.length - 1; h >= 0; h--) {
            out.setRoi(roiarray[h]);
            IJ.run(out, "Fill", "slice");
        }
        rm.reset();

        ImagePlus other = out.duplicate();

        // The heavy blur and the 150 threshold keep only broad, densely filled regions for the
        // watershed step.
        IJ.run(other, "Gaussian Blur...", "sigma=25");
        IJ.setThreshold(other, 150.0, 255.0);
        IJ.run(other, "Convert to Mask", "");

        ImagePlus watershed = other.duplicate();

        if (Dense) {
            // run a watershed splitter on the image to be able to analyse and disregard objects that are over the user-selected size (ShedSet) only neccesarry when density of objects is super high
            IJ.run(watershed, "Watershed", "");
        }

        ImageCalculator calculator = new ImageCalculator();
        ImagePlus watershedLines = calculator.run("subtract create", other, watershed);

        // clear previous results, first mask the image and then select the output to be the new mask
        ParticleAnalyzer shed = new ParticleAnalyzer(ParticleAnalyzer.SHOW_MASKS + ParticleAnalyzer.EXCLUDE_EDGE_PARTICLES, 0, rt, ShedSet, UpLimit);

        shed.analyze(watershedLines);

        ImagePlus longLines = shed.getOutputImage();

        longLines.show();

        ImagePlus mask4 = calculator.run("add create", watershed, longLines);
        longLines.close();
        IJ.run(mask4, "Erode", "");
        IJ.run(mask4, "Voronoi", "");
        IJ.setThreshold(mask4, 1.0, 255.0);
        IJ.run(mask4, "Convert to Mask", "");
        IJ.run(mask4, "Dilate", "");

        ImagePlus last = calculator.run("subtract create", out, mask4);

        rt.reset();
        // setRoiManager must come before analyze so the particles land in rm.
        ParticleAnalyzer pp = new ParticleAnalyzer(ParticleAnalyzer.EXCLUDE_EDGE_PARTICLES + ParticleAnalyzer.ADD_TO_MANAGER, 0, rt, LowLimit, UpLimit);
        ParticleAnalyzer.setRoiManager(rm);
        pp.analyze(last);

        if (rm.getCount() != 0) {
            rm.runCommand("Save", outFol + shortName + "_allRois.zip");
        }

        rm.setVisible(false);
        return rm;
    }

    ImagePlus FillHoles(ImagePlus req) {
        int height = req.getHeight();
        int width = req.getWidth();
        IJ.run("Colors...", "foreground=white background=white selection=yellow");
        ImageProcessor ip = req.getProcessor();
        ImagePlus out = new ImagePlus("Filled", ip);
        // A one-pixel white strip is added along two edges at a time. This joins objects that
        // touch those edges, so holes bounded partly by the image border become enclosed and are
        // filled. Cropping back removes the strip, and the four corners cover every pair of edges.
        IJ.run(out, "Canvas Size...", "width=" + (width + 1) + " height=" + (height + 1) + " position=Top-Left");
        IJ.run(out, "Fill Holes", "");
        IJ.run(out, "Canvas Size...", "width=" + width + " height=" + height + " position=Top-Left");

        IJ.run(out, "Canvas Size...", "width=" + (width + 1) + " height=" + (height + 1) + " position=Top-Right");
        IJ.run(out, "Fill Holes", "");
        IJ.run(out, "Canvas Size...", "width=" + width + " height=" + height + " position=Top-Right");

        IJ.run(out, "Canvas Size...", "width=" + (width + 1) + " height=" + (height + 1) + " position=Bottom-Left");
        IJ.run(out, "Fill Holes", "");
        IJ.run(out, "Canvas Size...", "width=" + width + " height=" + height + " position=Bottom-Left");

        IJ.run(out, "Canvas Size...", "width=" + (width + 1) + " height=" + (height + 1) + " position=Bottom-Right");
        IJ.run(out, "Fill Holes", "");
        IJ.run(out, "Canvas Size...", "width=" + width + " height=" + height + " position=Bottom-Right");
        // Restores a black background, which later Convert to Mask, Voronoi and Erode steps rely
        // on.
        IJ.run("Colors...", "foreground=white background=black selection=yellow");

        return out;
    }

    /**
     * void ComFile(int i) gets int i which is the index of the folder in the
     * array of folders added by the user. ComFile stitches the
     * Im(row)_(col).tif tiles of that folder (or of its \\renamed\\ subfolder)
     * into mosaic images saved in the subfolder \\mosaic\\. The number of
     * tiles per mosaic is limited by the available memory, so the mosaic may
     * be split into several images named (base)(row)_(col).tif.
     */
    void ComFile(int i) {
        IJ.run("Close All", "");
        File fol;
        IJ.log("combining");
        if (Ren) {
            inFol = FolArray.get(i) + File.separator + "renamed";
            tFol = FolArray.get(i);
            outFol = tFol + File.separator + "mosaic";
            fol = new File(inFol);
        } else {
            tFol = FolArray.get(i);
            outFol = tFol + File.separator + "mosaic";
            fol = new File(tFol);
            inFol = tFol;
        }
        new File(tFol + File.separator + "mosaic").mkdir();
        File[] folderFiles = fol.listFiles();
        // Integer division: tiles per column count. Every entry of the folder is counted, not only
        // tiles.
        int Row = folderFiles.length / Col;
        IJ.run("Close All", "");
        // Tiles per mosaic side grow with the square root of available memory: 4294967296 bytes
        // give 65536 / 5000 = 13. Below 25,000,000 bytes this is 0, and the modulo below divides
        // by zero.
        int subCol = (int) Math.floor(Math.sqrt(Math.abs(IJ.maxMemory())) / 5000);
        IJ.log("" + subCol);
        if (subCol > Col) {
            subCol = Col;
        }
        // The number of sections is rounded up. With Col 20 and subCol 13 there are 2 sections
        // across, the last one 7 tiles wide.
        int remcol = (Col % subCol);
        int remrow = (Row % subCol);
        int sectcol;
        int sectrow;
        int xcount;
        int ycount;

        if (remcol == 0) {
            sectcol = Col / subCol;
        } else {
            sectcol = ((Col - remcol) / subCol) + 1;
        }
        if (remrow == 0) {
            sectrow = Row / subCol;
        } else {
            sectrow = ((Row - remrow) / subCol) + 1;
        }
        IJ.log("" + sectrow);
        for (int h = 1; h < sectrow + 1; h++) {
            for (int k = 1; k < sectcol + 1; k++) {
                if (k == sectcol && remcol != 0) {
                    xcount = remcol;
                } else {
                    xcount = subCol;
                }

                if (h == sectrow && remrow != 0) {
                    ycount = remrow;
                } else {
                    ycount = subCol;
                }

                // Tiles are placed every 900 pixels on a canvas sized for 1000-pixel tiles, so
                // each tile's last 100 pixels are overwritten by its neighbour. 13 tiles give 1000
                // + 12 * 900 = 11800 pixels.
                ImagePlus result = IJ.createImage("Center", "8-bit black", 1000 + ((xcount - 1) * 900), 1000 + ((ycount - 1) * 900), 1);
                ImageProcessor canvas = result.getProcessor();

                for (int j = 1; j < ycount + 1; j++) {
                    for (int l = 1; l < xcount + 1; l++) {
                        // Converts the position inside a section to the global tile row and column
                        // used in the Im(row)_(col) names.
                        int tileRow = j + ((h - 1) * subCol);
                        int tileCol = l + ((k - 1) * subCol);
                        ImagePlus imp = IJ.openImage(inFol + File.separator + "Im" + tileRow + "_" + tileCol + ".tif");
                        ImageProcessor ip = imp.getProcessor();
                        canvas.insert(ip, (l - 1) * 900, ((j - 1) * 900));
                    }
                }
                if (!Ren) {
                    CenterName = "Mosaic";
                }
                IJ.saveAs(result, "Tiff", outFol + File.separator + CenterName + h + "_" + k + ".tif");
            }
        }
    }

    /**
     * void RenFile(int i) gets int i which is the index of the folder in the
     * array of folders added by the user. RenFile moves all the
     * _p(integer).tif files of that folder to Im(row)_(col).tif files in the
     * subfolder \\renamed\\. The tile number is converted to a row and column
     * using Col, with every other row running in reverse direction.
     */
    void RenFile(int i) {
        int row, col, tileNumber, prefix, attempts;
        File fol;

        tFol = FolArray.get(i);
        renFol = tFol + File.separator + "renamed";
        fol = new File(tFol + File.separator + "renamed");
        fol.mkdir();

        fol = new File(tFol);
        File[] allFiles = fol.listFiles();

        for (int g = 0; g < allFiles.length; g++) {
            String filePath = allFiles[g].toString();
            if (filePath.toLowerCase().endsWith(".tif")) {
                // The first "_p" in the full path must be the one before the tile number. parseInt
                // throws on anything but digits after it.
                prefix = filePath.indexOf("_p");
                String number = filePath.substring(prefix + 2, filePath.length() - 4);
                CenterName = filePath.substring(prefix + 2);
                attempts = 0;
                tileNumber = Integer.parseInt(number);
                // Serpentine layout with Col 20: _p0 becomes Im1_1 and _p19 becomes Im1_20, then
                // _p20 becomes Im2_20 and _p39 becomes Im2_1.
                col = tileNumber % Col;
                if ((tileNumber - col) / Col % 2 == 0) {
                    row = (tileNumber - col) / Col + 1;
                    col = col + 1;
                } else {
                    row = (tileNumber - col) / Col + 1;
                    col = Col - col;
                }
                fol = new File(renFol, "Im" + row + "_" + col + ".tif");
                boolean done = allFiles[g].renameTo(fol);
                // If the move fails, the loop counts to six passes and then sets RenError, which
                // makes run skip this folder.
                while (!done) {
                    attempts++;
                    fol = new File(renFol, "IM" + row + "_" + col + ".tif");
                    if (attempts > 5) {
                        RenError = true;
                        done = true;
                    }
                }
            }
        }
    }

    /**
     * void SelFilter allows user to select their own macro file to be used
     * within the SolriVan setup through a user input.
     */
    void SelFilter() {

        if (Filter) {
            // let user make the selection
            OpenDialog op = new OpenDialog("Please select the correct filter file", "");
            String directory = op.getDirectory();
            String fileName = op.getFileName();
            FilterPath = directory + fileName;
            IJ.log(FilterPath);
        } else {
            // if they do not want to use a custom filter, use the default filter file in the plugins folder
            String path = IJ.getDirectory("plugins");
            FilterPath = path + "SolriVan" + File.separator + "Base_Filterv2.txt";
            BMT = path + "SolriVan" + File.separator + "BMTrue.ijm";
            BMF = path + "SolriVan" + File.separator + "BMFalse.ijm";
        }
    }

    /**
     * void SelFolders allows the user to add any amount of folders that need to
     * (all) get analyzed, result is a List of the folders to be used in void
     * run();
     */
    void SelFolders() {
        FolArray = new ArrayList<String>();
        int finished = 0;
        String folderList = "";

        while (finished == 0) {
            // Create a dialog
            GenericDialog gd = new GenericDialog("Folders to analyse");

            // Add a message
            gd.addMessage(folderList);
            // with 'Add' and 'Done' buttons instead of 'OK' and 'Cancel'
            gd.enableYesNoCancel("Add", "Done");

            // and show it
            gd.showDialog();
            if (gd.wasCanceled()) {
                // cancel stops the folder selection
                IJ.log("User clicked 'Cancel'");
                finished = 1;
            } else if (gd.wasOKed()) {
                //add the folder to the array and show the user
                String thisFol = new DirectoryChooser("Select the folders you want to analyze").getDirectory();
                // A cancelled directory chooser returns null and adds nothing.
                if (thisFol != null) {
                    FolArray.add(thisFol);
                    folderList = folderList + thisFol + "\n";
                }
            } else {
                IJ.log("User clicked 'Done'");
                IJ.log("Now starting analysis");
                finished = 1;
            }
        }
    }

    /**
     * void PelMenu shows a makeshift menu where the user can define the
     * parameters for the image. it also clarifies some of the common steps for
     * the user and plays a role in the renaming and combining parts.
     */
    void PelMenu() {

        ImType = new String[]{"Automatic", "Phase contrast", "Fluorescence",};
        Col = 20;
        ShedSet = 200;
        LowLimit = 200;
        UpLimit = 1000000;
        StSet = 1.96;

        // Add some controls in the UI
        GenericDialog gd2 = new GenericDialog("Settings");
        gd2.addCheckbox("Rename Tile Images", Ren);
        gd2.addMessage("Correct column number\nis essential for proper\nmosaic reconstruction");
        gd2.addNumericField("-- Column count: ", Col, 0);
        gd2.addCheckbox("Build mosaic image", Com);
        gd2.addCheckbox("Analyse image", Ana);
        gd2.addMessage("____________________________");
        gd2.addChoice("Image Type", ImType, ImType[0]);
        gd2.addCheckbox("Use custom filter", Filter);
        gd2.addCheckbox("Inspect results manually", Check);
        gd2.addCheckbox("Open results in Excel", Excel);
        gd2.addCheckbox("Save with outlines", Outlines);
        gd2.addCheckbox("Remove out of focus objects", FocusCheck);
        gd2.addCheckbox("Remove potential merged objects", DoubleCheck);
        gd2.addCheckbox("High density images", Dense);
        gd2.addStringField("Pixel size in nanometers", "778", 10);
        gd2.addNumericField("Maximum Watershed length: ", ShedSet, 0, 12, "Micrometers");
        gd2.addNumericField("Minimum object size: ", LowLimit, 0, 12, "Pixels");
        gd2.addNumericField("Maximum object size: ", UpLimit, 0, 12, "Pixels");
        gd2.addNumericField("Number of stdevs as background: ", StSet, 2, 12, "");
        gd2.addCheckbox("Store rejected data", Reject);

        gd2.showDialog();

        // GenericDialog hands values back per type in the order they were added. Booleans,
        // numbers, the choice and the string must each be read in the same order as the add calls
        // above.
        Ren = gd2.getNextBoolean();
        Com = gd2.getNextBoolean();
        Ana = gd2.getNextBoolean();
        Filter = gd2.getNextBoolean();
        Check = gd2.getNextBoolean();
        Excel = gd2.getNextBoolean();
        Outlines = gd2.getNextBoolean();
        FocusCheck = gd2.getNextBoolean();
        DoubleCheck = gd2.getNextBoolean();
        Dense = gd2.getNextBoolean();
        Reject = gd2.getNextBoolean();

        Col = (int) gd2.getNextNumber();
        ShedSet = (int) gd2.getNextNumber();
        LowLimit = (int) gd2.getNextNumber();
        UpLimit = (int) gd2.getNextNumber();
        StSet = gd2.getNextNumber();

        ImTypeIndex = gd2.getNextChoiceIndex();

        NanPix = gd2.getNextString();

        // Left-pads the nanometre text to three digits: "5" becomes "005".
        while (NanPix.length() < 3) {
            NanPix = "0" + NanPix;
        }

        // pixel size in micrometers: "778" gives 0.778 and "1000" gives 1.0
        double pixelSize = Double.parseDouble(NanPix) / 1000;

        // The watershed length is converted from micrometres to pixels: 200 / 0.778 truncates to
        // 257.
        ShedSet = (int) (ShedSet / pixelSize);

        // Values are read before the cancel check, so a cancelled dialog still overwrites the
        // static settings. Only skip, set anew on every run, tells run to stop.
        skip = gd2.wasCanceled();
    }
}
