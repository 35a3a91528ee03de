package fntd.core.workflow.workers;

import fntd.core.output.FNTDoutput;
import fntd.core.output.FNTDworkerPublish;
import fntd.core.workflow.ProgressCommunicator;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.swing.SwingWorker;

/**
 * Base of the workflow's workers: forwards published items to the ProgressCommunicator that shows them.
 */
public abstract class FNTDswingWorker extends SwingWorker<Integer, FNTDworkerPublish> {
    protected ExecutorService exec;
    protected FNTDoutput fp;

    ProgressCommunicator pc;

    public void setProgressCommunicator(ProgressCommunicator pc) {
        this.pc = pc;
    }

    /** Sets the worker's progress (0..100) from another thread. */
    public void reportProgress(int progress) {
        setProgress(Math.max(0, Math.min(100, progress)));
    }

    @Override
    protected void process(List<FNTDworkerPublish> chunks) {
        if (pc != null) {
            for (FNTDworkerPublish item : chunks) {
                pc.publish(item);
            }
        }
    }
}
