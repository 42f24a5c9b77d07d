import javax.microedition.midlet.MIDlet;

public final class GameClient
{
    public String                      clientName                        ;
    public String                      version                   = "2.0.0.2";
    public String                      gameId                            ;
    public String                      gameVersion                       ;
    public byte[]                      sessionToken                      ;
    /**
     * Default router endpoint; setRouterUrl overrides it for this client and the shared request.
     */
    public String                      routerUrl                 = "http://neutron.exit-games.com/router/";
    public Listener                    callback                          ;
    public Connection                  connection                        ;
    public static String               sessionKey;
    public static String               appSecret;
    public static String               deviceId;
    public static String               platformName;

    public String                      userData                  = "";
    private String                     initialGameId;
    private String                     initialGameVersion;

    public static byte[] emptyBytes              = new byte[ 0];
    public String        authToken              = null;
    public boolean       connected;

    public GameClient( MIDlet theMIDlet, String theClientName, byte[] theSessionToken, String theGameId, String theVersion, Listener theListener )
    {

        // A "Serial" application property, if present, replaces the built-in version string.
        if ( theMIDlet.getAppProperty( "Serial" ) != null )
        {
            this.version = theMIDlet.getAppProperty( "Serial" );
        }


        this.gameId = theGameId;
        this.gameVersion = theVersion;

        authToken = Globals.loadAuthToken();
        // connected is true only when no auth token is stored; that marks a first-time client
        // still needing a token from the server.
        this.connected = authToken == null;

        Globals.client = this;
        Globals.listener = theListener;
    
        if ( theSessionToken != null )
        {
            // Copies the first 4 token bytes into the shared request header at offset 10. The
            // token is not kept in sessionToken, which stays null.
            System.arraycopy( theSessionToken, 0, Request.header, 10, 4 );
        }

        Globals.request = new Request( this.routerUrl, this.sessionToken, (byte)22 );
        this.initialGameId = theGameId;
        this.initialGameVersion = theVersion;
        this.clientName = theClientName;

    }

    public final void setRouterUrl( String aUrl )
    {
        this.routerUrl = aUrl;
        if ( Globals.request != null )
        {
            Globals.request.url = aUrl;
        }
    }

    public final void setSuspended( boolean suspend )
    {
        Globals.suspended = suspend;

        if ( suspend )
        {
            Globals.mode = 1;
            Globals.phase = 0;
            Globals.refresh( null );
        }
    }

    public final void resetQueue( boolean anIsClear )
    {
        if ( anIsClear )
        {
            Globals.queue.removeAllElements();
        }

        Globals.busy = false;
    }

    public final boolean isSameGame()
    {
        return this.initialGameId.equals( this.gameId );
    }

    public final void login( final String theGameId, String theVersion, final String thePlatformName )
    {
        this.gameId = theGameId;
        this.gameVersion = theVersion;
        // "-" stands in for a missing platform, so the platform field is always sent.
        platformName = thePlatformName == null ? "-" : thePlatformName;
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

        // The auth token is replaced by clientName unless the game changed and a token already
        // exists. In that case the stored token is sent.
        if (   !this.initialGameId.equals(this.gameId)  &&  !this.connected )
        {
        }
        else
        {
            this.authToken = this.clientName;
        }

        final Request request = new Request( this.routerUrl, null, b );

        request.set( Globals.KEY_INITIAL_GAME_ID, this.initialGameId      );

        request.set( Globals.KEY_INITIAL_GAME_VERSION, this.initialGameVersion );

        request.set( Globals.KEY_AUTH_TOKEN, this.authToken );

        request.set( Globals.KEY_GAME_ID, this.gameId );
        
        request.set( Globals.KEY_GAME_VERSION, this.gameVersion );
        
        request.set( Globals.KEY_VERSION, this.version );

        if ( platformName != null )
        {
            request.set( Globals.KEY_PLATFORM, platformName );
        }

        Globals.queue.addElement( request );

        // For a client without a token, the name is sent only once and not kept as the token.
        if ( this.connected )
        {
            this.authToken = null;
        }

    }

    public final void handleResponse( final Request theRequest )
    {
        final Integer errorCode = (Integer) theRequest.get( Globals.KEY_ERROR_CODE );

        // Only a successful response (code 0) is acted on; missing or nonzero codes are ignored.
        if ( errorCode == null )
        {
            return;
        }

        int value = errorCode.intValue();

        if ( value != 0 )
        {
            return;
        }

        if ( this.connected )
        {
            // A new token is saved only when the current game differs from the initial one; the
            // client is then treated as having a token.
            if ( ! this.isSameGame() )
            {
                this.authToken = (String) theRequest.get( Globals.KEY_AUTH_TOKEN );
                Globals.saveAuthToken( this.authToken );
                this.connected = false;
            }
        }
    }

    public final void sendPing()
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)20 );
        Globals.queue.addElement( request );
    }

    public final void sendUserData( final String theUserData )
    {
        this.sendData( (byte)16, theUserData );
    }

    private final void sendData( final byte theMode, String theUserData )
    {
        // The != "" check compares references, so only the literal "" or a null gets the default
        // template.
        if ( theUserData == null || theUserData == "" )
        {
            theUserData = "{a}$${n}$${d}$${p}";
        }

        final Request request = new Request( this.routerUrl, this.sessionToken, theMode );
        request.set( Globals.KEY_MESSAGE, theUserData );
        Globals.queue.addElement( request );
    }

    public final void sendName( final String theName )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)18 );
        request.set( Globals.KEY_NAME, theName );
        request.set( Globals.KEY_MESSAGE, "{n}$${u}$${s}$${k}" );
        Globals.queue.addElement( request );
    }

    public final void sendList( final String[] theUserIds, final int theAscending, final int thePriority, String theTag )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)24 );
        request.set( Globals.KEY_TAG, theTag );
        request.set( Globals.KEY_FIRST, new Integer( theAscending ) );
        request.set( Globals.KEY_SECOND, new Integer( thePriority ) );
        request.set( Globals.KEY_MESSAGE, "{n}$${u}$${s}$${k}" );
        request.set( Globals.KEY_ITEMS, theUserIds );
        Globals.queue.addElement( request );
    }

    public final void sendScore( final int theOrder, final int thePeriod, String theTag )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)26 );
        request.set( Globals.KEY_TAG, theTag );
        request.set( Globals.KEY_FIRST, new Integer( theOrder ) );
        request.set( Globals.KEY_SECOND, new Integer( thePeriod ) );
        request.set( Globals.KEY_MESSAGE, "{n}$${u}$${s}$${k}" );
        Globals.queue.addElement( request );
    }

    public final void sendEvent( final long theEventID, final byte theCode, final String[] theArguments, String theMessage )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)2 );
        request.set( Globals.KEY_EVENT_ID, new Long( theEventID ) );
        request.set( Globals.KEY_USER_DATA, this.userData );
        request.set( Globals.KEY_CODE, new Byte( theCode ) );
        request.set( Globals.KEY_ARGS, theArguments );
        request.set( Globals.KEY_MESSAGE, theMessage );
        Globals.queue.addElement( request );
    }

    public final void sendItem( final int theItemId,
                                final int thePosition,
                                       String theMessage,
                                final String theDetail,
                                final int theFlags )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)8 );
        request.set( Globals.KEY_ITEM_ID, new Integer( theItemId ) );
        request.set( Globals.KEY_USER_DATA, this.userData );
        fillRequest(request, thePosition, theMessage, theDetail, theFlags );
    }

    public final void sendOffer( final String theOfferId,
                                 final int    theCount,
                                 final int    thePosition,
                                 String       theMessage,
                                 final String theDetail,
                                 final int    theFlags )
    {
        final Request request = new Request( this.routerUrl, this.sessionToken, (byte)10 );
        // The offer id travels in the game-id field.
        request.set( Globals.KEY_GAME_ID, theOfferId );
        request.set( Globals.KEY_USER_DATA, this.userData );
        request.set( Globals.KEY_COUNT, new Integer( theCount ) );
        fillRequest(request, thePosition, theMessage, theDetail, theFlags );
    }

    /**
     * Shared tail for item and offer requests: fills the common fields and queues the request.
     */
    private final void fillRequest( final Request requset, final int pos,   String message, String string, final int flags )
    {
        // As in sendData, "" is compared by reference.
        if ( message == null || message == "" )
        {
            message = "{i}$${p,2}. {u} ({s})$${u}";
        }

        requset.set( Globals.KEY_POSITION, new Integer( pos ) );
        requset.set( Globals.KEY_MESSAGE, message );
        requset.set( Globals.KEY_DETAIL, string );
        requset.set( Globals.KEY_FLAGS, new Integer( flags ) );
        Globals.queue.addElement( requset );
    }


    // -------------------------------------------------------------------------------------------------- callbacks (notify events)

    public final void onLoginError( final String theCode, final String theDetailedCode )
    {
        this.connected = false;
        Globals.listener.notify( 403, null );
    }

    public final int getErrorCode( final Request theRequest )
    {
        final int errorCode = theRequest.errorCode;

        if ( errorCode != 0 )
        {
            return errorCode;
        }
        else
        {
            // A zero error code still notifies the listener with 403 and an empty argument array.
            Globals.listener.notify( 403, new String[0] );
            return 0;
        }
    }

    public final void onRegisterError( final String theErrorCode, final String theDetails )
    {
        Globals.listener.notify( 403, new String[0] );
    }
}
