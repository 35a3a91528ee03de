package fntd.core.output;

import fntd.core.workflow.workers.FNTDswingWorker;

import java.util.concurrent.CountDownLatch;

/**
 * Console output of the library: messages, warnings, errors and progress bars.
 */
public class FNTDoutput {
    final static int PROGRESS_BAR_WIDTH = 40;
    final static String SPINNER = "|/-\\";

    static long startTime = System.currentTimeMillis();

    Thread progressThread;
    volatile boolean progressRunning;

    /** Prints a line indented by level. */
    public static void message(String text, int level) {
        System.out.println(indent(level) + text);
    }

    /** Prints text without line end; finishMessage ends it. */
    public static void startMessage(String text) {
        startTime = System.currentTimeMillis();
        System.out.print(text);
        System.out.flush();
    }

    /** Ends a started message with "done", with the elapsed seconds when timed. */
    public static void finishMessage(boolean timed) {
        if (timed) {
            System.out.println(" done (" + (System.currentTimeMillis() - startTime) / 1000.0 + " s)");
        } else {
            System.out.println(" done");
        }
    }

    /** Draws a one-line progress bar. */
    public static void updateProgress(double fraction, int state) {
        fraction = Math.max(0, Math.min(1, fraction));
        int filled = (int) Math.round(fraction * PROGRESS_BAR_WIDTH);
        StringBuilder bar = new StringBuilder("\r[");
        for (int i = 0; i < PROGRESS_BAR_WIDTH; i++) {
            bar.append(i < filled ? '=' : ' ');
        }
        bar.append("] ").append((int) Math.round(fraction * 100)).append("% ")
                .append(SPINNER.charAt(Math.abs(state) % SPINNER.length()));
        System.out.print(bar);
        System.out.flush();
    }

    public static void finishProgress() {
        updateProgress(1, 0);
        System.out.println();
    }

    /** Prints a warning to stderr and goes on. */
    public static void warning(String text) {
        System.err.println("WARNING: " + text);
    }

    /** Prints an error to stderr and ends the program with exit status 1. */
    public static void error(String text) {
        System.err.println("ERROR: " + text);
        System.exit(1);
    }

    /**
     * Reports the progress of a latch counting down from total, on the console and as the worker's progress,
     * until stopProgressThread.
     */
    public void startProgressThread(final CountDownLatch latch, final int total, final FNTDswingWorker worker) {
        progressRunning = true;
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int state = 0;
                while (progressRunning) {
                    double fraction = (total - latch.getCount()) / (double) total;
                    updateProgress(fraction, state++);
                    if (worker != null) {
                        worker.reportProgress((int) (fraction * 100));
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        progressThread.setDaemon(true);
        progressThread.start();
    }

    public void stopProgressThread() throws InterruptedException {
        progressRunning = false;
        if (progressThread != null) {
            progressThread.join();
        }
        finishProgress();
    }

    static String indent(int level) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < level; i++) {
            s.append("   ");
        }
        return s.toString();
    }
}
