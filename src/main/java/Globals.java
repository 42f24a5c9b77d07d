/*
 * Static network client state shared by the game and the NetworkThread workers. checkTimeout is
 * the periodic driver: when nothing is in flight it sends the head of requestQueue, or queues a
 * poll if the queue is empty; when a request is in flight it resends it after 20 seconds, at most
 * twice, and then gives up. Workers call handleResponse, which stores session values, calls the
 * Listener method that matches the commandId, passes any event list to processEvents, and removes
 * the head of the queue. Session text is kept in one record of a record store.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Client-side globals for managing network communication and state.
 * Manages request queue, retry logic, and session handling.
 */
public final class Globals {
    
    // Shared static instance
    public static Globals instance = new Globals();
    
    // Request queue
    public static Vector requestQueue = new Vector();
    /**
     * The current worker; sendNext replaces it when it is null or cancelled and only ever gives it
     * the head of requestQueue.
     */
    public static NetworkThread worker = null;
    /**
     * Must be set before polling or responses begin: poll, handleResponse and the give-up branch
     * of checkTimeout read it without a null check.
     */
    public static GameClient session = null;
    /**
     * Must be set before any response or timeout, because callbacks are made without a null check.
     */
    public static Listener listener;
    
    // State tracking
    public static int retryCount;
    /**
     * The next invocationId given to poll requests and re-queued requests; post-increment makes
     * this short wrap to negative after 32767.
     */
    public static short nextSequence;
    public static long elapsedMillis;
    /**
     * Set on each send and again after each retry; the 20-second timeout is measured from it.
     */
    private static long lastSentTime;
    /**
     * True from sendNext until handleResponse finishes a request whose type is not 5, or until
     * give-up or reset; while it is true checkTimeout starts nothing new.
     */
    public static boolean requestInFlight;
    /**
     * Set on the third timeout; checkTimeout then does nothing until reset clears it.
     */
    public static boolean gaveUp;
    
    // Timeout settings (milliseconds)
    public static int normalTimeout = 30000;
    /**
     * Becomes the poll timeout after a successful command 43.
     */
    public static int shortTimeout = 8000;
    public static int slowTimeout = 4000;
    /**
     * Zero turns poll backoff off; otherwise every backoffThreshold consecutive empty batches
     * raise backoffFactor by one, up to maxBackoff.
     */
    public static int backoffThreshold = 0;
    public static int maxBackoff = 3;
    public static boolean pollingEnabled = true;
    /**
     * Base delay between polls in milliseconds, multiplied by backoffFactor in processEvents;
     * commands 43, 38, 17 and 31 switch it between shortTimeout and normalTimeout.
     */
    public static int timeout = normalTimeout;
    /**
     * When false, poll queues nothing and processEvents still merges incoming events into
     * pendingEvents but delivers none of them.
     */
    public static boolean enabled = true;
    public static int backoffFactor = 1;
    public static int failCount;
    /**
     * poll does nothing until the clock passes this time.
     */
    public static long nextPollTime;
    /**
     * One reused request object that must be assigned before polling starts; poll rewrites its
     * parameters each time.
     */
    public static Request pollRequest;
    
    // Received events not yet delivered
    public static Vector pendingEvents = new Vector();
    
    /**
     * Holds the response value handleResponse read most recently.
     */
    public static Object tempValue;
    
    // Request/response parameter keys
    public static final Byte ROUTER_URL_KEY = new Byte((byte) 2);
    public static final Byte SESSION_TOKEN_KEY = new Byte((byte) 3);
    public static final Byte PLAYER_NAME_KEY = new Byte((byte) 4);
    public static final Byte STATUS_KEY = new Byte((byte) 5);
    public static final Byte TOKEN_KEY = new Byte((byte) 6);
    public static final Byte SCORE_KEY = new Byte((byte) 8);
    public static final Byte LEVEL_KEY = new Byte((byte) 9);
    public static final Byte LIVES_KEY = new Byte((byte) 10);
    public static final Byte ERROR_KEY = new Byte((byte) 11);
    public static final Byte TIME_KEY = new Byte((byte) 12);
    public static final Byte TEXT_KEY = new Byte((byte) 13);
    public static final Byte ACTION_KEY = new Byte((byte) 16);
    public static final Byte ITEM_KEY = new Byte((byte) 17);
    public static final Byte PLAYER_KEY = new Byte((byte) 24);
    public static final Byte ROOM_KEY = new Byte((byte) 25);
    public static final Byte ENABLED_KEY = new Byte((byte) 26);
    public static final Byte SERVER_KEY = new Byte((byte) 27);
    public static final Byte PORT_KEY = new Byte((byte) 29);
    public static final Byte LIST_KEY = new Byte((byte) 30);
    public static final Byte OPTIONS_KEY = new Byte((byte) 33);
    public static final Byte COUNT_KEY = new Byte((byte) 35);
    public static final Byte SEQUENCE_KEY = new Byte((byte) 38);
    public static final Byte AUTH_KEY = new Byte((byte) 39);
    public static final Byte FLAGS_KEY = new Byte((byte) 40);
    public static final Byte NAMES_KEY = new Byte((byte) 41);
    public static final Byte LOCATION_KEY = new Byte((byte) 42);
    public static final Byte STATE_KEY = new Byte((byte) 44);
    public static final Byte MODE_KEY = new Byte((byte) 45);
    public static final Byte VALUES_KEY = new Byte((byte) 46);
    public static final Byte DEVICE_KEY = new Byte((byte) 47);
    public static final Byte ENDPOINT_KEY = new Byte((byte) 48);
    public static final Byte CHANNEL_KEY = new Byte((byte) 49);
    public static final Byte DELAY_KEY = new Byte((byte) 53);
    public static final Byte ROW_KEY = new Byte((byte) 54);
    public static final Byte COLUMN_KEY = new Byte((byte) 55);
    public static final Byte RESULT_KEY = new Byte((byte) 56);
    public static final Byte RETRY_KEY = new Byte((byte) 57);
    public static final Byte ACK_KEY = new Byte((byte) 58);
    public static final Byte QUEUE_KEY = new Byte((byte) 61);
    public static final Byte ENTRY_KEY = new Byte((byte) 63);
    public static final Byte RESULT_CODE_KEY = new Byte((byte) 0);
    
    /** Private constructor - singleton */
    private Globals() {}
    
    /**
     * Check for request timeout and handle retries.
     */
    public static final void checkTimeout() {
        if (gaveUp) return;
        
        // Idle path: queued work comes before polling, and each new send starts with retryCount 0.
        // A poll is only added to the queue here and is sent on the next call.
        if (!requestInFlight) {
            synchronized (requestQueue) {
                if (requestQueue.size() > 0) {
                    retryCount = 0;
                    sendNext();
                } else if (pollingEnabled) {
                    poll();
                }
            }
            return;
        }
        
        // Check for timeout
        if (requestInFlight && worker.currentCode == -1) {
            elapsedMillis = System.currentTimeMillis() - lastSentTime;
            // Trace: sent at t=0; a call at t=20001 sets retryCount to 1 and resends; after the
            // next timeout it is 2 and resends again; after the third it is 3 and the code gives
            // up. So there are at most two resends.
            if (elapsedMillis > 20000L) {
                retryCount++;
                if (retryCount < 3) {
                    // Cancelling a busy worker makes its run loop skip handleResponse for the late
                    // result; sendNext then sees the cancelled worker and starts a fresh one.
                    if (worker.busy) worker.cancel();
                    sendNext();
                    listener.onConnectionEvent(0, retryCount);
                    // Reset after the listener returns, so the next 20-second window starts after
                    // the callback.
                    lastSentTime = System.currentTimeMillis();
                } else {
                    requestInFlight = false;
                    gaveUp = true;
                    if (worker.busy) worker.cancel();
                    // The code passed to onConnectionEvent depends on whether a session token
                    // exists.
                    if (session.sessionToken == null) {
                        listener.onConnectionEvent(202, retryCount);
                    } else {
                        listener.onConnectionEvent(200, retryCount);
                    }
                }
            }
        }
    }
    
    /**
     * Reset global state.
     * @param clearOutgoing whether to clear the pending events
     */
    public static final void reset(boolean clearOutgoing) {
        // Cancels the worker, forgets the session token and drops every queued request, including
        // the one in flight. Pending events are kept unless clearOutgoing is true, and clearing
        // gaveUp lets checkTimeout start again.
        requestInFlight = false;
        if (worker != null) worker.cancel();
        if (session != null) session.sessionToken = null;
        requestQueue.removeAllElements();
        if (clearOutgoing) {
            pendingEvents.removeAllElements();
        }
        gaveUp = false;
    }
    
    /** Send next request from queue */
    private static final void sendNext() {
        // Expects at least one queued request, because elementAt(0) throws on an empty Vector; the
        // callers check the size first. A retry resends the same head Request object.
        requestInFlight = true;
        lastSentTime = System.currentTimeMillis();
        
        // Pending bytes are attached to the head request under QUEUE_KEY and then replaced by an
        // empty array, so they go out with only one request.
        if (GameClient.pendingBytes.length > 0) {
            ((Request) requestQueue.elementAt(0)).set(QUEUE_KEY, GameClient.pendingBytes);
            GameClient.pendingBytes = new byte[0];
        }
        
        // A cancelled worker's loop is ending, so a new thread is created; otherwise the running
        // worker is reused.
        if (worker == null || worker.cancelled) {
            worker = new NetworkThread(instance);
        }
        worker.submit((Request) requestQueue.elementAt(0));
    }
    
    /** Build poll request */
    public static final void poll() {
        // Skips when disabled, when there is no session token, or before nextPollTime.
        if (!enabled || session.sessionToken == null || nextPollTime > System.currentTimeMillis()) {
            return;
        }
        
        // The name is empty when no room exists.
        pollRequest.set(PLAYER_NAME_KEY, session.room == null ? "" : session.room.playerName);
        pollRequest.set(SESSION_TOKEN_KEY, session.sessionToken);
        // pollRequest is reused, so bytes that sendNext attached to it last time are removed here.
        pollRequest.params.remove(QUEUE_KEY);
        pollRequest.invocationId = nextSequence++;
        requestQueue.addElement(pollRequest);
    }
    
    /**
     * Process incoming events and dispatch to callbacks.
     */
    public static final void processEvents(Vector events) {
        // The next poll is scheduled using the backoffFactor from before this batch, e.g. timeout
        // 30000 and factor 2 give a poll 60 seconds from now.
        nextPollTime = System.currentTimeMillis() + timeout * backoffFactor;
        
        if (backoffThreshold > 0 && enabled) {
            if (events != null && events.size() != 0) {
                failCount = 0;
                backoffFactor = 1;
            } else {
                failCount++;
                // With threshold 2 and maxBackoff 3: failCount 1 gives 1/2+1 = 1, 2 gives 2, 4
                // gives 3, and 6 gives 4, which is capped to 3; any non-empty batch resets the
                // factor to 1.
                backoffFactor = failCount / backoffThreshold + 1;
                backoffFactor = Math.min(backoffFactor, maxBackoff);
            }
        }
        
        if (events != null && events.size() > 0) {
            // When nothing is pending, the incoming Vector itself becomes pendingEvents, so
            // delivery below empties the caller's Vector; otherwise its events are appended and the
            // input is cleared.
            if (pendingEvents.size() == 0) {
                pendingEvents = events;
            } else {
                int count = events.size();
                for (int i = 0; i < count; i++) {
                    pendingEvents.addElement(events.elementAt(i));
                }
                events.removeAllElements();
            }
        }
        
        if (!enabled || pendingEvents.size() == 0) {
            return;
        }
        
        Hashtable msg = null;
        // Each event is a Hashtable whose "Code" entry is a Byte. It goes first to
        // session.room when one is set, then to the listener, and is removed only after both
        // return. enabled is checked again on every pass, so a callback that clears it stops
        // delivery and the rest stays queued.
        while (enabled && pendingEvents.size() > 0) {
            msg = (Hashtable) pendingEvents.elementAt(0);
            byte code = ((Byte) msg.get("Code")).byteValue();
            if (session.room != null) {
                session.room.handleMessage(code, msg);
            }
            listener.onEvent(code, msg);
            pendingEvents.removeElementAt(0);
        }
    }
    
    /**
     * Handle response from server and dispatch to listener.
     */
    public static final void handleResponse(Request request) {
        // Any response that carries SESSION_TOKEN_KEY replaces the session token, whatever the command.
        tempValue = request.getResponse(SESSION_TOKEN_KEY);
        if (tempValue != null) {
            session.sessionToken = (byte[]) tempValue;
        }
        
        tempValue = request.getResponse(ROUTER_URL_KEY);
        // Responses of requestType 6 skip both the router update and the command dispatch, but
        // their events are still delivered.
        if (tempValue != null && request.requestType != 6) {
            session.setRouterUrl((String) tempValue);
        }
        
        if (request.requestType != 6) {
            // Callbacks receive request.resultCode, and extra response values are read only when
            // it is 0; commands not listed get no callback.
            switch (request.commandId) {
                case 12:
                    listener.onAck(request.resultCode);
                    break;
                    
                case 13:
                    session.handleResponse(request);
                    listener.onLoginResult(request.resultCode);
                    break;
                    
                case 44:
                    int row = 0, col = 0;
                    if (request.resultCode == 0) {
                        row = ((Byte) request.getResponse(ROW_KEY)).byteValue();
                        col = ((Byte) request.getResponse(COLUMN_KEY)).byteValue();
                    }
                    request.getResponse(ERROR_KEY);
                    request.getResponse(RESULT_KEY);
                    break;
                    
                case 15:
                case 16:
                    listener.onInvitations(request.resultCode, (String[]) request.getResponse(OPTIONS_KEY));
                    break;
                    
                case 33:
                    int param = session.getErrorCode(request);
                    if (param != 0) {
                        listener.onCommand(param);
                    }
                    break;
                    
                case 30:
                    // Both roomState updates assume session.room is set: command 30 sets 2
                    // only on success, while command 27 always sets 3.
                    if (request.resultCode == 0) {
                        session.room.roomState = 2;
                    }
                    listener.onGameStarted(request.resultCode);
                    break;
                    
                case 36:
                case 37:
                    if (request.resultCode == 0) {
                        int retries = ((Integer) request.getResponse(RETRY_KEY)).intValue();
                    }
                    break;
                    
                case 27:
                    session.room.roomState = 3;
                    listener.onGameStarted(request.resultCode);
                    break;
                    
                case 5:
                    request.getResponse(PLAYER_KEY);
                    break;
                    
                case 45:
                    request.getResponse(STATE_KEY);
                    if (request.resultCode == 0) {
                        byte level = ((Byte) request.getResponse(RESULT_KEY)).byteValue();
                    }
                    break;
                    
                case 43:
                    if (request.resultCode == 0) {
                        // A successful command 43 shortens the poll delay; commands 38 and
                        // successful 17 or 31 restore normalTimeout.
                        timeout = shortTimeout;
                    }
                    if (request.resultCode == 0) {
                        int delay = ((Short) request.getResponse(DELAY_KEY)).shortValue();
                    }
                    break;
                    
                case 101:
                case 103:
                    listener.onCommand(request.resultCode);
                    break;
                    
                case 14:
                    Object dataResult = request.getResponse(SCORE_KEY);
                    listener.onAck(request.resultCode);
                    break;
                    
                case 34:
                case 48:
                    String[] values = (String[]) request.getResponse(VALUES_KEY);
                    listener.onOptions(request.resultCode, values);
                    break;
                    
                case 20:
                    // Dropping the token stops poll from queuing anything until a later response
                    // supplies a new one.
                    session.room = null;
                    session.sessionToken = null;
                    listener.onLogoutResult(request.resultCode);
                    break;
                    
                case 21:
                case 51:
                case 29:
                case 52:
                case 28:
                    listener.onAck(request.resultCode);
                    break;
                    
                case 19:
                case 49:
                case 47:
                    session.handleResponse(request);
                    listener.onLoginResult(request.resultCode);
                    break;
                    
                case 2:
                case 6:
                    String message = (String) request.getResponse(TEXT_KEY);
                    listener.onScoreSubmitted(request.resultCode, message);
                    break;
                    
                case 18:
                case 24:
                case 26:
                    if (request.resultCode == 0) {
                        // On success a new RoomSlots built from the response replaces the session's
                        // room before onGameJoined is called.
                        session.room = new RoomSlots(request, session);
                    }
                    listener.onGameJoined(request.resultCode);
                    break;
                    
                case 42:
                    tempValue = request.getResponse(LIST_KEY);
                    // A list at least RoomSlots.DEFAULT_LIMIT long puts the same request at the
                    // tail of the queue with a new invocationId, so it is sent again after the
                    // head is removed below.
                    if (request.resultCode == 0 && ((Vector) tempValue).size() >= RoomSlots.DEFAULT_LIMIT.intValue()) {
                        request.invocationId = nextSequence++;
                        requestQueue.addElement(request);
                    }
                    break;
                    
                case 38:
                    timeout = normalTimeout;
                    if (request.resultCode == 0) {
                        boolean subscribed = ((Boolean) request.getResponse(ENABLED_KEY)).booleanValue();
                    }
                    break;
                    
                case 53:
                    Object notifyResult = request.getResponse(TEXT_KEY);
                    Object playerName = request.getResponse(ENTRY_KEY);
                    break;
                    
                case 11:
                    if (request.resultCode == 0) {
                        int count = ((Integer) request.getResponse(COUNT_KEY)).intValue();
                    }
                    break;
                    
                case 17:
                case 31:
                    if (request.resultCode == 0) {
                        session.room = null;
                        timeout = normalTimeout;
                    }
                    listener.onGameEnded(request.resultCode);
                    break;
                    
                case 8:
                case 9:
                case 10:
                    String[] entityIds = (String[]) request.getResponse(NAMES_KEY);
                    listener.onNotify(request.resultCode, entityIds);
                    break;
            }
        }
        
        // Every response's LIST_KEY value is treated as the event list; a null value only updates
        // poll timing and backoff.
        processEvents((Vector) request.getResponse(LIST_KEY));
        
        // Type 5 responses leave the queue and the in-flight flag alone; other types remove the
        // head and free checkTimeout to send the next request.
        if (request.requestType != 5) {
            if (requestQueue.size() > 0) {
                requestQueue.removeElementAt(0);
            }
            requestInFlight = false;
        }
    }
    
    /** Save session data to record store */
    public static final void saveSession(String data) {
        // Keeps a single record: record 1 is overwritten when any record exists, otherwise one is
        // added. The text is encoded with the platform default, as loadSession decodes it, and
        // store errors are ignored; the store is closed on every path.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Neutron.Client.Lib", true);
            int count = store.getNumRecords();
            byte[] bytes = data.getBytes();
            if (count > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
        } catch (RecordStoreException ex) {
        } finally {
            close(store);
        }
    }
    
    /** Load session data from record store */
    public static final String loadSession() {
        // Returns null when the store has no records or a store error occurs; otherwise it returns
        // the text of record 1. The store is closed on every path.
        RecordStore store = null;
        int count = 0;
        String result = null;
        try {
            store = RecordStore.openRecordStore("Neutron.Client.Lib", true);
            count = store.getNumRecords();
            if (count > 0) {
                result = new String(store.getRecord(1));
            }
        } catch (RecordStoreException ex) {
        } finally {
            close(store);
        }
        return result;
    }

    /** Closes a record store that was opened, ignoring a failed close. */
    static final void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }
}
