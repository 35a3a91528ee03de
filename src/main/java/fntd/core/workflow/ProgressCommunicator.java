package fntd.core.workflow;

import fntd.core.output.FNTDworkerPublish;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Shows what a worker reports in a small progress dialog when there is a window (the workers write to the console themselves).
 */
public class ProgressCommunicator {
    final String title;
    JDialog dialog;
    JLabel label;
    JProgressBar progressBar;

    ProgressCommunicator(String title) {
        this.title = title;
    }

    public void publish(FNTDworkerPublish item) {
        if (item.type == FNTDworkerPublish.SHOW_PERCENT && progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setStringPainted(true);
        }
        if (item.type == FNTDworkerPublish.SHOW_MESSAGE && label != null) {
            label.setText(item.message);
        }
    }

    public void setProgress(int progress) {
        if (progressBar != null) progressBar.setValue(progress);
    }

    public void close() {
        if (dialog != null) dialog.dispose();
    }
}
