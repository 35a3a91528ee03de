/*
 * Drives the workflow window under Xvfb through its buttons and checkboxes and checks what it
 * shows after each step. A workflow run once without a window in the class setup, and written to a
 * .fntd file in the class temporary folder, serves the viewer test and the overlay test. Every
 * Swing action goes through invokeAndWait on the event dispatch thread, and each step waits by
 * polling a workflow status bit there until no window owned by the dialog is still visible. Each
 * window test disposes its dialog on the EDT at the end.
 */
package fntd.core.workflow;

import static fntd.core.workflow.FNTDworkflow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fntd.TestImages;
import fntd.core.display.FNTDdisplay;
import fntd.core.display.Overlays;
import fntd.core.io.FNTDresultsWriter;
import fntd.core.options.FNTDoptions;
import fntd.core.workflow.workers.OverlayCreator;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.FileDialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The workflow window under Xvfb; never clicks Exit (its System.exit would end the test JVM). */
public class WorkflowWindowTest {
    /**
     * Class-wide, so the .fntd file written in setup lasts for every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set once in processWithoutWindow; read by the viewer and overlay tests.
     */
    static FNTDworkflow processed;
    static String fntdFile;

    /** Two frames of three slices: a lone track at (12.5, 12.5) and two tracks 4 px apart (below critical distance). */
    static ImagePlus image() {
        // 48 by 48, 3 slices, 2 frames, background 100, three spots of peak 1000 per plane: 18
        // trackspots and 3 tracks in each frame.
        ImagePlus imp = TestImages.blank(48, 48, 1, 3, 2, 100);
        for (int f = 1; f <= 2; f++)
            for (int s = 1; s <= 3; s++)
                for (double[] xy : new double[][] {{12.5, 12.5}, {30.5, 34.5}, {34.5, 34.5}})
                    TestImages.addSpot(imp, 1, s, f, xy[0], xy[1], 1000);
        return imp;
    }

    @BeforeClass
    public static void processWithoutWindow() throws Exception {
        processed = new FNTDworkflow("V", new FNTDoptions(), image());
        processed.startWithoutGUI();
        // startWithoutGUI returns at once; wait until the current action reports finished.
        await(() -> processed.curActionIsFinished(), null);
        fntdFile = new File(tmp.getRoot(), "V.fntd").getPath();
        // Written synchronously on this thread before any test runs.
        new FNTDresultsWriter(processed, fntdFile).doInBackground();
    }

    /** Waits until the condition holds on the EDT and no progress dialog of the window is open. */
    static void await(Callable<Boolean> condition, WorkflowDialog wd) throws Exception {
        // An array, so the EDT lambda can write the result.
        boolean[] done = {false};
        // Up to 600 polls 100 ms apart, about 60 s.
        for (int i = 0; i < 600 && !done[0]; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    done[0] = condition.call();
                    // Done only if no window owned by the dialog, such as a progress dialog, is
                    // visible as well.
                    for (Window w : wd == null ? new Window[0] : wd.getOwnedWindows()) done[0] &= !w.isVisible();
                } catch (Exception e) {
                    // A condition that throws counts as not yet done.
                    done[0] = false;
                }
            });
        }
        assertTrue("timed out", done[0]);
    }

    static void click(AbstractButton button) throws Exception {
        // invokeAndWait returns after the click's listeners have run on the EDT.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static void step(WorkflowDialog wd, AbstractButton button, int statusBit) throws Exception {
        click(button);
        // Waits for the step's status bit and for the dialog's owned windows to close.
        await(() -> (wd.wf.getStatus() & statusBit) != 0, wd);
    }

    static boolean shown(FNTDdisplay display) {
        // False when the display or its window is missing or the window is hidden.
        return display != null && display.img.getWindow() != null && display.img.getWindow().isVisible();
    }

    static ArrayList<String> names(Overlay overlay) {
        return Overlays.getRoiNames(overlay);
    }

    @Test
    public void buttonsRunTheStepsToEvaluationAndTracksCanBeRemoved() throws Exception {
        FNTDworkflow wf = new FNTDworkflow("W", new FNTDoptions(), image());
        // Starts with the original image shown and nothing processed, so tracking is not yet
        // possible.
        wf.startWithGUI(WorkflowDialog.START_FROM_IMAGEJ | WorkflowDialog.START_SHOW_ORIGINAL_IMAGE);
        WorkflowDialog wd = wf.mainDialog;
        assertTrue(wd.isVisible() && shown(wd.imgDisplay) && !wd.actionsPane.trackButton.isEnabled());

        step(wd, wd.actionsPane.processButton, WORKFLOW_STATUS_NET_IMAGE_PRESENT);
        assertTrue(shown(wd.nimgDisplay) && wd.displayPane.netImageCheckBox.isSelected());
        // Linking needs tracks, so only the track button becomes enabled.
        assertTrue(wd.actionsPane.trackButton.isEnabled() && !wd.actionsPane.linkButton.isEnabled());

        step(wd, wd.actionsPane.trackButton, WORKFLOW_STATUS_TRACKED);
        // the listener fills the tables before it sets the status bit
        assertEquals(18, wd.trackspotsAllResults.size());
        assertTrue(wd.actionsPane.linkButton.isEnabled() && shown(wd.rimgDisplay) && shown(wd.maxIntImgDisplay));
        assertTrue(names(wd.rimgDisplay.getCurOverlay()).contains("Trackspot 1"));

        step(wd, wd.actionsPane.linkButton, WORKFLOW_STATUS_LINKED);
        assertEquals(wf.getTrackResults().getNTracks(), wd.tracksResults.size());
        // Saving is enabled only after evaluation.
        assertTrue(wd.actionsPane.evaluateButton.isEnabled() && !wd.actionsPane.saveButton.isEnabled());

        step(wd, wd.actionsPane.evaluateButton, WORKFLOW_STATUS_EVALUATED);
        assertTrue(wd.actionsPane.saveButton.isEnabled() && wd.buttonPane.saveAndExitButton.isEnabled());
        assertEquals(IndicatorPane.ON_COLOR, wd.statusPane.evaluatedIndicator.lamp.getForeground());
        assertTrue(wd.displayPane.trackResultsCheckBox.isSelected() && wd.trackspotsResults.size() == 18);

        // cancelling the save dialog saves nothing and the window carries on
        Throwable[] failure = {null};
        // Saving waits on a file dialog, so it runs on its own thread while the test finds that
        // dialog; an exception there is kept for the check below.
        Thread save = new Thread(() -> wf.runSaveResults(false));
        save.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
        save.start();
        FileDialog[] dialog = {null};
        await(() -> {
            // Polls all windows until a visible FileDialog appears.
            for (Window w : Window.getWindows()) if (w instanceof FileDialog && w.isVisible()) dialog[0] = (FileDialog) w;
            return dialog[0] != null;
        }, null);
        SwingUtilities.invokeAndWait(() -> { // as its Cancel button does
            dialog[0].setFile(null);
            dialog[0].setDirectory(null);
            dialog[0].dispose();
        });
        // Waits up to 10 s for the save thread to end.
        save.join(10000);
        assertTrue(!save.isAlive() && failure[0] == null && wd.isVisible());

        // This click shows the net image with its overlay visible; the click before the window
        // closes hides it again.
        click(wd.displayPane.netImageCheckBox);
        assertTrue(shown(wd.nimgDisplay) && !wd.nimgDisplay.img.getHideOverlay());
        Overlay overlay = wd.nimgDisplay.getCurOverlay();
        // The image shows the same overlay object the display reports as current, so ROI changes
        // below appear in the image.
        assertTrue(wd.nimgDisplay.img.getOverlay() == overlay && names(overlay).contains("Track 1"));
        // Two clicks hide and then restore the overlay.
        click(wd.displayPane.showOverlayCheckBox);
        assertTrue(wd.nimgDisplay.img.getHideOverlay());
        click(wd.displayPane.showOverlayCheckBox);

        // edit tracks: the three tracks of frame 1 (invalid ones shown), select and remove one
        click(wd.displayPane.trackEditCheckBox);
        TracksEditDialog ted = wf.ted;
        assertTrue(ted.isVisible());
        // Frame 1 holds the lone track and the two close ones.
        assertEquals(3, ted.tracks.size());
        int trackNo = ted.tracks.get(0);
        SwingUtilities.invokeAndWait(() -> ted.trackList.setSelectedIndex(0));
        // Selecting the first track highlights its ROI, found here by name.
        int index = overlay.getIndex("Track " + trackNo);
        Roi roi = overlay.get(index);
        assertEquals(Collections.singletonList(index),
                Overlays.getRoiIndexForTrackNos(overlay, new ArrayList<Integer>(Collections.singletonList(trackNo))));
        assertEquals(Overlays.HIGHLIGHT_COLOR, roi.getStrokeColor());
        int size = overlay.size();
        click(ted.removeButton);
        // Removing deletes the ROI from the overlay and the number from the dialog's list, and
        // drops the highlight.
        assertEquals(size - 1, overlay.size());
        assertFalse(names(overlay).contains("Track " + trackNo) || ted.tracks.contains(trackNo));
        assertTrue(roi.getStrokeColor() != Overlays.HIGHLIGHT_COLOR);
        // Unticking closes the edit dialog.
        click(wd.displayPane.trackEditCheckBox);
        assertFalse(ted.isVisible());

        click(wd.displayPane.netImageCheckBox);
        assertFalse(shown(wd.nimgDisplay));
        SwingUtilities.invokeAndWait(wd::dispose);
    }

    @Test
    public void completeRunEvaluatesOnce() throws Exception {
        FNTDworkflow wf = new FNTDworkflow("C", new FNTDoptions(), image());
        wf.startWithGUI(WorkflowDialog.START_FROM_IMAGEJ);
        // Captures standard output during the complete run to count how often evaluation starts;
        // the finally block restores it even on failure.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            step(wf.mainDialog, wf.mainDialog.actionsPane.completeRunButton, WORKFLOW_STATUS_EVALUATED);
        } finally {
            System.setOut(out);
        }
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one is the
        // number of occurrences.
        assertEquals(1, captured.toString().split("Evaluating tracks", -1).length - 1);
        assertTrue(wf.mainDialog.trackspotsResults.size() == 18 && wf.mainDialog.displayPane.trackResultsCheckBox.isSelected());
        assertTrue(names(wf.mainDialog.nimgDisplay.getCurOverlay()).contains("Track 1"));
        SwingUtilities.invokeAndWait(wf.mainDialog::dispose);
    }

    @Test
    public void viewOpensTheWindowOnSavedResults() throws Exception {
        // Opens the .fntd file written in setup instead of an image.
        FNTDworkflow wf = new FNTDworkflow(fntdFile, true, false);
        await(() -> wf.curActionIsFinished() && wf.mainDialog != null, wf.mainDialog);
        WorkflowDialog wd = wf.mainDialog;
        await(() -> wd.displayPane.trackResultsCheckBox.isSelected(), wd);
        // The viewer must list as many tracks as the run that wrote the file.
        assertEquals(processed.getTrackResults().getNTracks(), wd.tracksResults.size());
        assertTrue(wd.isVisible() && shown(wd.nimgDisplay) && !wd.nimgDisplay.img.getHideOverlay());
        assertTrue(names(wd.nimgDisplay.getCurOverlay()).contains("Track 1"));
        assertTrue(wd.displayPane.restoredImageCheckBox.isEnabled() && wd.displayPane.maxIntImgCheckBox.isEnabled());
        wd.fromImageJ = true; // closing must not end the test JVM
        SwingUtilities.invokeAndWait(wd::dispose);
    }

    @Test
    public void overlayCreatorNamesPositionsAndColoursTheRois() throws Exception {
        // Built from the raw trackspot results of the shared run, so invalid tracks are included.
        OverlayCreator oc = new OverlayCreator(processed.getTrackspotResultsRaw());
        oc.doInBackground();
        Overlays o = oc.getOverlays();
        ArrayList<Roi> valid = o.get(Overlays.REGULAR, Overlays.TRACKS, Overlays.VALID);
        ArrayList<Roi> invalid = o.get(Overlays.REGULAR, Overlays.TRACKS, Overlays.INVALID);
        // Valid: the lone track in two frames; invalid: the two close tracks in two frames.
        assertEquals(2, valid.size());
        assertEquals(4, invalid.size());
        for (Roi track : valid) {
            assertTrue(track.getName().matches("Track \\d+") && track.getStrokeColor().getRed() == 0);
            // Base plus radius gives the centre, which must lie on the lone track at 12.5.
            assertEquals(12.5, track.getXBase() + Overlays.TRACK_OVERLAY_RADIUS, 0.2);
            assertEquals(12.5, track.getYBase() + Overlays.TRACK_OVERLAY_RADIUS, 0.2);
            assertEquals(2 * Overlays.TRACK_OVERLAY_RADIUS, track.getFloatWidth(), 1e-6);
            // Track ROIs sit in channel 1, on all slices (Z 0), in one frame.
            assertTrue(track.getCPosition() == 1 && track.getZPosition() == 0 && track.getTPosition() >= 1);
        }
        // Invalid tracks have no green and some red.
        for (Roi track : invalid) assertTrue(track.getStrokeColor().getGreen() == 0 && track.getStrokeColor().getRed() > 0);
        ArrayList<Roi> spots = o.get(Overlays.REGULAR, Overlays.TRACKSPOTS, Overlays.VALID);
        // Three slices by two frames of the lone track.
        assertEquals(6, spots.size());
        for (Roi spot : spots) {
            // Spot ROIs keep the slice they were found in, so Z is at least 1.
            assertTrue(spot.getName().matches("Trackspot \\d+") && spot.getZPosition() >= 1);
            assertEquals(Overlays.VALID_TRACKSPOT_ABOVE_CRITICAL_DISTANCE, spot.getStrokeColor());
            assertEquals(12.5, spot.getFloatPolygon().xpoints[0], 0.2);
        }
        for (Roi spot : o.get(Overlays.REGULAR, Overlays.TRACKSPOTS, Overlays.INVALID))
            assertEquals(Overlays.INVALID_TRACKSPOT_BELOW_CRITICAL_DISTANCE, spot.getStrokeColor());
        // Average overlay spots have Z 0, so they show on every slice.
        for (Roi spot : o.get(Overlays.AVERAGE, Overlays.TRACKSPOTS, Overlays.VALID)) assertEquals(0, spot.getZPosition());
    }
}
