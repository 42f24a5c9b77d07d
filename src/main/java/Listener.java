import java.util.Hashtable;

/**
 * Callback interface for receiving network client event notifications.
 */
public interface Listener {
    
    /** An event from the server's event list */
    void onEvent(int code, Hashtable data);
    
    /** Retry or connection failure notification */
    void onConnectionEvent(int code, int retryCount);
    
    /** Logout reply */
    void onLogoutResult(int code);
    
    /** Invitations reply, with its rows */
    void onInvitations(int code, String[] options);
    
    /** Score submission reply */
    void onScoreSubmitted(int code, String message);
    
    /** Notification response */
    void onNotify(int code, String[] entityIds);
    
    /** Search, create or join reply */
    void onGameJoined(int code);
    
    /** Acknowledgment callback */
    void onAck(int code);
    
    /** Options/settings response */
    void onOptions(int code, String[] options);
    
    /** Command response */
    void onCommand(int code);
    
    /** End-of-game reply */
    void onGameEnded(int code);
    
    /** Ready or leave reply */
    void onGameStarted(int code);
    
    /** Login or register reply */
    void onLoginResult(int code);
}
