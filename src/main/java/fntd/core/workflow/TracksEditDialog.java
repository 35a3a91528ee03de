package fntd.core.workflow;

import ij.gui.Overlay;

import javax.swing.JDialog;

/**
 * Dialog to edit the tracks of an overlay (experimental).
 */
public class TracksEditDialog extends JDialog {

    public void addTracks(Overlay overlay, int channel, int frame, int slice) {
        throw new UnsupportedOperationException("see issue 8");
    }
}
