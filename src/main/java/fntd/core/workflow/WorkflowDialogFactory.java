/*
 * Assembles a WorkflowDialog. It builds its four panes, stacks actions, status and display
 * vertically, and puts the button pane at the bottom. Buttons reach workflow actions through
 * addButton, which logs any exception an action throws rather than letting it escape the listener.
 * All panes exist before updateStatus runs, since it reads each of them. Closing always goes
 * through dispose, after which windowClosed closes the images and, outside ImageJ, exits.
 */
package fntd.core.workflow;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Factory for the WorkflowDialog
 */
public class WorkflowDialogFactory {

    /** An action of the workflow that may throw. */
    interface Action {
        /**
         * Unlike an ActionListener, this lets the button lambdas call workflow methods that throw
         * checked exceptions.
         */
        void run() throws Exception;
    }

    public WorkflowDialog workflowDialog(FNTDworkflow wf, boolean fromImageJ) {
        WorkflowDialog wd = new WorkflowDialog(wf, fromImageJ);
        initActionsPane(wd, wf);
        initStatusPane(wd);
        wd.displayPane = new DisplayPaneFactory().displayPane(wf, wd);
        initButtonPane(wd, wf);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(wd.actionsPane);
        content.add(wd.statusPane);
        content.add(wd.displayPane);
        wd.getContentPane().add(content, BorderLayout.CENTER);
        wd.getContentPane().add(wd.buttonPane, BorderLayout.SOUTH);

        // A close request does nothing by default; windowClosing disposes instead. Both the
        // title-bar close and the Exit button therefore end in windowClosed.
        wd.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        wd.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                wd.dispose();
            }

            /** Exit and Save and exit (after saving) dispose the window: close its images and end the program. */
            @Override
            public void windowClosed(WindowEvent e) {
                wd.closeAll();
                if (!wd.fromImageJ) {
                    // Ends the JVM only when run standalone; inside ImageJ the host keeps running.
                    System.exit(0);
                }
            }
        });
        // Status is applied before pack, so the layout is measured with the panes in their current
        // state.
        wd.updateStatus();
        wd.pack();
        return wd;
    }

    private void initActionsPane(WorkflowDialog wd, FNTDworkflow wf) {
        ActionsPane pane = new ActionsPane();
        pane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Actions"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        pane.setLayout(new GridLayout(1, 0, 5, 5));
        addButton(pane, pane.completeRunButton, () -> wf.doAllWithGUI(WorkflowDialog.START_NO_OPTIONS));
        addButton(pane, pane.processButton, () -> wf.runProcessImage(false));
        addButton(pane, pane.trackButton, () -> wf.runTracking(true, true, false));
        addButton(pane, pane.linkButton, () -> wf.runLinking(true, true, false));
        addButton(pane, pane.evaluateButton, () -> wf.runEvaluation(false));
        addButton(pane, pane.saveButton, () -> wf.runSaveResults(false));
        wd.actionsPane = pane;
    }

    private void addButton(JPanel pane, AbstractButton button, Action action) {
        button.addActionListener(e -> {
            try {
                action.run();
            } catch (Exception ex) {
                // Logged at SEVERE with no message; the button stays enabled for another try.
                Logger.getLogger(WorkflowDialogFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        pane.add(button);
    }

    private void initStatusPane(WorkflowDialog wd) {
        StatusPane pane = new StatusPane();
        pane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Status"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // Zero rows and three columns, so the six indicators fill two rows of three.
        pane.setLayout(new GridLayout(0, 3));
        pane.add(pane.optionsIndicator);
        pane.add(pane.imgIndicator);
        pane.add(pane.nimgIndicator);
        pane.add(pane.bimgIndicator);
        pane.add(pane.trackedIndicator);
        pane.add(pane.evaluatedIndicator);
        wd.statusPane = pane;
    }

    private void initButtonPane(WorkflowDialog wd, FNTDworkflow wf) {
        ButtonPane pane = new ButtonPane();
        pane.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // The same call as the Save action, but passing true.
        addButton(pane, pane.saveAndExitButton, () -> wf.runSaveResults(true));
        // Disposing directly triggers windowClosed just like the title-bar close.
        addButton(pane, pane.exitButton, () -> wd.dispose());
        wd.buttonPane = pane;
    }
}
