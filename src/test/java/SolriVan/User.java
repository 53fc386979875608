/*
 * Runs the plug-in on its own thread and, every 100 ms while that thread lives, answers each newly
 * showing window once by its title or class. Folders are handed out in the given order: the
 * "Folders to analyse" dialog gets "Add" while any remain, and each Add's chooser takes the next
 * one from the queue. Presses and chooser approvals are posted to the AWT event queue rather than
 * run on the polling thread.
 */
package SolriVan;

import ij.IJ;
import ij.WindowManager;
import ij.gui.WaitForUserDialog;
import ij.gui.YesNoCancelDialog;
import ij.plugin.frame.RoiManager;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * Test helper: runs the plug-in as ImageJ's Plugins menu does and answers its dialogs as a user
 * would. It ticks the given settings and sets the column count, adds the folders through the
 * folder chooser, removes one ROI in each "Inspect results manually" dialog, noting how many
 * images are open then, and saves no image.
 * ImageJ's Prefs.useJFileChooser must be set, so that the chooser is a Swing one.
 */
class User {

    final String columns;
    final Set<String> ticks;
    /**
     * One entry per "Inspect" dialog: how many image windows were open when it appeared.
     */
    final List<Integer> openImages = new ArrayList<Integer>();

    User(String columns, String... ticks) {
        this.columns = columns;
        this.ticks = new HashSet<String>(Arrays.asList(ticks));
    }

    /** Runs the plug-in once, pressing settings ("OK" or "Cancel") in the "Settings" dialog. */
    void run(String settings, String... folders) throws InterruptedException {
        Deque<String> toAdd = new ArrayDeque<String>(Arrays.asList(folders));
        // A window joins this set only when first seen showing, so it is never answered twice,
        // even while it waits for the posted click.
        Set<Window> answered = new HashSet<Window>();
        // The modal dialogs then block only the plug-in's thread, leaving this loop free to answer
        // them.
        Thread plugin = new Thread(() -> IJ.runPlugIn("SolriVan.Sparticlev3_", ""), "Run$_Sparticlev3");
        plugin.start();
        while (plugin.isAlive()) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (!w.isShowing() || !answered.add(w)) {
                    continue;
                }
                String title = w instanceof Dialog ? ((Dialog) w).getTitle() : null;
                if ("Settings".equals(title)) {
                    boolean first = true;
                    for (Component c : components(w)) {
                        if (c instanceof Checkbox) {
                            ((Checkbox) c).setState(ticks.contains(((Checkbox) c).getLabel()));
                        } else if (c instanceof TextField && first) {
                            ((TextField) c).setText(columns);
                            first = false;
                        }
                    }
                    click(w, settings);
                } else if ("Folders to analyse".equals(title)) {
                    click(w, toAdd.isEmpty() ? "Done" : "Add");
                } else if (w instanceof JDialog) {
                    for (Component c : components(w)) {
                        if (c instanceof JFileChooser) {
                            JFileChooser chooser = (JFileChooser) c;
                            File folder = new File(toAdd.poll());
                            // Selecting and approving run on the event dispatch thread, as Swing
                            // requires.
                            EventQueue.invokeLater(() -> {
                                chooser.setSelectedFile(folder);
                                chooser.approveSelection();
                            });
                        }
                    }
                } else if (w instanceof WaitForUserDialog) {
                    openImages.add(WindowManager.getImageTitles().length);
                    RoiManager rm = RoiManager.getInstance();
                    // Deletes the first ROI in the manager.
                    rm.select(0);
                    rm.runCommand("Delete");
                    click(w, "OK");
                } else if (w instanceof YesNoCancelDialog) {
                    // Every save prompt is declined, so no image is written.
                    click(w, "Don't Save");
                }
            }
        }
    }

    /**
     * Depth first: each component comes before the ones it contains.
     */
    static List<Component> components(Container container) {
        List<Component> all = new ArrayList<Component>();
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container) {
                all.addAll(components((Container) c));
            }
        }
        return all;
    }

    static void click(Window w, String label) {
        for (Component c : components(w)) {
            // Labels are trimmed before comparison, and every matching button gets an action
            // event.
            if (c instanceof Button && ((Button) c).getLabel().trim().equals(label)) {
                Button b = (Button) c;
                EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
            }
        }
    }
}
