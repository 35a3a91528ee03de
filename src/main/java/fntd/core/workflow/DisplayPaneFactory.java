/*
 * Builds a DisplayPane: gives it a titled, padded border and a six-column grid, adds every
 * checkbox and button in a fixed order, and attaches a listener to each checkbox that calls back
 * into the WorkflowDialog. Image checkboxes show or hide one image through the dialog's display
 * and hide methods. Overlay checkboxes apply one setting to every non-null display the dialog
 * holds, and result checkboxes open or close ImageJ windows found by title. Listeners keep
 * references to the shared workflow and dialog, so they act on whatever displays and tables exist
 * when an event fires.
 */
package fntd.core.workflow;

import fntd.core.display.FNTDdisplay;

import ij.IJ;
import ij.WindowManager;
import ij.plugin.frame.PlugInFrame;
import ij.text.TextWindow;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Factory for the DisplayPane of the workflow
 * */
public class DisplayPaneFactory {

	/**
	 * Callers get a fully wired pane from here; a bare new DisplayPane() has no border, layout,
	 * children or listeners.
	 */
	public DisplayPane displayPane(FNTDworkflow wf, WorkflowDialog wd) {
		DisplayPane displayPane = new DisplayPane();
		initDisplayPane(displayPane, wf, wd);
		return displayPane;
	}

	private void initDisplayPane(DisplayPane displayPane, FNTDworkflow wf, WorkflowDialog wd) {
		// The titled border frames the group as Display, and the inner empty border adds 5 pixels
		// of padding on every side.
		displayPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Display"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// Zero rows lets the grid grow as needed with six columns, filled row by row in add order.
		// The 14 checkboxes, 2 zoom buttons, a spacer label and the contrast button make 18 cells,
		// which is 3 full rows.
		displayPane.setLayout(new GridLayout(0,6));

		// The box is preselected when the image came from ImageJ; DisplayPane.updateStatus then
		// keeps it disabled in that case.
		displayPane.originalImageCheckBox.setSelected(wd.fromImageJ);
		// Unlike the ItemListeners below, an ActionListener fires on user clicks but not on
		// setSelected. Programmatic changes such as the preselection above therefore never show or
		// hide the original image.
		displayPane.originalImageCheckBox.addActionListener(new OriginalImageActionListener(displayPane, wf, wd));
		displayPane.add(displayPane.originalImageCheckBox);

		displayPane.backgroundImageCheckBox.addItemListener(new BackgroundImageItemListener(displayPane, wf, wd));
		displayPane.add(displayPane.backgroundImageCheckBox);

		displayPane.processedImageCheckBox.addItemListener(new ProcessedImageItemListener(displayPane, wf, wd));
		displayPane.add(displayPane.processedImageCheckBox);

		displayPane.netImageCheckBox.addItemListener(new NetImageItemListener(displayPane, wf, wd));
		displayPane.add(displayPane.netImageCheckBox);

		displayPane.maxIntImgCheckBox.addItemListener(new MaxIntImageItemListener(displayPane, wf, wd));
		displayPane.add(displayPane.maxIntImgCheckBox);

		displayPane.restoredImageCheckBox.addItemListener(new RestoredImageItemListener(displayPane, wf, wd));
		displayPane.add(displayPane.restoredImageCheckBox);

		displayPane.showOverlayCheckBox.addItemListener(new ShowOverlayItemListener(wf, wd));
		displayPane.add(displayPane.showOverlayCheckBox);

		// The box is selected before its listener is attached, so no event fires now, and getKey2
		// starts out returning the trackspots key.
		displayPane.showTrackspotsCheckBox.setSelected(true);
		displayPane.showTrackspotsCheckBox.addItemListener(new TrackspotsItemListener(wf, wd));
		displayPane.add(displayPane.showTrackspotsCheckBox);

		// Reuses the trackspots listener class, because that listener ignores the event and reads
		// both checkboxes, passing both states to every display.
		displayPane.showInvalidTracksCheckBox.addItemListener(new TrackspotsItemListener(wf, wd));
		displayPane.add(displayPane.showInvalidTracksCheckBox);

		displayPane.labelTracksCheckBox.addItemListener(new LabelTracksItemListener(wf, wd));
		displayPane.add(displayPane.labelTracksCheckBox);

		displayPane.trackEditCheckBox.addItemListener(new TrackEditItemListener(wf, wd));
		displayPane.add(displayPane.trackEditCheckBox);

		displayPane.adaptImageCheckBox.addItemListener(new AdaptImageItemListener(wf, wd));
		displayPane.add(displayPane.adaptImageCheckBox);

		displayPane.trackResultsCheckBox.addItemListener(new TrackResultsItemListener(wf, wd));
		displayPane.add(displayPane.trackResultsCheckBox);

		displayPane.trackspotsResultsCheckBox.addItemListener(new TrackspotResultsItemListener(wf, wd));
		displayPane.add(displayPane.trackspotsResultsCheckBox);

		// The two zoom buttons start disabled, and no listener is attached to them here; they fill
		// cells 15 and 16.
		displayPane.zoomInButton.setEnabled(false);
		displayPane.add(displayPane.zoomInButton);

		displayPane.zoomOutButton.setEnabled(false);
		displayPane.add(displayPane.zoomOutButton);

		// The empty label takes cell 17, so the contrast button lands in cell 18, the last cell of
		// the third row.
		displayPane.add(new JLabel(""));
		// IJ.run opens ImageJ's Brightness/Contrast tool by its command name; it acts on ImageJ's
		// current image, not on a display chosen here.
		displayPane.contrastButton.addActionListener(e -> IJ.run("Brightness/Contrast..."));
		displayPane.add(displayPane.contrastButton);
}

	/**
	 * Shows the processed image on selection and hides it otherwise. As an ItemListener it also
	 * reacts to programmatic setSelected calls that change the state. The net, restored,
	 * background, maximum intensity and adapted image listeners below follow the same pattern.
	 */
	private class ProcessedImageItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public ProcessedImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			// For a checkbox, any change other than SELECTED means DESELECTED, and that hides the
			// image.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.displayProcessedImage(false, true, true);
			} else {
				wd.hideProcessedImage();
			}
		}
	}

	/**
	 * Same select-to-show, deselect-to-hide logic, applied to the net image.
	 */
	private class NetImageItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public NetImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.displayNetImage(false, true, true);
			} else {
				wd.hideNetImage();
			}
		}
	}

	/**
	 * Restored image variant; its checkbox is only enabled once the workflow has the tracked bit.
	 */
	private class RestoredImageItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public RestoredImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.displayRestoredImage(false, true, true);
			} else {
				wd.hideRestoredImage();
			}
		}
	}

	/**
	 * An ActionEvent carries no selected state, so the handler reads the checkbox itself after the
	 * click has toggled it.
	 */
	private class OriginalImageActionListener implements ActionListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public OriginalImageActionListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		public void actionPerformed(ActionEvent e) {
			if (parent.originalImageCheckBox.isSelected()) {
				wd.displayOriginalImage(false, true, true);
			} else {
				wd.hideOriginalImage();
			}
		}
	}

	/**
	 * Background image variant of the same show/hide logic.
	 */
	private class BackgroundImageItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public BackgroundImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.displayBackgroundImage(false, true, true);
			} else {
				wd.hideBackgroundImage();
			}
		}
	}

	/**
	 * Maximum intensity image variant; like the restored image, it is enabled by the tracked bit.
	 */
	private class MaxIntImageItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		DisplayPane parent;

		public MaxIntImageItemListener(DisplayPane parent, FNTDworkflow wf, WorkflowDialog wd) {
			this.parent = parent;
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.displayMaxIntImage(false, true, true);
			} else {
				wd.hideMaxIntImage();
			}
		}
	}

	private class ShowOverlayItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;

		public ShowOverlayItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		/**
		Show/hide the overlay of a display
		@param display The image display
		@param show True to show the overlay, false to hide it
		*/
		private void showOverlay(FNTDdisplay display, boolean show) {
			// Any display field that is still null is skipped, so the toggle works when only some
			// displays exist.
			if (display != null)
				display.showOverlay(show);
		}

		/**
		Show/hide the overlay of all displays
		@param show True to show the overlay, false to hide it
		*/
		private void showOverlays(boolean show) {
			// All seven display fields of the dialog get the same flag; a display opened later is
			// not updated by this call.
			showOverlay(wd.imgDisplay, show);
			showOverlay(wd.pimgDisplay, show);
			showOverlay(wd.bimgDisplay, show);
			showOverlay(wd.nimgDisplay, show);
			showOverlay(wd.rimgDisplay, show);
			showOverlay(wd.maxIntImgDisplay, show);
			showOverlay(wd.adpImgDisplay, show);
		} // showOverlays(boolean)
		/**
		Show/hide the overlay of all displays
		@param e The ItemEvent
		*/
		public void itemStateChanged(ItemEvent e)
			{
			showOverlays(e.getStateChange() == ItemEvent.SELECTED);
		}
	}

	private class TrackspotsItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;

		public TrackspotsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		/**
		Show/hide the trackspots in the corresponding displays
		@param e The ItemEvent
		*/
		public void itemStateChanged(ItemEvent e) {
			// Both flags come from wd.displayPane rather than from the event, so one class serves
			// both checkboxes. With trackspots on and invalid tracks off, every non-null display
			// receives setImageOverlay(true, false).
			if (wd.imgDisplay != null)
				wd.imgDisplay.setImageOverlay(wd.displayPane.showTrackspotsCheckBox.isSelected(),wd.displayPane.showInvalidTracksCheckBox.isSelected());
			if (wd.bimgDisplay != null)
				wd.bimgDisplay.setImageOverlay(wd.displayPane.showTrackspotsCheckBox.isSelected(),wd.displayPane.showInvalidTracksCheckBox.isSelected());
			if (wd.pimgDisplay != null)
				wd.pimgDisplay.setImageOverlay(wd.displayPane.showTrackspotsCheckBox.isSelected(),wd.displayPane.showInvalidTracksCheckBox.isSelected());
			if (wd.nimgDisplay!= null)
				wd.nimgDisplay.setImageOverlay(wd.displayPane.showTrackspotsCheckBox.isSelected(),wd.displayPane.showInvalidTracksCheckBox.isSelected());
			if (wd.rimgDisplay!= null)
				wd.rimgDisplay.setImageOverlay(wd.displayPane.showTrackspotsCheckBox.isSelected(),wd.displayPane.showInvalidTracksCheckBox.isSelected());
			if (wd.maxIntImgDisplay!= null)
				wd.maxIntImgDisplay.setImageOverlay(wd.displayPane.showTrackspotsCheckBox.isSelected(),wd.displayPane.showInvalidTracksCheckBox.isSelected());
			if (wd.adpImgDisplay!= null)
				wd.adpImgDisplay.setImageOverlay(wd.displayPane.showTrackspotsCheckBox.isSelected(),wd.displayPane.showInvalidTracksCheckBox.isSelected());
		}
	}

	private class LabelTracksItemListener implements ItemListener{
		FNTDworkflow wf;
		WorkflowDialog wd;

		public LabelTracksItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		public void itemStateChanged(ItemEvent e) {
			// Each display's own label flag is inverted rather than set from the checkbox. Every
			// select or deselect event therefore flips the labels of every non-null display.
			if (wd.imgDisplay!=null)
				wd.imgDisplay.setShowLabels(!wd.imgDisplay.isShowLabels());
			if (wd.bimgDisplay!=null)
				wd.bimgDisplay.setShowLabels(!wd.bimgDisplay.isShowLabels());
			if (wd.pimgDisplay!=null)
				wd.pimgDisplay.setShowLabels(!wd.pimgDisplay.isShowLabels());
			if (wd.nimgDisplay!=null)
				wd.nimgDisplay.setShowLabels(!wd.nimgDisplay.isShowLabels());
			if (wd.rimgDisplay!=null)
				wd.rimgDisplay.setShowLabels(!wd.rimgDisplay.isShowLabels());
			if (wd.maxIntImgDisplay!=null)
				wd.maxIntImgDisplay.setShowLabels(!wd.maxIntImgDisplay.isShowLabels());
			if (wd.adpImgDisplay!=null)
				wd.adpImgDisplay.setShowLabels(!wd.adpImgDisplay.isShowLabels());
		}
	}

	private class TrackEditItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		final String title = "Track results";

		public TrackEditItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				// Each selection builds a new edit dialog and stores it in wf.ted, replacing the
				// previous one.
				wf.ted= new TracksEditDialogFactory().tracksEditDialog(wf, wd);
				// The dialog is filled from the net image display's current overlay and its
				// channel, frame and slice, so wd.nimgDisplay must be set when the box is ticked.
				wf.ted.addTracks(wd.nimgDisplay.getCurOverlay(), wd.nimgDisplay.img.getC(), wd.nimgDisplay.img.getFrame(), wd.nimgDisplay.img.getSlice());
				wf.ted.setVisible(true);
			} else {
				// Deselection only hides the dialog kept in wf.ted by the last selection; it is
				// neither rebuilt nor discarded.
				wf.ted.setVisible(false);
			}
		}
	}

	private class TrackResultsItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		final String title = "Track results";

		public TrackResultsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if(e.getStateChange() == ItemEvent.SELECTED){
				// Opens the track results under the fixed title that the close branch later looks
				// up.
				wd.tracksResults.show(title);
			}
			else {
				// The window is found by its title. A TextWindow or PlugInFrame is closed, while
				// null or any other frame type is left alone, since instanceof is false for null.
				Frame FR = WindowManager.getFrame(title);
				if (FR instanceof TextWindow)
					((TextWindow)FR).close();
				else if (FR instanceof PlugInFrame) {
					((PlugInFrame)FR).close();
				}
			}
		}
	}

	private class TrackspotResultsItemListener implements ItemListener {
		FNTDworkflow wf;
		WorkflowDialog wd;
		final String titleAll = "Trackspot Results (all)";
		final String titleRaw = "Trackspot Results (raw)";
		final String title = "Trackspot Results (after correction)";

		public TrackspotResultsItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			if(e.getStateChange() == ItemEvent.SELECTED){
				// Each of the three tables is shown only if its counter is non-zero. With counters
				// 0, 12 and 10, only the raw and corrected windows open.
				if(wd.trackspotsAllResults.getCounter()!=0) wd.trackspotsAllResults.show(titleAll);
				if(wd.trackspotsRawResults.getCounter()!=0) wd.trackspotsRawResults.show(titleRaw);
				if(wd.trackspotsResults.getCounter()!=0) wd.trackspotsResults.show(title);
			}
			else {
				// Closing uses the same counter guard, so a table with a zero counter is never
				// looked up; each title finds its own window.
				if(wd.trackspotsAllResults.getCounter()!=0) {
					Frame FR = WindowManager.getFrame(titleAll);
					if (FR instanceof TextWindow)
						((TextWindow)FR).close();
					else if (FR instanceof PlugInFrame) {
						((PlugInFrame)FR).close();
					}
				}
				if(wd.trackspotsRawResults.getCounter()!=0) {
					Frame FR = WindowManager.getFrame(titleRaw);
					if (FR instanceof TextWindow)
						((TextWindow)FR).close();
					else if (FR instanceof PlugInFrame) {
						((PlugInFrame)FR).close();
					}
				}
				if(wd.trackspotsResults.getCounter()!=0) {
					Frame FR = WindowManager.getFrame(title);
					if (FR instanceof TextWindow)
						((TextWindow)FR).close();
					else if (FR instanceof PlugInFrame) {
						((PlugInFrame)FR).close();
					}
				}
			}
		}
	}

	private class AdaptImageItemListener implements ItemListener{
		FNTDworkflow wf;
		WorkflowDialog wd;

		public AdaptImageItemListener(FNTDworkflow wf, WorkflowDialog wd) {
			this.wf = wf;
			this.wd = wd;
		}

		public void itemStateChanged(ItemEvent e) {
			// Adapted image variant; its checkbox is enabled only after evaluation.
			if (e.getStateChange() == ItemEvent.SELECTED) {
				wd.displayAdpImage(false, true, true);
			} else {
				wd.hideAdpImage();
			}
		}
	}
}
