/*
 * Follows a worker's property changes. Progress values go to the ProgressCommunicator. When the
 * worker reaches DONE, the listener closes the dialog, checks the result, runs doneAction and
 * refreshes the window. Unless doAll is set, it then marks the workflow's current action finished.
 * Subclasses supply doneAction.
 */
package fntd.core.workflow;

import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerReturn;
import fntd.core.workflow.workers.FNTDswingWorker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Listener of a workflow's worker: shows its progress and, when it is done, runs doneAction.
 */
public abstract class WorkflowProperyChangeListener implements PropertyChangeListener {
    protected WorkflowDialog wd;
    protected FNTDworkflow wf;
    protected ProgressCommunicator pc;
    protected FNTDswingWorker sw;
    protected boolean doAll;

    public WorkflowProperyChangeListener(WorkflowDialog wd, FNTDworkflow wf, ProgressCommunicator pc, FNTDswingWorker sw, boolean doAll) {
        this.wd = wd;
        this.wf = wf;
        this.pc = pc;
        this.sw = sw;
        this.doAll = doAll;
    }

    /** What the workflow does with the worker's results. */
    public abstract void doneAction();

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress".equals(evt.getPropertyName())) {
            // SwingWorker progress arrives as an Integer from 0 to 100.
            pc.setProgress((Integer) evt.getNewValue());
        } else if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
            pc.close();
            try {
                // The state is already DONE, so get returns at once. Any result other than ALL_OK
                // is reported as an error.
                if (!FNTDworkerReturn.ALL_OK.equals(sw.get())) {
                    FNTDoutput.error("Worker did not finish properly. Exiting...");
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                FNTDoutput.error("Worker failed: " + (e.getCause() != null ? e.getCause() : e) + ". Exiting...");
            }
            // doneAction runs even after a failed or non-OK result, so subclasses must cope with
            // missing results.
            doneAction();
            // wd is null when the workflow runs without a window.
            if (wd != null) {
                wd.updateStatus();
            }
            // During doAll, currentActionfinished is not set here.
            if (!doAll) {
                wf.currentActionfinished = true;
            }
        }
    }
}
