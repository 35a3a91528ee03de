/*
 * A frame holding a workflow's action, status, display and button panes, one FNTDdisplay per
 * workflow image, and the result tables. updateStatus pushes the workflow's status into the panes.
 * Each displayX method passes its stored display and the matching workflow image through the
 * shared display helper, then keeps what comes back. A display is therefore created on first use
 * and replaced when refreshed against a different image; hideX only hides it. The panes are
 * assigned after construction and must be set before updateStatus or any display method runs.
 */
package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;

import ij.ImagePlus;
import ij.measure.ResultsTable;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

/**
 * The workflow window: actions, status indicators, display settings and the image displays of a workflow.
 */
public class WorkflowDialog extends JFrame {
    /**
     * Flags are combined with OR, and processStartOptions tests only the SHOW ones. For example,
     * START_SHOW_ORIGINAL_IMAGE | START_SHOW_TRACKS is 10, which ticks the original-image and
     * overlay check boxes.
     */
    public final static int START_NO_OPTIONS = 0;
    public final static int START_FROM_IMAGEJ = 1;
    public final static int START_SHOW_ORIGINAL_IMAGE = 2;
    public final static int START_SHOW_PROCESSED_IMAGE = 4;
    public final static int START_SHOW_TRACKS = 8;
    public final static int START_SHOW_TRACK_RESULTS = 16;

    final FNTDworkflow wf;
    boolean fromImageJ;
    ActionsPane actionsPane;
    StatusPane statusPane;
    DisplayPane displayPane;
    ButtonPane buttonPane;
    /**
     * Each field stays null until its display method first finds a non-null workflow image.
     */
    FNTDdisplay imgDisplay, pimgDisplay, bimgDisplay, nimgDisplay, rimgDisplay, maxIntImgDisplay, adpImgDisplay;
    ResultsTable tracksResults = new ResultsTable();
    ResultsTable trackspotsAllResults = new ResultsTable();
    ResultsTable trackspotsRawResults = new ResultsTable();
    ResultsTable trackspotsResults = new ResultsTable();

    WorkflowDialog(FNTDworkflow wf, boolean fromImageJ) {
        super("FNTD workflow - " + wf.getSampleID());
        this.wf = wf;
        this.fromImageJ = fromImageJ;
    }

    /** Updates buttons, indicators and display settings to the workflow's status. */
    public void updateStatus() {
        actionsPane.updateStatus(wf);
        statusPane.updateStatus(wf);
        displayPane.updateStatus(wf, this);
        buttonPane.updateStatus(wf);
        syncOriginalImageCheckBox();
    }

    /** The original image's check box has an action listener only: setting it shows nothing. */
    private void syncOriginalImageCheckBox() {
        // && binds tighter than ||. The box is ticked whenever the image came from ImageJ;
        // otherwise only when the original display exists and its image has an open window.
        displayPane.originalImageCheckBox.setSelected(fromImageJ || imgDisplay != null && imgDisplay.img.getWindow() != null);
    }

    /** Shows what the START_SHOW_* flags ask for. */
    public void processStartOptions(int startOptions) {
        // A clear bit never unticks a box that is already ticked.
        select(displayPane.originalImageCheckBox, (startOptions & START_SHOW_ORIGINAL_IMAGE) != 0);
        select(displayPane.netImageCheckBox, (startOptions & START_SHOW_PROCESSED_IMAGE) != 0);
        select(displayPane.showOverlayCheckBox, (startOptions & START_SHOW_TRACKS) != 0);
        select(displayPane.trackResultsCheckBox, (startOptions & START_SHOW_TRACK_RESULTS) != 0);
    }

    private void select(JCheckBox checkBox, boolean select) {
        // doClick fires the box's listeners as a user click would, which setSelected alone does
        // not. Skipping boxes that are already ticked keeps a second click from toggling them off.
        if (select && !checkBox.isSelected()) {
            checkBox.doClick();
        }
    }

    /**
     * @param refresh (re)build the display from the workflow's current image (nothing when it is null)
     * @param show make it visible
     * @param overlay put the current overlays on it
     */
    private FNTDdisplay display(FNTDdisplay display, ImagePlus img, boolean averaged, boolean refresh, boolean show, boolean overlay) {
        // A display is built when there is none yet, or on refresh when the workflow now holds a
        // different ImagePlus. A refresh with the same image keeps the old display, and a null
        // image never creates or replaces one.
        if (img != null && (display == null || refresh && display.img != img)) {
            if (display != null) {
                // The replaced display is hidden before its reference is dropped.
                display.hide();
            }
            display = new FNTDdisplay(img, averaged);
            // The new display takes the current label setting from the check box.
            display.setShowLabels(displayPane.labelTracksCheckBox.isSelected());
        }
        // Reached only when there is no image and no earlier display, so there is nothing to
        // overlay or show.
        if (display == null) {
            return null;
        }
        if (overlay) {
            // The overlay options are read from the check boxes at call time.
            display.setOverlays(wf.overlays, displayPane.showTrackspotsCheckBox.isSelected(), displayPane.showInvalidTracksCheckBox.isSelected());
            display.showOverlay(displayPane.showOverlayCheckBox.isSelected());
        }
        if (show) {
            display.show();
        }
        return display;
    }

    private void hide(FNTDdisplay display) {
        if (display != null) {
            display.hide();
        }
    }

    public void displayOriginalImage(boolean refresh, boolean show, boolean overlay) {
        // Showing or creating the original display changes what its check box should reflect.
        imgDisplay = display(imgDisplay, wf.img, false, refresh, show, overlay);
        syncOriginalImageCheckBox();
    }

    public void hideOriginalImage() {
        hide(imgDisplay);
        syncOriginalImageCheckBox();
    }

    public void displayProcessedImage(boolean refresh, boolean show, boolean overlay) {
        pimgDisplay = display(pimgDisplay, wf.pimg, false, refresh, show, overlay);
    }

    public void hideProcessedImage() {
        hide(pimgDisplay);
    }

    public void displayBackgroundImage(boolean refresh, boolean show, boolean overlay) {
        bimgDisplay = display(bimgDisplay, wf.bimg, false, refresh, show, overlay);
    }

    public void hideBackgroundImage() {
        hide(bimgDisplay);
    }

    public void displayNetImage(boolean refresh, boolean show, boolean overlay) {
        nimgDisplay = display(nimgDisplay, wf.nimg, false, refresh, show, overlay);
    }

    public void hideNetImage() {
        hide(nimgDisplay);
    }

    public void displayRestoredImage(boolean refresh, boolean show, boolean overlay) {
        rimgDisplay = display(rimgDisplay, wf.rimg, false, refresh, show, overlay);
    }

    public void hideRestoredImage() {
        hide(rimgDisplay);
    }

    public void displayMaxIntImage(boolean refresh, boolean show, boolean overlay) {
        maxIntImgDisplay = display(maxIntImgDisplay, wf.maxIntImg, true, refresh, show, overlay);
    }

    public void hideMaxIntImage() {
        hide(maxIntImgDisplay);
    }

    /** The adapted image is made anew from the current evaluation each time it is shown. */
    public void displayAdpImage(boolean refresh, boolean show, boolean overlay) {
        // Once evaluated, showing rebuilds the adapted image and forces refresh. The display is
        // replaced if createAdaptedImage left a different ImagePlus in wf.adpImg.
        if (show && (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0) {
            wf.createAdaptedImage();
            refresh = true;
        }
        adpImgDisplay = display(adpImgDisplay, wf.adpImg, false, refresh, show, overlay);
    }

    public void hideAdpImage() {
        hide(adpImgDisplay);
    }

    /** Closes the result tables and the images of the workflow (not the original when it came from ImageJ). */
    void closeAll() {
        // Unticking through doClick runs each box's own listener instead of only clearing the
        // tick.
        for (JCheckBox checkBox : new JCheckBox[] {displayPane.trackEditCheckBox, displayPane.trackResultsCheckBox, displayPane.trackspotsResultsCheckBox}) {
            if (checkBox.isSelected()) {
                checkBox.doClick();
            }
        }
        // A null entry stands in for the original display when the image came from ImageJ, so that
        // image stays open. The other displays have their images closed, not just hidden.
        for (FNTDdisplay display : new FNTDdisplay[] {fromImageJ ? null : imgDisplay, pimgDisplay, bimgDisplay, nimgDisplay, rimgDisplay, maxIntImgDisplay, adpImgDisplay}) {
            if (display != null) {
                display.img.close();
            }
        }
    }
}
