package fntd.core.workflow;

/**
 * Factory for the TracksEditDialog
 */
public class TracksEditDialogFactory {

    public TracksEditDialog tracksEditDialog(FNTDworkflow wf, WorkflowDialog wd) {
        throw new UnsupportedOperationException("see issue 8");
    }
}
