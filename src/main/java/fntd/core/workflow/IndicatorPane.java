package fntd.core.workflow;

import javax.swing.JPanel;

/**
 * Status indicator: a label with a lamp.
 */
public class IndicatorPane extends JPanel {

    public void setIndicator(boolean on) {
    }
}
