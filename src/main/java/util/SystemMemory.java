package util;

/**
 * The JVM's memory figures at the time of the call
 *
 */
public class SystemMemory {

    private static final long MB = 1024L * 1024L;

    public String getCurrentStats() {
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        long free = rt.freeMemory();

        return "Memory (MB) - used: " + (total - free) / MB + ", free: " + free / MB
                + ", total: " + total / MB + ", max: " + rt.maxMemory() / MB;
    }

}
