/*
 * Creates a worker's ProgressCommunicator and hands it to the worker. Without a workflow window,
 * the title only goes to FNTDoutput.message, and the dialog, label and bar stay null. That makes
 * publish, setProgress and close do nothing. With a window, a non-modal dialog is opened over it.
 */
package fntd.core.workflow;

import fntd.core.output.FNTDoutput;
import fntd.core.workflow.workers.FNTDswingWorker;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Factory for the ProgressCommunicator of a worker
 */
public class ProgressCommunicatorFactory {

    public ProgressCommunicator progressCommunicator(String title, WorkflowDialog wd, FNTDswingWorker sw) {
        ProgressCommunicator pc = new ProgressCommunicator(title);
        if (wd == null) {
            FNTDoutput.message(title, 0);
        } else {
            initDialog(pc, wd);
        }
        sw.setProgressCommunicator(pc);
        return pc;
    }

    private void initDialog(ProgressCommunicator pc, WorkflowDialog wd) {
        pc.dialog = new JDialog(wd, pc.title, false);
        pc.label = new JLabel(pc.title);
        pc.progressBar = new JProgressBar(0, 100);
        // The bar stays indeterminate until the worker publishes SHOW_PERCENT. From then on it
        // shows the 0–100 value passed to setProgress.
        pc.progressBar.setIndeterminate(true);
        pc.dialog.getContentPane().setLayout(new BorderLayout(5, 5));
        pc.label.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));
        pc.dialog.getContentPane().add(pc.label, BorderLayout.NORTH);
        pc.dialog.getContentPane().add(pc.progressBar, BorderLayout.CENTER);
        pc.dialog.setSize(300, 90);
        pc.dialog.setLocationRelativeTo(wd);
        pc.dialog.setVisible(true);
    }
}
