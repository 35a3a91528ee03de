package fntd.core.workflow;

/**
 * Factory for the WorkflowDialog
 */
public class WorkflowDialogFactory {

    public WorkflowDialog workflowDialog(FNTDworkflow wf, boolean fromImageJ) {
        throw new UnsupportedOperationException("see issue 7");
    }
}
