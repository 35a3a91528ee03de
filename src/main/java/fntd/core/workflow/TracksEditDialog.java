package fntd.core.workflow;

import fntd.core.display.Overlays;

import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;

/**
 * Dialog to edit the tracks of an overlay (experimental): lists the tracks at a position, highlights the
 * selected ones and removes them from the overlay.
 */
public class TracksEditDialog extends JDialog {
    final WorkflowDialog wd;
    DefaultListModel<Integer> tracks = new DefaultListModel<Integer>();
    JList<Integer> trackList = new JList<Integer>(tracks);
    JButton removeButton = new JButton("Remove");
    Overlay overlay;
    /** own colours of the highlighted ROIs */
    Map<Roi, Color> colors = new HashMap<Roi, Color>();

    TracksEditDialog(WorkflowDialog wd) {
        super(wd, "Edit tracks (experimental)", false);
        this.wd = wd;
    }

    /** Lists the tracks of the overlay at the position (1-based). */
    public void addTracks(Overlay overlay, int channel, int frame, int slice) {
        this.overlay = overlay;
        tracks.clear();
        if (overlay == null) {
            return;
        }
        Overlay atPosition = new Overlay();
        for (Roi roi : overlay.toArray()) {
            if (at(roi.getCPosition(), channel) && at(roi.getZPosition(), slice) && at(roi.getTPosition(), frame)) {
                atPosition.add(roi);
            }
        }
        for (int trackNo : Overlays.getTrackNos(atPosition)) {
            tracks.addElement(trackNo);
        }
    }

    private static boolean at(int roiPosition, int position) {
        return roiPosition == 0 || roiPosition == position;
    }

    /** Draws the selected tracks in the highlight colour and the others in their own. */
    void highlight() {
        for (Map.Entry<Roi, Color> entry : colors.entrySet()) {
            entry.getKey().setStrokeColor(entry.getValue());
        }
        colors.clear();
        for (Roi roi : selectedRois()) {
            colors.put(roi, roi.getStrokeColor());
            roi.setStrokeColor(Overlays.HIGHLIGHT_COLOR);
        }
        redraw();
    }

    /** Takes the selected tracks out of the overlay and the list. */
    void removeSelected() {
        List<Integer> selected = trackList.getSelectedValuesList();
        List<Roi> rois = selectedRois();
        trackList.clearSelection();
        for (Roi roi : rois) {
            overlay.remove(roi);
        }
        for (Integer trackNo : selected) {
            tracks.removeElement(trackNo);
        }
        redraw();
    }

    private List<Roi> selectedRois() {
        List<Roi> rois = new ArrayList<Roi>();
        if (overlay != null) {
            ArrayList<Integer> trackNos = new ArrayList<Integer>(trackList.getSelectedValuesList());
            for (int idx : Overlays.getRoiIndexForTrackNos(overlay, trackNos)) {
                if (idx >= 0) {
                    rois.add(overlay.get(idx));
                }
            }
        }
        return rois;
    }

    private void redraw() {
        if (wd.nimgDisplay != null) {
            wd.nimgDisplay.img.draw();
        }
    }

    /** Hiding gives the highlighted tracks their own colours back. */
    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            trackList.clearSelection();
        }
        super.setVisible(visible);
    }
}
