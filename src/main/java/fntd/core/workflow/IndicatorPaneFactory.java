package fntd.core.workflow;

/**
 * Factory for the IndicatorPane of the status pane
 */
public class IndicatorPaneFactory {

    public IndicatorPane indicatorPane(String label) {
        return new IndicatorPane();
    }
}
