package fntd.core.output;

/**
 * An item a worker publishes to its listener.
 */
public class FNTDworkerPublish {
    /** show the message */
    public final static int SHOW_MESSAGE = 1;
    /** progress is shown in percent from now on */
    public final static int SHOW_PERCENT = 32;

    public final int type;
    public final String message;

    public FNTDworkerPublish(int type) {
        this(type, null);
    }

    public FNTDworkerPublish(int type, String message) {
        this.type = type;
        this.message = message;
    }
}
