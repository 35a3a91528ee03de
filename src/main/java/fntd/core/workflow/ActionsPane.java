/*
 * Holds the six workflow action buttons and switches each one on or off from the workflow status
 * bitmask. Each step's button follows the bit set by the step before it, so processing, tracking,
 * linking, evaluating and saving become available in that order.
 */
package fntd.core.workflow;

import javax.swing.JPanel;

/**
 * Pane for the actions
 */
public class ActionsPane extends JPanel {
	public MyButton completeRunButton = new MyButton("Do complete run");
	public MyButton processButton = new MyButton("Process image");
	public MyButton trackButton = new MyButton("Identify trackspots");
	public MyButton linkButton = new MyButton("Link tracks");
	public MyButton evaluateButton = new MyButton("Evaluate tracks");
	public MyButton saveButton = new MyButton("Save results");

	// enables each action according to the status bits of the workflow
	public void updateStatus(FNTDworkflow wf) {
		// Complete run and processing both need the original image but no processed image yet. A
		// status with only the original bit enables both, and once the processed bit is set both
		// turn off.
		completeRunButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0 && (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0);
		processButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_ORIGINAL_IMAGE_PRESENT) != 0 && (wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) == 0);
		trackButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_PROCESSED_IMAGE_PRESENT) != 0);
		linkButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_TRACKED) != 0);
		evaluateButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_LINKED) != 0);
		saveButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
	}
}
