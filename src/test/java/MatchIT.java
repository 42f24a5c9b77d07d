/*
 * Plays whole two-player matches between Phone a, in this JVM, and RemotePhone b, both pointed at
 * one GameServerStub that is started fresh for each test. logInBoth creates both accounts with
 * direct requests and brings each phone to its multiplayer menu. quickMatch and bothPlay then get
 * both sides onto the same level. Each test then steers the round results, by key presses and by
 * writing game fields, and checks the tallies, dialogs and menus each side reaches. A is read
 * through lambdas over its fields, while B is driven by text commands and its fields come back as
 * strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Two players, one in this JVM and one in a JVM of its own, meeting through the stand-in. */
public class MatchIT {
    /**
     * Port 0 lets the system pick a free port, so each test's server is reached only through
     * url().
     */
    private GameServerStub server;
    private Phone a;
    private RemotePhone b;
    private String nameA, nameB;

    @Before
    public void startServer() {
        server = GameServerStub.start(0, false);
    }

    @After
    public void shutdown() throws Exception {
        // The server stops first, then each phone that was started; the null checks cover a test
        // that failed before logInBoth assigned them.
        server.stop();
        if (a != null) {
            a.exit();
        }
        if (b != null) {
            b.exit();
        }
    }

    private String url() {
        return NetworkIT.url(server);
    }

    /** Both players registered, logged in and in the multiplayer menu. */
    private void logInBoth() throws Exception {
        // The request with command 49 is the one NetworkIT.account sends first to create an
        // account, here with password "pw" for both names.
        nameA = NetworkIT.newName();
        nameB = NetworkIT.newName();
        for (String name : new String[] {nameA, nameB}) {
            NetworkIT.send(url(), null, 49, Globals.PLAYER_KEY, name, Globals.TOKEN_KEY, "pw");
        }
        // B is started and its login submitted before A, so the two logins run side by side.
        b = new RemotePhone(url());
        b.key(Phone.FIRE);
        b.ask("fill " + nameB + " pw");
        b.ask("command 0");
        a = Phone.start(url());
        // Only A's poll delay is shortened here.
        a.fastPolling();
        a.key(Phone.FIRE);
        a.fill(nameA, "pw");
        a.command(0);
        // messageMode 1 in state 3 is the dialog this test treats as logged in, and the FIRE below
        // closes it.
        a.waitFor("A logged in", p -> p.number("messageMode") == 1 && p.state() == 3);
        a.key(Phone.FIRE);
        // The multiplayer menu is recognised by having four entries.
        a.waitFor("A's multiplayer menu", p -> p.state() == 0 && ((String[]) p.field("currentMenu")).length == 4);
        // B's waits compare a field's string form, so numbers are given as text.
        b.waitFor("messageMode", "1");
        b.key(Phone.FIRE);
        b.waitFor("currentMenu.length", "4");
        b.waitFor("state", "0");
    }

    /** A searches and sets up rounds, B searches and joins; returns once both play the same level. */
    private void quickMatch(int rounds) throws Exception {
        logInBoth();
        a.key(Phone.FIRE);
        // The new-game menu also has four entries, so a non-empty headerText is what tells it from
        // the multiplayer menu.
        a.waitFor("the new-game menu", p -> p.state() == 0 && ((String[]) p.field("currentMenu")).length == 4
                && !"".equals(p.field("headerText")));
        // RIGHT is pressed rounds - 1 times, once for quickMatch(2), which the later check of
        // maxGames 2 shows starts from one round.
        a.keys(Phone.UP);
        for (int i = 1; i < rounds; i++) {
            a.key(Phone.RIGHT);
        }
        a.keys(Phone.DOWN, Phone.FIRE);
        // B's FIRE on its multiplayer menu searches and joins the game A set up.
        b.key(Phone.FIRE);
        bothPlay();
    }

    private void bothPlay() throws Exception {
        // A's level counts as ready once levelIndex is set, the level object exists and state has
        // reached 23 or more.
        a.waitFor("A's level", p -> p.number("levelIndex") >= 0 && p.field("level") != null && p.state() >= 23);
        b.waitFor("levelIndex", "" + a.number("levelIndex"));
        // The side that set up the game has role 0 and the side that joined has role 1.
        assertEquals(0, a.number("multiplayerRole"));
        assertEquals(1, b.number("multiplayerRole"));
        assertEquals(nameB, a.field("opponentName"));
        assertEquals(nameA, b.get("opponentName"));
    }

    /** A closes the banner, launches the ball and clears the level. */
    private void aClearsTheLevel() throws Exception {
        // State 27 is the banner that FIRE closes, and the second FIRE in state 23 launches the
        // ball.
        a.waitForState(27);
        a.key(Phone.FIRE);
        a.waitForState(23);
        a.key(Phone.FIRE);
        // With no bricks left, A's game treats the level as cleared.
        Phone.set(a.field("level"), "bricksLeft", 0);
    }

    @Test
    public void aQuickSearchMatchOfTwoRoundsEndsInTheSummaryAndTheServersTable() throws Exception {
        quickMatch(2);
        assertEquals(2, a.number("maxGames"));
        b.waitFor("maxGames", "2");
        aClearsTheLevel();
        // B must first reach messageMode 16 before A's win is checked.
        b.waitFor("messageMode", "16");
        a.waitFor("A's round won", p -> p.number("messageMode") == 13 && p.number("winCount") == 1);
        assertEquals(1, b.number("lossCount"));
        a.key(Phone.FIRE);
        // A's FIRE on the round result moves both sides on to levelIndex 1.
        b.waitFor("levelIndex", "1");
        assertEquals(1, a.number("levelIndex"));
        b.waitFor("state", "27");
        b.key(Phone.FIRE);
        b.waitFor("state", "23");
        // B loses its second round by having no lives left when the ball is moved to y 180.
        b.ask("set lives 0");
        b.key(Phone.FIRE);
        b.ask("set ballsActive.items.0.y 180");
        a.waitFor("A's second win", p -> p.number("winCount") == 2 && p.number("messageMode") == 13);
        b.waitFor("lossCount", "2");
        a.key(Phone.FIRE);
        a.waitFor("A's summary", p -> p.number("messageMode") == 15);
        b.waitFor("messageMode", "15");
        a.key(Phone.FIRE);
        a.waitFor("A back in the multiplayer menu", p -> p.state() == 0 && ((String[]) p.field("currentMenu")).length == 4);
        b.key(Phone.RIGHT_SOFT);
        b.waitFor("messageMode", "6");
        // A direct request for A returns a session token, which the next request must carry.
        Request table = NetworkIT.send(url(), null, 47, Globals.PLAYER_KEY, nameA, Globals.TOKEN_KEY, "pw");
        Request around = NetworkIT.send(url(), (byte[]) table.getResponse(Globals.SESSION_TOKEN_KEY), 10, Globals.PLAYER_KEY,
                nameA, Globals.COUNT_KEY, 0, Globals.LOCATION_KEY, 1, Globals.TEXT_KEY, "{u}$${s}");
        // The second entry of NAMES_KEY in the reply holds A's score: 10 after two wins.
        assertEquals("two wins make ten points", "10", ((String[]) around.getResponse(Globals.NAMES_KEY))[1]);
    }

    @Test
    public void anInvitationByNameIsListedAndJoined() throws Exception {
        logInBoth();
        // DOWN, DOWN, FIRE opens the form where a nickname is entered for an invitation.
        a.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        a.fill();
        a.command(0);
        // With no nickname the form stays up in mode 5 and nothing is sent.
        assertEquals("an empty nickname does nothing", 5, Phone.get(a.current(), "mode"));
        a.fill(nameB);
        a.command(0);
        a.waitFor("the new-game menu", p -> p.current() == p.canvas() && p.state() == 0);
        // A's room exists once session.room is set.
        a.keys(Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        a.waitFor("A's room", p -> p.path("session.room") != null);
        // B's DOWN and FIRE open its invitation list, messageMode 7.
        b.key(Phone.DOWN, Phone.FIRE);
        b.waitFor("messageMode", "7");
        // B's first invitation row starts with A's name twice.
        assertTrue(b.get("invitationRows").startsWith(nameA + "|" + nameA));
        b.key(Phone.FIRE);
        bothPlay();
        // Both sides must report roundMode 1.
        assertEquals("the host plays in the random order it chose", 1, a.number("roundMode"));
        assertEquals("1", b.get("roundMode"));
    }

    @Test
    public void resigningCountsALossAndTheOtherSideIsToldItsOpponentLeft() throws Exception {
        quickMatch(1);
        a.waitForState(27);
        // RIGHT_SOFT on the banner opens a menu; DOWN, FIRE, FIRE resigns and confirms.
        a.key(Phone.RIGHT_SOFT);
        a.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        a.waitFor("A's summary", p -> p.number("messageMode") == 15);
        assertEquals(1, a.number("lossCount"));
        a.key(Phone.FIRE);
        // B is told its opponent left with messageMode 103 and is counted a win.
        b.waitFor("messageMode", "103");
        assertEquals(1, b.number("winCount"));
        b.key(Phone.FIRE);
        b.waitFor("messageMode", "15");
    }

    @Test
    public void aJoinerWhoseHostNeverStartsSeesTheCountdownRunOut() throws Exception {
        logInBoth();
        a.key(Phone.FIRE);
        a.waitFor("the new-game menu", p -> p.state() == 0 && !"".equals(p.field("headerText")));
        // Clearing the static running flag stops A's game loop, so A never answers B's join.
        Phone.set(a.canvas().getClass(), "running", false);
        Thread loop = (Thread) Phone.get(a.canvas().getClass(), "gameThread");
        a.waitFor("A's loop to stop", p -> !loop.isAlive());
        b.key(Phone.FIRE);
        b.waitFor("multiplayerRole", "1");
        // Waits at most 100 x 50 ms = 5 s for B's countdown to start.
        for (int i = 0; i < 100 && b.number("abortCountdown") <= 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("the 90-second countdown", b.number("abortCountdown") > 80);
        // Lowering the countdown to 2 lets it run out within the test, after which B sends the end
        // of the game and returns to its menu.
        b.ask("set abortCountdown 2");
        b.waitFor("endGameSent", "true");
        b.waitFor("currentMenu.length", "4");
        b.waitFor("state", "0");
    }
}
