package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;

import ij.measure.ResultsTable;

import javax.swing.JFrame;

/**
 * The workflow window.
 */
public class WorkflowDialog extends JFrame {
    public final static int START_NO_OPTIONS = 0;
    public final static int START_FROM_IMAGEJ = 1;
    public final static int START_SHOW_ORIGINAL_IMAGE = 2;
    public final static int START_SHOW_PROCESSED_IMAGE = 4;
    public final static int START_SHOW_TRACKS = 8;
    public final static int START_SHOW_TRACK_RESULTS = 16;

    boolean fromImageJ;
    DisplayPane displayPane;
    FNTDdisplay imgDisplay, pimgDisplay, bimgDisplay, nimgDisplay, rimgDisplay, maxIntImgDisplay, adpImgDisplay;
    ResultsTable tracksResults = new ResultsTable();
    ResultsTable trackspotsAllResults = new ResultsTable();
    ResultsTable trackspotsRawResults = new ResultsTable();
    ResultsTable trackspotsResults = new ResultsTable();

    public void updateStatus() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void processStartOptions(int startOptions) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void displayOriginalImage(boolean refresh, boolean show, boolean overlay) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void hideOriginalImage() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void displayProcessedImage(boolean refresh, boolean show, boolean overlay) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void hideProcessedImage() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void displayBackgroundImage(boolean refresh, boolean show, boolean overlay) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void hideBackgroundImage() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void displayNetImage(boolean refresh, boolean show, boolean overlay) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void hideNetImage() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void displayRestoredImage(boolean refresh, boolean show, boolean overlay) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void hideRestoredImage() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void displayMaxIntImage(boolean refresh, boolean show, boolean overlay) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void hideMaxIntImage() {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void displayAdpImage(boolean refresh, boolean show, boolean overlay) {
        throw new UnsupportedOperationException("see issue 7");
    }

    public void hideAdpImage() {
        throw new UnsupportedOperationException("see issue 7");
    }
}
