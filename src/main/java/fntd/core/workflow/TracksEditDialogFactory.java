/*
 * Builds a TracksEditDialog over the workflow window and wires its list and button. Selecting
 * tracks highlights them, and Remove deletes the selected tracks from the overlay and the list.
 */
package fntd.core.workflow;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Factory for the TracksEditDialog
 */
public class TracksEditDialogFactory {

    public TracksEditDialog tracksEditDialog(FNTDworkflow wf, WorkflowDialog wd) {
        TracksEditDialog ted = new TracksEditDialog(wd);
        ted.trackList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        ted.trackList.addListSelectionListener(e -> {
            // Highlight only once a selection gesture settles, so dragging across rows does not
            // recolour and redraw on every intermediate change.
            if (!e.getValueIsAdjusting()) {
                ted.highlight();
            }
        });
        ted.removeButton.addActionListener(e -> ted.removeSelected());
        ted.getContentPane().add(new JScrollPane(ted.trackList), BorderLayout.CENTER);
        ted.getContentPane().add(ted.removeButton, BorderLayout.SOUTH);
        ted.setSize(220, 320);
        ted.setLocationRelativeTo(wd);
        return ted;
    }
}
