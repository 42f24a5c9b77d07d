import java.util.Hashtable;

/**
 * Callback interface for receiving network client event notifications.
 */
public interface Listener {
    
    /** Incoming event callback */
    void onRecord(int code, Hashtable data);
    
    /** Retry or connection failure notification */
    void onRetry(int code, int retryCount);
    
    /** Reset callback */
    void onReset(int code);
    
    /** Selection response */
    void onSelection(int code, String[] options);
    
    /** Message response */
    void onMessage(int code, String message);
    
    /** Notification response */
    void onNotify(int code, String[] entityIds);
    
    /** Begin response */
    void onBegin(int code);
    
    /** Acknowledgment callback */
    void onAck(int code);
    
    /** Options/settings response */
    void onOptions(int code, String[] options);
    
    /** Command response */
    void onCommand(int code);
    
    /** Status update callback */
    void onStatus(int code);
    
    /** End callback */
    void onEnd(int code);
    
    /** Update callback */
    void onUpdate(int code);
}
