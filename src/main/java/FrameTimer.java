/**
 * Measures milliseconds since start; sleepFor waits only for what remains of the given budget, so
 * calling start at a frame's top and sleepFor at its end paces a loop.
 */
public final class FrameTimer {
    private long startTime;
    
    public final void start() {
        this.startTime = System.currentTimeMillis();
    }
    
    public final int elapsed() {
        return (int)(System.currentTimeMillis() - this.startTime);
    }
    
    public final void sleepFor(final long millis) {
        final long remaining = millis - this.elapsed();
        if (remaining > 0L) {
            try {
                Thread.sleep(remaining);
            }
            catch (Exception ex) {
                // Thread.sleep may be interrupted; silently continue
            }
        }
    }
}
