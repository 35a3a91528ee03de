package fntd.core.workflow;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Pane for the buttons at the very bottom
 * */
public class ButtonPane extends JPanel {
	JButton exitButton = new JButton("Exit");
	JButton saveAndExitButton = new JButton("Save and exit");

	/**
	 * Save-and-exit is offered only once the evaluated bit is set. The plain exit button is never
	 * changed here.
	 */
	public void updateStatus(FNTDworkflow wf) {
		saveAndExitButton.setEnabled((wf.getStatus() & FNTDworkflow.WORKFLOW_STATUS_EVALUATED) != 0);
	}
}
