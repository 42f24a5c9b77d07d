/*
 * Background worker that checks every 200 ms for one submitted request, sends it, and passes the
 * result to Globals.handleResponse unless the worker was cancelled or send returned 42. Globals
 * creates a worker on demand and submits the head of its queue. A cancel or shouldStop ends the
 * loop, after which Globals creates a new worker. The static fields are shared by all workers.
 */
import java.io.DataOutputStream;

/**
 * Network worker thread that processes requests asynchronously.
 */
public final class NetworkThread implements Runnable {
    public static boolean busyWait = false;
    public static DataOutputStream outputStream;
    /**
     * Counts running worker loops: it goes up on entry to run and down on exit, under the class
     * lock, since a cancelled worker may still be ending while a new one starts.
     */
    public static volatile int activeThreads;
    public static int sequence;
    
    private Request pending = null;
    private Globals client = null;
    public volatile boolean cancelled = false;
    public volatile boolean shouldStop = false;
    public boolean busy = false;
    public boolean allowAny = false;
    public int currentCode = -1;
    
    static {
        new Request("", null, (byte) 100);
        sequence = 0;
    }
    
    public NetworkThread(Globals globals) {
        this.client = globals;
        this.shouldStop = false;
        // The constructor starts a thread of its own, so every new worker begins polling at once.
        new Thread(this).start();
    }
    
    /** Submit a request for processing */
    public final void submit(Request request) {
        // Replaces any request not yet taken; clearing cancelled lets a loop that has not yet seen
        // a cancel keep running.
        cancelled = false;
        this.pending = request;
    }
    
    /** Cancel current operation */
    public final void cancel() { cancelled = true; }
    
    public final void run() {
        synchronized (NetworkThread.class) {
            activeThreads++;
        }
        while (!cancelled) {
            // A request is taken only when busyWait is off or allowAny is set; busy stops a second
            // send from starting while one is under way.
            if (pending != null && (!busyWait || allowAny)) {
                if (!busy) {
                    busy = true;
                    currentCode = pending.send();
                    if (!cancelled && currentCode != 42) {
                        Globals.handleResponse(pending);
                    }
                    // currentCode holds send's result only while the response is handled;
                    // Globals.checkTimeout applies its timeout only while currentCode is -1.
                    currentCode = -1;
                    busy = false;
                    pending = null;
                }
            }
            
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ex) {}
            
            // shouldStop becomes cancelled here, so the loop exits after the current sleep rather
            // than straight away.
            if (shouldStop) {
                cancelled = true;
            }
        }
        synchronized (NetworkThread.class) {
            activeThreads--;
        }
    }
}
