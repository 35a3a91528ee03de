/*
 * A panel that pairs a lamp label with a text label. setIndicator recolours the lamp: ON_COLOR
 * when on, OFF_COLOR when off.
 */
package fntd.core.workflow;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Status indicator: a label with a lamp.
 */
public class IndicatorPane extends JPanel {
    public final static Color ON_COLOR = new Color(0, 180, 0);
    public final static Color OFF_COLOR = Color.LIGHT_GRAY;

    JLabel lamp = new JLabel("\u25CF");
    JLabel label = new JLabel();

    public void setIndicator(boolean on) {
        lamp.setForeground(on ? ON_COLOR : OFF_COLOR);
    }
}
