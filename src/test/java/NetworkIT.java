/*
 * Runs the account jobs (register, log in, auto-login, highscores, subscription offers, log out)
 * through the full game against GameServerStub, and exercises the client rules underneath them.
 * send() builds a body with Request's own buildRequestBody, posts it and decodes the reply with
 * readResponse, so tests can set up accounts or check the server's state without the game's UI.
 * Other tests target Request's codec, the resend and give-up path of the Globals loop, poll
 * backoff and the stored auth token directly. Each test starts its own Phone, and shutdown ends
 * it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The account jobs against the game server stand-in, and the client rules underneath. */
public class NetworkIT {
    /**
     * Both servers are shared by the whole class; expiredServer, started with true, is used only
     * by the subscription test.
     */
    private static GameServerStub server;
    private static GameServerStub expiredServer;
    /**
     * Counter behind newName; it is never reset during a run.
     */
    private static int users;
    private Phone phone;

    @BeforeClass
    public static void startServers() {
        server = GameServerStub.start(0, false);
        expiredServer = GameServerStub.start(0, true);
    }

    @AfterClass
    public static void stopServers() {
        server.stop();
        expiredServer.stop();
    }

    @After
    public void shutdown() throws Exception {
        if (phone != null) {
            phone.exit();
        }
    }

    static String url(GameServerStub s) {
        return "http://127.0.0.1:" + s.getPort() + "/router/";
    }

    static String newName() {
        // For example the third call, at a nanoTime ending in 4821, gives "u34821".
        return "u" + (++users) + System.nanoTime() % 10000;
    }

    /** Sends one request in the game's own format (Request's body and reply codec) and returns the reply. */
    static Request send(String url, byte[] token, int command, Object... keysAndValues) throws Exception {
        // The request's body is built and its reply read by Request's own methods, so the bytes
        // match what the game sends and reads.
        Request request = new Request(url, token, (byte) command);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys must be boxed Bytes, since each one is cast to Byte.
            request.set((Byte) keysAndValues[i], keysAndValues[i + 1]);
        }
        // buildRequestBody is not public, so it is reached through Phone.call.
        byte[] body = (byte[]) Phone.call(request, "buildRequestBody");
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // Writing a body makes HttpURLConnection send a POST.
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(body);
        out.close();
        InputStream in = http.getInputStream();
        byte[] reply = in.readAllBytes();
        // readResponse fills the request's responseData, where getResponse looks up the keys.
        Phone.call(request, "readResponse", reply, request.responseData);
        // resultCode is copied out of the reply, since tests compare it directly.
        request.resultCode = (Integer) request.getResponse(Globals.RESULT_CODE_KEY);
        return request;
    }

    /** Registers an account with the given score through the stand-in. */
    static void account(String name, long score) throws Exception {
        // The first request's reply gives a session token, which the score request needs.
        Request r = send(url(server), null, 49, Globals.PLAYER_KEY, name, Globals.TOKEN_KEY, "pw");
        send(url(server), (byte[]) r.getResponse(Globals.SESSION_TOKEN_KEY), 2, Globals.SCORE_KEY, new Long(score));
    }

    private void openLoginForm(GameServerStub s) throws Exception {
        phone = Phone.start(url(s));
        // FIRE on the main menu opens the login form, and fill() with no values just waits for it.
        phone.key(Phone.FIRE);
        phone.fill();
    }

    private void waitForMode(final int mode) throws Exception {
        // A dialog counts as shown once the canvas is on screen in state 3 with the given
        // messageMode.
        phone.waitFor("dialog " + mode, p -> p.current() == p.canvas() && p.number("messageMode") == mode && p.state() == 3);
    }

    private void logIn(String name, String password, boolean autoLogin) throws Exception {
        openLoginForm(server);
        // Choice index 0 switches auto-login on and index 1 off; the auto-login test later reads
        // back "ON".
        Form form = phone.fill(name, password);
        ((ChoiceGroup) Phone.get(form, "autoLoginChoice")).setSelectedIndex(autoLogin ? 0 : 1, true);
        // Command 0 submits the form.
        phone.command(0);
    }

    @Test
    public void anUnknownNameRegistersLogsInAndSendsTheEmptyScore() throws Exception {
        // The name given next does not exist yet, so submitting it leads to the register form in
        // mode 2.
        openLoginForm(server);
        phone.command(0);
        assertTrue("OK with empty fields keeps the form", phone.current() instanceof Form);
        String name = newName();
        phone.fill(name, "secret1");
        phone.command(0);
        phone.waitFor("the register form", p -> p.current() instanceof Form && (Integer) Phone.get(p.current(), "mode") == 2);
        phone.command(0);
        phone.waitFor("the score's reply", p -> p.state() == 0 && ((String[]) p.field("currentMenu")).length == 4);
        // A completed login leaves loggedIn set and no session pending.
        assertTrue((Boolean) phone.field("loggedIn"));
        assertFalse((Boolean) phone.field("sessionPending"));
        // A direct request with the new name and password must return result 0.
        Request rank = send(url(server), null, 47, Globals.PLAYER_KEY, name, Globals.TOKEN_KEY, "secret1");
        assertEquals(0, rank.resultCode);
    }

    @Test
    public void aWrongPasswordOffersRetryAndATakenNameIsRefused() throws Exception {
        // The account exists with password "pw", so "wrong" fails.
        String name = newName();
        account(name, 0);
        logIn(name, "wrong", false);
        // messageMode 0 is the dialog the failed login shows.
        waitForMode(0);
        phone.key(Phone.LEFT_SOFT);
        Form form = phone.fill(name, "pw2");
        // LEFT_SOFT reopens the form in mode 1 rather than mode 2.
        assertEquals(1, Phone.get(form, "mode"));
        // Command 1 is Back, which leads to state 0.
        phone.command(1);
        phone.waitForState(0);
        phone.key(Phone.FIRE);
        phone.fill(newName(), "pw");
        phone.command(0);
        // The fresh name leads to the register form; the name taken earlier is then typed into it.
        phone.waitFor("the register form", p -> p.current() instanceof Form && (Integer) Phone.get(p.current(), "mode") == 2);
        phone.fill(name, "pw");
        phone.command(0);
        // Registering a taken name ends in messageMode 14.
        waitForMode(14);
    }

    @Test
    public void storedCredentialsWithAutoLoginLogInWithoutAForm() throws Exception {
        String name = newName();
        account(name, 0);
        logIn(name, "pw", true);
        waitForMode(1);
        // The name and the auto-login choice are stored in the record stores userName and
        // AutoLogin.
        assertEquals(name, ((String[]) Phone.call(phone.canvas(), "loadRecordStore", "userName", 1))[0]);
        assertEquals("ON", ((String[]) Phone.call(phone.canvas(), "loadRecordStore", "AutoLogin", 1))[0]);
        // Restarting keeps the record stores, so the stored name and auto-login choice survive.
        phone = Phone.restart(phone, url(server));
        phone.key(Phone.FIRE);
        // FIRE alone reaches the logged-in dialog; no form is filled.
        waitForMode(1);
        assertEquals("logged in with no form filled", name, Phone.get(phone.field("session"), "gameId"));
    }

    @Test
    public void highscoresShowTheTopRowsOrTheTopFiveAndTheRowsAroundThePlayer() throws Exception {
        // Twelve accounts score 1000 to 1011, all above the player's 5.
        for (int i = 0; i < 12; i++) {
            account(newName(), 1000 + i);
        }
        String name = newName();
        account(name, 5);
        logIn(name, "pw", false);
        waitForMode(1);
        phone.key(Phone.FIRE);
        phone.waitFor("the multiplayer menu", p -> p.state() == 0);
        phone.keys(Phone.UP, Phone.FIRE);
        waitForMode(6);
        // fetchedRows holds three strings per row.
        String[] rows = (String[]) phone.field("fetchedRows");
        assertEquals("   1.", rows[0]);
        assertEquals("*", rows[16]);
        // 21 + 2 * 3 + 1 = 28, the second string of row 9.
        assertEquals("the player in the middle of the rows around it", name, rows[21 + 2 * 3 + 1]);
        // A new top score from another account changes what the next fetch returns.
        account(name + "x", 1_000_000);
        phone.key(Phone.FIRE);
        phone.keys(Phone.UP, Phone.FIRE);
        waitForMode(6);
        assertEquals(name + "x", ((String[]) phone.field("fetchedRows"))[1]);
        // The second fetch holds 12 rows of three strings each, 36 strings in all.
        assertEquals(12 * 3, ((String[]) phone.field("fetchedRows")).length);
    }

    @Test
    public void anExpiredSubscriptionShowsTheOffersAndBuyingIsRefused() throws Exception {
        // On the expired server registering still succeeds with result 0, but logging in shows the
        // offers in messageMode 11.
        String name = newName();
        Request r = send(url(expiredServer), null, 49, Globals.PLAYER_KEY, name, Globals.TOKEN_KEY, "pw");
        assertEquals(0, r.resultCode);
        openLoginForm(expiredServer);
        phone.fill(name, "pw");
        phone.command(0);
        waitForMode(11);
        String[] packs = (String[]) phone.field("packNames");
        // Offers come in groups of three strings.
        assertEquals(0, packs.length % 3);
        assertTrue(packs[2], packs[2].contains("30"));
        phone.key(Phone.FIRE);
        phone.waitFor("the billing text", p -> p.number("messageMode") == 3 && p.state() == 3);
        // The billing text must contain both "5555" and "BRICK SUB".
        String text = (String) phone.field("errorText");
        assertTrue(text, text.contains("5555") && text.contains("BRICK SUB"));
    }

    @Test
    public void leavingTheMultiplayerMenuLogsOut() throws Exception {
        String name = newName();
        account(name, 0);
        logIn(name, "pw", false);
        waitForMode(1);
        phone.key(Phone.FIRE);
        phone.waitFor("the multiplayer menu", p -> p.state() == 0);
        // The token is read before leaving the menu, so it can be tried again afterwards.
        byte[] token = (byte[]) Phone.get(phone.field("session"), "sessionToken");
        assertNotNull(token);
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", p -> ((String[]) p.field("currentMenu")).length == 6 && !(Boolean) p.field("loggedIn"));
        // Reusing the token with command 22 must return 107, since the server ended the session.
        assertEquals("the stand-in ended the session", 107, send(url(server), token, 22).resultCode);
    }

    /** Lets the request in flight time out and waits for the loop to take the next step. */
    private void timeOut(Class<?> globals, String step, Phone.Check check) throws Exception {
        // Backdating lastSentTime by just over 20 seconds makes the loop treat the request in
        // flight as timed out.
        Phone.set(globals, "lastSentTime", System.currentTimeMillis() - 20001);
        phone.waitFor(step, check);
    }

    private void giveUp(Class<?> globals) throws Exception {
        // The first send of a request starts with retryCount 0.
        phone.waitFor("a send", p -> (Boolean) Phone.get(globals, "requestInFlight"));
        assertEquals(0, Phone.get(globals, "retryCount"));
        for (int resends = 1; resends <= 2; resends++) {
            int wanted = resends;
            // wanted is copied because a lambda can only use an effectively final variable.
            timeOut(globals, "resend " + resends, p -> Phone.get(globals, "retryCount").equals(wanted));
        }
        // Two resends make three sends; the third timeout sets gaveUp.
        timeOut(globals, "giving up", p -> (Boolean) Phone.get(globals, "gaveUp"));
    }

    @Test
    public void withNoServerARequestIsSentThreeTimesThenTheErrorDialogsOfferResumeAndCancel() throws Exception {
        // Starting and then stopping a server leaves a router URL that nothing answers.
        GameServerStub gone = GameServerStub.start(0, false);
        gone.stop();
        openLoginForm(gone);
        phone.fill(newName(), "pw");
        phone.command(0);
        Class<?> globals = phone.gameClass("Globals");
        giveUp(globals);
        waitForMode(101);
        phone.key(Phone.FIRE);
        phone.waitForState(0);
        phone.key(Phone.FIRE);
        phone.fill(newName(), "pw");
        phone.command(0);
        // Setting a session token before the request fails changes the error dialog from
        // messageMode 101 to 102.
        Phone.set(phone.field("session"), "sessionToken", new byte[] {1});
        giveUp(globals);
        // FIRE on this dialog resumes: gaveUp is cleared and the request goes out again.
        waitForMode(102);
        phone.key(Phone.FIRE);
        assertFalse((Boolean) Phone.get(globals, "gaveUp"));
        giveUp(globals);
        waitForMode(102);
        // RIGHT_SOFT cancels, and the request queue ends up empty.
        phone.key(Phone.RIGHT_SOFT);
        phone.waitForState(0);
        assertEquals(0, ((Vector<?>) Phone.get(globals, "requestQueue")).size());
    }

    @Test
    public void requestBodiesAndRepliesRoundTripEveryTag() throws Exception {
        // values holds one value of each type the codec supports, sent under keys 100 upwards.
        Hashtable<Object, Object> table = new Hashtable<Object, Object>();
        table.put("EVENT", "GT");
        table.put(new Byte((byte) 1), new Integer(-5));
        Vector<Object> vector = new Vector<Object>();
        vector.addElement(new Short((short) 7));
        vector.addElement(new Short((short) -8));
        Object[] values = {"text", new String[] {"a", "b"}, new byte[] {1, 2, 3}, new int[] {4, -5}, table, vector,
                Boolean.TRUE, new Byte((byte) -9), new Short((short) 300), new Integer(70000), new Long(1L << 40)};
        Request request = new Request("", new byte[] {9}, (byte) 29);
        for (int i = 0; i < values.length; i++) {
            request.set(new Byte((byte) (100 + i)), values[i]);
        }
        byte[] body = (byte[]) Phone.call(request, "buildRequestBody");
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(body));
        // The body starts with the 15 bytes of Request.protocolHeader, then the invocation id.
        byte[] header = new byte[15];
        in.readFully(header);
        assertArrayEquals(Request.protocolHeader, header);
        assertEquals(request.invocationId, in.readShort());
        // A byte 255 and the command byte 29 come next, read unsigned.
        assertEquals(255, in.readUnsignedByte());
        assertEquals(29, in.readUnsignedByte());
        int count = in.readShort();
        // The count is one more than values because the token is sent too.
        assertEquals(values.length + 1, count);
        java.util.Map<Integer, Object> decoded = new java.util.HashMap<Integer, Object>();
        // Each entry is a key byte followed by a value that GameServerStub.readValue decodes.
        for (int i = 0; i < count; i++) {
            int key = in.readByte();
            decoded.put(key, GameServerStub.readValue(in));
        }
        java.util.Map<Integer, Object> reply = new java.util.LinkedHashMap<Integer, Object>();
        // The reply sets key 0 to 0 first, then echoes every decoded value under its own key.
        reply.put(0, new Integer(0));
        for (int i = 0; i < values.length; i++) {
            reply.put(100 + i, decoded.get(100 + i));
        }
        Request back = new Request("", null, (byte) 29);
        Phone.call(back, "readResponse", GameServerStub.encodeReply(reply), back.responseData);
        assertEquals("text", back.getResponse(new Byte((byte) 100)));
        // Arrays are compared element by element, since array equals compares identity.
        assertArrayEquals(new String[] {"a", "b"}, (String[]) back.getResponse(new Byte((byte) 101)));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.getResponse(new Byte((byte) 102)));
        assertArrayEquals(new int[] {4, -5}, (int[]) back.getResponse(new Byte((byte) 103)));
        assertEquals(table, back.getResponse(new Byte((byte) 104)));
        assertEquals(vector, back.getResponse(new Byte((byte) 105)));
        // The boxed values are compared with equals, which also checks the boxed type, so a Short
        // read back as an Integer would fail.
        for (int i = 6; i < values.length; i++) {
            assertEquals(values[i], back.getResponse(new Byte((byte) (100 + i))));
        }
        // The token came back under key 3 unchanged.
        assertArrayEquals(new byte[] {9}, (byte[]) decoded.get(3));
    }

    @Test
    public void aReplyWithoutAResultCodeIsAFailedReadAndABodilessRequestSucceeds() throws Exception {
        // A bare HttpServer on a free port answers every path with an encoded empty map.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            // The empty map has no result code.
            byte[] reply = GameServerStub.encodeReply(new java.util.HashMap<Integer, Object>());
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        bare.start();
        try {
            Request request = new Request("http://127.0.0.1:" + bare.getAddress().getPort() + "/", null, (byte) 22);
            // send() returns 42 when the reply has no result code.
            assertEquals(42, request.send());
            // With requestType 1 the same empty reply gives 0.
            request.requestType = 1;
            assertEquals(0, request.send());
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void pollBackoffGrowsOnEmptyBatchesUpToItsCapAndResetsOnEvents() throws Exception {
        // Backoff is read from the static fields of Globals, with the threshold and cap lowered so
        // the test stays short.
        phone = Phone.start(url(server));
        Class<?> globals = phone.gameClass("Globals");
        // With threshold 2 and cap 3, each second empty batch raises the factor by one until it
        // reaches 3.
        Phone.set(globals, "backoffThreshold", 2);
        Phone.set(globals, "maxBackoff", 3);
        Phone.set(globals, "failCount", 0);
        // Six empty polls give 1, 2, 2, 3, 3, 3.
        int[] factors = {1, 2, 2, 3, 3, 3};
        for (int factor : factors) {
            Phone.call(globals, "processEvents", (Object) null);
            assertEquals(factor, Phone.get(globals, "backoffFactor"));
        }
        Vector<Object> events = new Vector<Object>();
        Hashtable<Object, Object> settings = new Hashtable<Object, Object>();
        settings.put("Code", new Byte((byte) 53));
        events.addElement(settings);
        // A batch holding one code-53 event resets the factor to 1 and leaves pendingEvents empty.
        Phone.call(globals, "processEvents", events);
        assertEquals(1, Phone.get(globals, "backoffFactor"));
        assertEquals(0, ((Vector<?>) Phone.get(globals, "pendingEvents")).size());
    }

    @Test
    public void theClientKeepsTheServersAuthTokenAndSendsItNextTime() throws Exception {
        // The saved session comes from an ordinary login with auto-login off.
        String name = newName();
        account(name, 0);
        logIn(name, "pw", false);
        waitForMode(1);
        Object session = phone.field("session");
        // loadSession returns the stored token, which must differ from the session's clientName.
        String stored = (String) Phone.call(phone.gameClass("Globals"), "loadSession");
        assertNotNull(stored);
        // After the login the session is no longer connected.
        assertNotEquals(Phone.get(session, "clientName"), stored);
        assertFalse((Boolean) Phone.get(session, "connected"));
        // Logging in again with null as the third argument sets authToken to the stored token.
        Phone.call(session, "login", name, "pw", null);
        assertEquals(stored, Phone.get(session, "authToken"));
        // The static smsNumber must read "5555".
        assertEquals("5555", Phone.get(phone.gameClass("GameClient"), "smsNumber"));
    }
}
