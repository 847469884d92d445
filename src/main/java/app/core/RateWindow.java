/*
 * Holds two bounded timestamp windows, three crash times and four kill times, each with a live
 * count, plus a helper that prunes a buffer in place and appends a time.
 */
package app.core;

/** 两组最近时间戳（渲染进程崩溃与被杀）的滑动窗口及其有效条数。 */
public final class RateWindow {

    public final long[] recentCrashes = new long[3];
    public int crashCount;

    public final long[] recentKills = new long[4];
    public int killCount;

    /** 只保留距 now 不超过 60000 的记录并追加 now；写满时丢弃最旧的一条。返回新的条数。 */
    public static int recordTimestamp(long[] buf, int n, long now) {
        int m = 0;
        // Surviving entries keep their order and are compacted to the front. Timestamps later than
        // now count as stale too.
        for (int i = 0; i < n; i++) {
            long v = buf[i];
            long age = now - v;
            if (age >= 0L && age <= 60000L) {
                buf[m] = v;
                m++;
            }
        }
        if (m < buf.length) {
            buf[m] = now;
            return m + 1;
        }
        // Full after pruning: the oldest entry is shifted out. For example, three fresh crashes
        // plus now keep the newest three and return 3.
        System.arraycopy(buf, 1, buf, 0, buf.length - 1);
        buf[buf.length - 1] = now;
        return buf.length;
    }
}
