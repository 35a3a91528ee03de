/*
 * Builds an IndicatorPane with the lamp before the text and the two laid out left to right. It
 * enlarges the lamp's font to 16 points and starts the lamp switched off.
 */
package fntd.core.workflow;

import java.awt.FlowLayout;

/**
 * Factory for the IndicatorPane of the status pane
 */
public class IndicatorPaneFactory {

    public IndicatorPane indicatorPane(String label) {
        IndicatorPane indicatorPane = new IndicatorPane();
        indicatorPane.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        indicatorPane.lamp.setFont(indicatorPane.lamp.getFont().deriveFont(16f));
        indicatorPane.label.setText(label);
        // A new indicator shows OFF_COLOR until a status update turns it on.
        indicatorPane.setIndicator(false);
        indicatorPane.add(indicatorPane.lamp);
        indicatorPane.add(indicatorPane.label);
        return indicatorPane;
    }
}
