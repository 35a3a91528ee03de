package fntd.core.output;

/**
 * Values a worker returns from doInBackground.
 */
public class FNTDworkerReturn {
    public final static Integer ALL_OK = 0;
}
