/*
 * Holds the display checkboxes and buttons, enables each checkbox from the workflow status
 * bitmask, and turns two checkbox states into overlay keys. DisplayPaneFactory adds these
 * components to the pane and attaches their listeners, and those listeners read the checkboxes
 * back through the dialog.
 */
package fntd.core.workflow;

import fntd.core.display.Overlays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Pane for the display
 * */
public class DisplayPane extends JPanel {
	/**
	 * These are public fields, which DisplayPaneFactory and its listeners wire up and read.
	 */
	public JCheckBox originalImageCheckBox = new JCheckBox("Original image");
	public JCheckBox backgroundImageCheckBox = new JCheckBox("Background image");
	public JCheckBox processedImageCheckBox = new JCheckBox("Processed image");
	public JCheckBox netImageCheckBox = new JCheckBox("Net image");
	public JCheckBox maxIntImgCheckBox = new JCheckBox("Maximum intensity image");
	public JCheckBox adaptImageCheckBox = new JCheckBox("Adapted image");
	public JCheckBox restoredImageCheckBox = new JCheckBox("Restored image");
	public JCheckBox showOverlayCheckBox = new JCheckBox("Show tracking overlay");
	public JCheckBox showTrackspotsCheckBox = new JCheckBox("Show trackspots");
	public JCheckBox showInvalidTracksCheckBox = new JCheckBox("Show invalid tracks");
	public JCheckBox labelTracksCheckBox = new JCheckBox("Show labels");
	public JCheckBox trackEditCheckBox = new JCheckBox("Edit tracks (experimental)");
	public JCheckBox trackResultsCheckBox = new JCheckBox("Track results");
	public JCheckBox trackspotsResultsCheckBox = new JCheckBox("Trackspot results");
	/**
	 * The factory adds the zoom pair disabled, and the contrast button runs ImageJ's brightness
	 * tool.
	 */
	JButton zoomInButton = new JButton("Zoom in");
	JButton zoomOutButton = new JButton("Zoom out");
	JButton contrastButton = new JButton("Brightness & Contrast");

	public void updateStatus(FNTDworkflow wf, WorkflowDialog wd) {
        // This checkbox needs the original bit and also needs the image not to have come from
        // ImageJ. With fromImageJ true it stays disabled, even though the factory preselects it.
        originalImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0 && !wd.fromImageJ);
		backgroundImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_BACKGROUND_IMAGE_PRESENT) != 0);
		processedImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
		netImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_NET_IMAGE_PRESENT) != 0);
		// From here through the trackspot results checkbox, each checkbox depends only on the
		// tracked bit.
		restoredImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		maxIntImgCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		showOverlayCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		showTrackspotsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		showInvalidTracksCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		labelTracksCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		trackEditCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		trackResultsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		trackspotsResultsCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		// The adapted image is the only display option tied to the evaluated bit.
		adaptImageCheckBox.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
	}

	/**
	 * Get the key for track results depending on selected checkbox
	 * @return key
	 */
	public String getKey2() {
		// The key is read on each call, so it follows the checkbox without any stored state. The
		// factory preselects this box, so TRACKSPOTS is returned until the box is cleared.
		return showTrackspotsCheckBox.isSelected() ? Overlays.TRACKSPOTS : Overlays.TRACKS;
	}

	/**
	 * Get the key for validity of tracks depending on selected checkbox
	 * @return key
	 */
	public String getKey3() {
		// The box is unselected by default, so VALID is returned until the user ticks it.
		return showInvalidTracksCheckBox.isSelected() ? Overlays.INVALID : Overlays.VALID;
	}
}
