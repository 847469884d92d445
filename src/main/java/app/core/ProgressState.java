package app.core;

import java.util.function.Consumer;

/**
 * What ProgressInputStream needs to report one request's progress: the bridge and generation it
 * belongs to, whether the page asked for progress, the last report time (shared, in a one-element
 * array) and where and under which id to send it.
 */
public final class ProgressState {
    public final ChatBridge bridge;
    public final int generation;
    public final boolean report;
    public final long[] lastReport;
    public final Consumer callback;
    public final String id;

    public ProgressState(ChatBridge bridge, int generation, boolean report, long[] lastReport, Consumer callback, String id) {
        this.bridge = bridge;
        this.generation = generation;
        this.report = report;
        this.lastReport = lastReport;
        this.callback = callback;
        this.id = id;
    }
}
