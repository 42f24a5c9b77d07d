/*
 * Builds command requests for a remote router service (login, registration, invitations,
 * subscriptions, game rooms, scores and highscores) and appends each one to the shared
 * Globals.requestQueue; sending them and polling for replies happen in Globals and Request. The
 * constructor publishes this instance and the listener through Globals static fields and builds
 * the shared poll request, so it has to run before any other method. Login state rests on
 * authToken and connected: a stored session leaves connected false, and handleResponse, on a zero
 * result code, saves a received token and clears connected.
 */
import javax.microedition.midlet.MIDlet;

public final class GameClient
{
    public String                      clientName                        ;
    /**
     * Default client version; the constructor replaces it with the "Serial" application property
     * when that exists, and sendRequest sends it under DEVICE_KEY.
     */
    public String                      version                   = "2.0.0.2";
    public String                      gameId                            ;
    public String                      gameVersion                       ;
    /**
     * Passed to every request built here except those from sendRequest. The constructor's token
     * argument goes into Request.protocolHeader instead.
     */
    public byte[]                      sessionToken                      ;
    public String                      routerUrl                 = "http://neutron.exit-games.com/router/";
    public RoomSlots                   room                              ;
    public Globals                     connection                        ;
    public static String               sessionKey;
    public static String               appSecret;
    public static String               deviceId;
    /**
     * Set by login and register, with null turned into "-", and sent under MODE_KEY whenever it is
     * not null.
     */
    public static String               platformName;
    /**
     * Number and text for SMS billing, kept from the login and register replies that carry them.
     */
    public static String               smsNumber;
    public static String               smsText;

    /**
     * Sent under STATUS_KEY with score submissions and both highscore requests. Empty by default.
     */
    public String                      userData                  = "";
    /**
     * The constructor's game id and version. They stay fixed after login or register change gameId
     * and gameVersion, and they are always sent under SERVER_KEY and CHANNEL_KEY.
     */
    private String                     initialGameId;
    private String                     initialGameVersion;

    public static byte[] pendingBytes            = new byte[ 0];
    /**
     * Token loaded from the stored session. Null means none was stored.
     */
    public String        authToken              = null;
    /**
     * True only when no stored session was found at construction. A received token clears it, and
     * so does a login error.
     */
    public boolean       connected;

    public GameClient( MIDlet theMIDlet, String theClientName, byte[] theSessionToken, String theGameId, String theVersion, Listener theListener )
    {

        if ( theMIDlet.getAppProperty( "Serial" ) != null )
        {
            this.version = theMIDlet.getAppProperty( "Serial" );
        }


        this.gameId = theGameId;
        this.gameVersion = theVersion;

        authToken = Globals.loadSession();
        // Having no saved token marks the client as needing a fresh token from a login reply.
        this.connected = authToken == null;

        // Other classes reach this client and the listener only through these static fields, so a
        // second client replaces the first.
        Globals.session = this;
        Globals.listener = theListener;
    
        if ( theSessionToken != null )
        {
            // Copies the first four token bytes into bytes 10 to 13 of the shared protocol header.
            // A token shorter than four bytes makes arraycopy throw.
            System.arraycopy( theSessionToken, 0, Request.protocolHeader, 10, 4 );
        }

        // A single poll request with command 22 is built once and reused. setRouterUrl keeps its
        // URL in step with routerUrl.
        Globals.pollRequest = new Request( this.routerUrl, this.sessionToken, (byte)22 );

        // A "Router-URL" application property, if present, replaces the built-in router endpoint.
        if ( theMIDlet.getAppProperty( "Router-URL" ) != null )
        {
            setRouterUrl( theMIDlet.getAppProperty( "Router-URL" ) );
        }
        // Kept after the router override so that isSameGame and sendRequest compare against the
        // constructor's values.
        this.initialGameId = theGameId;
        this.initialGameVersion = theVersion;
        this.clientName = theClientName;

    }

    public final void setRouterUrl( String aUrl )
    {
        this.routerUrl = aUrl;
        // The poll request is repointed too, so polling follows the new endpoint.
        if ( Globals.pollRequest != null )
        {
            Globals.pollRequest.url = aUrl;
        }
    }

    public final void setPolling( boolean isOn )
    {
        Globals.pollingEnabled = isOn;

        // Switching polling on resets backoff to 1 and the failure count to 0, then starts event
        // processing at once. Switching it off only clears the flag.
        if ( isOn )
        {
            Globals.backoffFactor = 1;
            Globals.failCount = 0;
            Globals.processEvents( null );
        }
    }

    public final void resetQueue( boolean isClear )
    {
        if ( isClear )
        {
            Globals.requestQueue.removeAllElements();
        }

        // gaveUp is cleared whether or not the queue was emptied, so queued requests can be
        // processed again.
        Globals.gaveUp = false;
    }

    public final boolean isSameGame()
    {
        // Throws a NullPointerException if the constructor was given a null game id.
        return this.initialGameId.equals( this.gameId );
    }

    public final void login( final String theGameId, String theVersion, final String thePlatformName )
    {
        this.gameId = theGameId;
        this.gameVersion = theVersion;
        platformName = thePlatformName == null ? "-" : thePlatformName;
        // Command 47 is login and command 49 is register; both go through sendRequest.
        sendRequest( (byte)47 );
    }

    public final void register( final String theGameId, String theVersion, final String s )
    {
        this.gameId      = theGameId;
        this.gameVersion = theVersion;
        platformName     = s == null ? "-" : s;
        sendRequest( (byte)49 );
    }

    public final void sendRequest( byte b )
    {

        // The client name becomes authToken unless the game id has changed while a stored token
        // exists. Example: connected false and gameId differing from initialGameId keeps the
        // stored token; any other case sends clientName.
        if (   !this.initialGameId.equals(this.gameId)  &&  !this.connected )
        {
        }
        else
        {
            this.authToken = this.clientName;
        }

        // Login and register requests carry no session token.
        final Request request = new Request( this.routerUrl, null, b );

        request.set( Globals.SERVER_KEY, this.initialGameId      );

        request.set( Globals.CHANNEL_KEY, this.initialGameVersion );

        request.set( Globals.AUTH_KEY, this.authToken );

        // The current game id and version go under PLAYER_KEY and TOKEN_KEY, beside the initial
        // ones.
        request.set( Globals.PLAYER_KEY, this.gameId );
        
        request.set( Globals.TOKEN_KEY, this.gameVersion );
        
        request.set( Globals.DEVICE_KEY, this.version );

        if ( platformName != null )
        {
            request.set( Globals.MODE_KEY, platformName );
        }

        Globals.requestQueue.addElement( request );

        // Without a stored session, the client name borrowed as authToken is dropped once queued,
        // so authToken stays null until handleResponse stores a real token.
        if ( this.connected )
        {
            this.authToken = null;
        }

    }

    public final void handleResponse( final Request theRequest )
    {
        // The result code is expected to be an Integer. A reply without one returns early below.
        final Integer errorCode = (Integer) theRequest.getResponse( Globals.RESULT_CODE_KEY );

        // The SMS billing details come with any code, so they are kept before the code check.
        if ( theRequest.getResponse( Globals.ENDPOINT_KEY ) != null )
        {
            smsNumber = (String) theRequest.getResponse( Globals.ENDPOINT_KEY );
            smsText   = (String) theRequest.getResponse( Globals.TEXT_KEY );
        }

        if ( errorCode == null )
        {
            return;
        }

        int value = errorCode.intValue();

        // Only a zero code counts as success.
        if ( value != 0 )
        {
            return;
        }

        if ( this.connected )
        {
            // A token is saved only after success with a game id that differs from the initial
            // one. Persisting it lets the next constructor start with connected false.
            if ( ! this.isSameGame() )
            {
                this.authToken = (String) theRequest.getResponse( Globals.AUTH_KEY );
                Globals.saveSession( this.authToken );
                this.connected = false;
            }
        }
    }

    public final void logout()
    {
        // Command 20 carries no fields beyond the session token.
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)20 );
        Globals.requestQueue.addElement( request );
    }

    public final void requestInvitations( final String theTemplate )
    {
        // Command 16, sent through sendData with the invitation template.
        this.sendData( (byte)16, theTemplate );
    }

    private final void sendData( final byte theCommand, String theTemplate )
    {
        // A null or empty template gets the default one.
        if ( theTemplate == null || theTemplate.length() == 0 )
        {
            theTemplate = "{a}$${n}$${d}$${p}";
        }

        final Request request = new Request( this.routerUrl, this.sessionToken, theCommand );
        request.set( Globals.TEXT_KEY, theTemplate );
        Globals.requestQueue.addElement( request );
    }

    public final void requestSubscriptions( final String theTemplate, final String theDetail )
    {
        // Command 34 sends the template under TEXT_KEY. Command 101 below sends the item id under
        // ITEM_KEY.
        this.sendWithDetail( (byte)34, Globals.TEXT_KEY, theTemplate, theDetail );
    }

    public final void buySubscription( final String theId, final String theDetail )
    {
        this.sendWithDetail( (byte)101, Globals.ITEM_KEY, theId, theDetail );
    }

    private final void sendWithDetail( final byte theMode, final Byte theKey, final String theValue, final String theDetail )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, theMode );
        request.set( theKey, theValue );
        // serializeObject cannot write null, so an absent detail is left out.
        if ( theDetail != null )
        {
            request.set( Globals.ENDPOINT_KEY, theDetail );
        }
        Globals.requestQueue.addElement( request );
    }

    public final void joinGame( final String theName )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)18 );
        request.set( Globals.ROOM_KEY, theName );
        // The same reply template is used by joinGame, createGame and findMatch.
        request.set( Globals.TEXT_KEY, "{n}$${u}$${s}$${k}" );
        Globals.requestQueue.addElement( request );
    }

    public final void createGame( final String[] theUserIds, final int theAscending, final int thePriority, String theTag )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)24 );
        request.set( Globals.ROOM_KEY, theTag );
        // The ints are boxed because request fields hold objects.
        request.set( Globals.SEQUENCE_KEY, new Integer( theAscending ) );
        request.set( Globals.PORT_KEY, new Integer( thePriority ) );
        request.set( Globals.TEXT_KEY, "{n}$${u}$${s}$${k}" );
        // The user id array is stored as given.
        request.set( Globals.NAMES_KEY, theUserIds );
        Globals.requestQueue.addElement( request );
    }

    public final void findMatch( final int theOrder, final int thePeriod, String theTag )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)26 );
        request.set( Globals.ROOM_KEY, theTag );
        request.set( Globals.SEQUENCE_KEY, new Integer( theOrder ) );
        request.set( Globals.PORT_KEY, new Integer( thePeriod ) );
        request.set( Globals.TEXT_KEY, "{n}$${u}$${s}$${k}" );
        Globals.requestQueue.addElement( request );
    }

    public final void submitScore( final long theEventID, final byte theCode, final String[] theArguments, String theMessage )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)2 );
        // The event id is boxed as a Long and the code as a Byte; the arguments array and message
        // are stored as given.
        request.set( Globals.SCORE_KEY, new Long( theEventID ) );
        request.set( Globals.STATUS_KEY, this.userData );
        request.set( Globals.ACTION_KEY, new Byte( theCode ) );
        request.set( Globals.ACK_KEY, theArguments );
        request.set( Globals.TEXT_KEY, theMessage );
        Globals.requestQueue.addElement( request );
    }

    public final void requestHighscores( final int theItemId,
                                final int thePosition,
                                       String theMessage,
                                final String theDetail,
                                final int theFlags )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)8 );
        request.set( Globals.ITEM_KEY, new Integer( theItemId ) );
        request.set( Globals.STATUS_KEY, this.userData );
        // fillRequest adds the shared fields and queues the request.
        fillRequest(request, thePosition, theMessage, theDetail, theFlags );
    }

    public final void requestHighscoresAround( final String theUserName,
                                 final int    theCount,
                                 final int    thePosition,
                                 String       theMessage,
                                 final String theDetail,
                                 final int    theFlags )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)10 );
        // The user name travels in the game-id field.
        request.set( Globals.PLAYER_KEY, theUserName );
        request.set( Globals.STATUS_KEY, this.userData );
        request.set( Globals.COUNT_KEY, new Integer( theCount ) );
        fillRequest(request, thePosition, theMessage, theDetail, theFlags );
    }

    private final void fillRequest( final Request request, final int pos,   String message, String string, final int flags )
    {
        // As in sendData, a null or empty message gets the default one.
        if ( message == null || message.length() == 0 )
        {
            message = "{i}$${p,2}. {u} ({s})$${u}";
        }

        // Position and flags are boxed as Integers, and the detail is sent under ENDPOINT_KEY.
        request.set( Globals.LOCATION_KEY, new Integer( pos ) );
        request.set( Globals.TEXT_KEY, message );
        request.set( Globals.ENDPOINT_KEY, string );
        request.set( Globals.FLAGS_KEY, new Integer( flags ) );
        Globals.requestQueue.addElement( request );
    }


    // -------------------------------------------------------------------------------------------------- callbacks (notify events)

    public final void onLoginError( final String theCode, final String theDetailedCode )
    {
        // Notifies the listener with code 403 and null arguments.
        this.connected = false;
        Globals.listener.onNotify( 403, null );
    }

    public final int getErrorCode( final Request theRequest )
    {
        // A nonzero result code is returned as is. Zero notifies the listener with 403 and an
        // empty array, then returns 0.
        final int errorCode = theRequest.resultCode;

        if ( errorCode != 0 )
        {
            return errorCode;
        }
        else
        {
            Globals.listener.onNotify( 403, new String[0] );
            return 0;
        }
    }

    public final void onRegisterError( final String theErrorCode, final String theDetails )
    {
        Globals.listener.onNotify( 403, new String[0] );
    }
}
