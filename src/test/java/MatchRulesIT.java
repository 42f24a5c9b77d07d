/*
 * Checks the match rules of one running game by calling the canvas's private methods and writing
 * its fields directly, and checks RoomSlots on its own. Before each test, matchLevel starts a
 * round, holds it in state 25 and zeroes the tallies. The event helper then delivers server events
 * through onEvent, and tallies() reports the counts as win/loss/tie. Other tests drive nextRound,
 * sendInitData and Globals.processEvents and read back the level index, the state or the event
 * queues.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the two-player match, on one running game and on RoomSlots itself. */
public class MatchRulesIT {
    /**
     * A single phone serves every test of the class; its router points at port 1 of localhost, and
     * every step is made by direct calls and field writes.
     */
    private static Phone phone;

    @BeforeClass
    public static void boot() throws Exception {
        phone = Phone.start("http://localhost:1/router/");
    }

    @AfterClass
    public static void shutdown() throws Exception {
        phone.exit();
    }

    /** A match level in play, held still in state 25 between the steps. */
    @Before
    public void matchLevel() throws Exception {
        // Each test starts from a fresh round, then freezes it in state 25 so the loop does not
        // move on between the steps.
        Phone.call(phone.canvas(), "startRound", (byte) 1, (byte) 0, (byte) 0);
        phone.set("state", (byte) 25);
        for (String tally : new String[] {"winCount", "lossCount", "tieCount", "roundCounter"}) {
            phone.set(tally, (byte) 0);
        }
        // -1 means no round is counted yet, so round 0 can be counted; maxGames 9 keeps nextRound
        // from ending the match early.
        phone.set("lastCountedRound", (byte) -1);
        phone.set("maxGames", (byte) 9);
    }

    /**
     * Builds an event whose Data table holds the EVENT name and the given pairs, such as "LW" and
     * 1, and delivers it through onEvent with code 8.
     */
    private void event(String name, Object... keysAndValues) throws Exception {
        Hashtable<Object, Object> data = new Hashtable<Object, Object>();
        data.put("EVENT", name);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Hashtable<Object, Object> event = new Hashtable<Object, Object>();
        event.put("Data", data);
        Phone.call(phone.canvas(), "onEvent", 8, event);
    }

    /**
     * For example "0/1/0" means no wins, one loss and no ties.
     */
    private String tallies() throws Exception {
        return phone.number("winCount") + "/" + phone.number("lossCount") + "/" + phone.number("tieCount");
    }

    @Test
    public void theOpponentsOfDecidesTheRound() throws Exception {
        // The opponent reports LW 1 while this side still has bricks, which counts as a loss.
        event("OF", "LW", 1);
        assertEquals("they cleared it while bricks remain", "0/1/0", tallies());
        phone.waitFor("the round's result", p -> p.number("messageMode") == 13);
        // Each step raises roundCounter, so it is counted as a new round.
        phone.set("roundCounter", (byte) 1);
        // With no bricks left on this side either, LW 1 is counted as a tie.
        Phone.set(phone.field("level"), "bricksLeft", 0);
        event("OF", "LW", 1);
        assertEquals("both cleared it", "0/1/1", tallies());
        phone.set("roundCounter", (byte) 2);
        event("OF", "LW", 0);
        assertEquals("they lost their lives", "1/1/1", tallies());
        phone.set("roundCounter", (byte) 3);
        Phone.set(phone.field("level"), "bricksLeft", 5);
        // This side has finished with bricks left, and the opponent reports LW 0, so it is a tie.
        phone.set("levelFinished", true);
        event("OF", "LW", 0);
        assertEquals("both lost their lives", "1/1/2", tallies());
        // An OW event in a round already counted changes no tally.
        event("OW");
        assertEquals("a round is counted once", "1/1/2", tallies());
    }

    @Test
    public void nextRoundStepsThroughTheBandAndWraps() throws Exception {
        // With levelChoice 1, index 19 steps on to 10, so that choice keeps the level within 10 to
        // 19.
        phone.set("levelChoice", 1);
        phone.set("levelIndex", (byte) 19);
        Phone.call(phone.canvas(), "nextRound");
        // With levelChoice 3, index 28 steps on to 0.
        assertEquals(10, phone.number("levelIndex"));
        phone.set("levelChoice", 3);
        phone.set("levelIndex", (byte) 28);
        Phone.call(phone.canvas(), "nextRound");
        assertEquals(0, phone.number("levelIndex"));
        // With roundMode 1 the next level is random, here within 20 to 29 for levelChoice 2.
        phone.set("roundMode", (byte) 1);
        phone.set("levelChoice", 2);
        Phone.call(phone.canvas(), "nextRound");
        assertTrue(phone.number("levelIndex") >= 20 && phone.number("levelIndex") < 30);
        // With maxGames lowered to 4, this call moves to state 22, which ends the match.
        phone.set("maxGames", (byte) 4);
        Phone.call(phone.canvas(), "nextRound");
        assertEquals("the last round ends the match", 22, phone.state());
    }

    @Test
    public void sendInitDataPicksTheFirstLevel() throws Exception {
        // Each row is orderChoice, levelChoice, starting levelIndex, expected levelIndex; for
        // example levelChoice 1 from index 5 gives 6.
        int[][] cases = {{0, 2, -1, 20}, {0, 3, -1, 0}, {0, 1, 5, 6}};
        for (int[] c : cases) {
            phone.set("orderChoice", c[0]);
            phone.set("levelChoice", c[1]);
            phone.set("levelIndex", (byte) c[2]);
            Phone.call(phone.canvas(), "sendInitData");
            assertEquals(c[3], phone.number("levelIndex"));
        }
        // With orderChoice 1 the first level is random, here within 10 to 19.
        phone.set("orderChoice", 1);
        Phone.call(phone.canvas(), "sendInitData");
        assertTrue(phone.number("levelIndex") >= 10 && phone.number("levelIndex") < 20);
    }

    @Test
    public void processEventsKeepsEventsWhileDisabledAndMergesThem() throws Exception {
        // Globals is loaded through the MIDlet class loader, since its static fields belong to
        // that copy of the class.
        Class<?> globals = phone.gameClass("Globals");
        // While disabled, processEvents moves each batch into pendingEvents instead of delivering
        // it.
        Phone.set(globals, "enabled", false);
        Vector<Object> first = batch(2);
        Phone.call(globals, "processEvents", first);
        Vector<?> outgoing = (Vector<?>) Phone.get(globals, "pendingEvents");
        assertEquals(2, outgoing.size());
        Vector<Object> second = batch(3);
        Phone.call(globals, "processEvents", second);
        assertEquals(5, outgoing.size());
        // Merging empties the batch it was handed.
        assertEquals(0, second.size());
        Phone.set(globals, "enabled", true);
        // A null batch once enabled delivers what was pending.
        Phone.call(globals, "processEvents", (Object) null);
        assertEquals("delivered once enabled", 0, outgoing.size());
    }

    private static Vector<Object> batch(int size) {
        Vector<Object> events = new Vector<Object>();
        for (int i = 0; i < size; i++) {
            Hashtable<Object, Object> event = new Hashtable<Object, Object>();
            // Every event in a batch carries code 53.
            event.put("Code", new Byte((byte) 53));
            events.addElement(event);
        }
        return events;
    }

    @Test
    public void roomSlotsKeepTheSlotsAndFindTheNextPlayer() {
        // A reply with command 26 is built by hand, and RoomSlots reads its slots from
        // responseData.
        Request reply = new Request("", null, (byte) 26);
        reply.responseData.put(Globals.PLAYER_NAME_KEY, "me");
        reply.responseData.put(Globals.LIVES_KEY, 2);
        reply.responseData.put(Globals.LEVEL_KEY, 2);
        reply.responseData.put(Globals.PLAYER_KEY, 2);
        // Two players of four strings each: actor number, name and two further values; "me" is
        // actor 2.
        reply.responseData.put(Globals.VALUES_KEY, new String[] {"1", "host", "1", "0", "2", "me", "0", "0"});
        RoomSlots slots = new RoomSlots(reply, null);
        // Actor 1 is both the host and, for actor 2, the opponent.
        assertEquals(1, slots.getHostActorNr());
        assertEquals(1, slots.getOpponentActorNr());
        assertEquals("host", slots.getUserName(1));
        assertNull(slots.getUserName(7));
        Hashtable<Object, Object> left = new Hashtable<Object, Object>();
        left.put("ActorNr", 1);
        // Message 2 for actor 1 removes it, so no opponent is left.
        slots.handleMessage(2, left);
        assertEquals("alone in the room", -1, slots.getOpponentActorNr());
        Hashtable<Object, Object> joined = new Hashtable<Object, Object>();
        joined.put("ActorNr", 4);
        joined.put("Username", "late");
        joined.put("Skill", 3);
        // Message 5 adds actor 4 with skill 3.
        slots.handleMessage(5, joined);
        assertEquals(4, slots.getOpponentActorNr());
        // The skill array is grown to length 5, so index 4 can hold actor 4's skill.
        assertArrayEquals("the slots grow to the new actor", new int[] {0, 0, 0, 0, 3}, slots.slotSkills);
        // Message 3 sets roomState to 3.
        slots.handleMessage(3, left);
        assertEquals(3, slots.roomState);
    }

    @Test
    public void theSecondInvitationPageSelectsItsOwnRows() throws Exception {
        // Four rows per room give 32 rows for 8 rooms, named room0 to room7.
        String[] rows = new String[8 * 4];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = "room" + i / 4;
        }
        phone.set("invitationRows", rows);
        phone.set("pageIndex", 1);
        phone.set("selectedItem", 1);
        phone.set("state", (byte) 12);
        phone.waitFor("the list", p -> p.number("messageMode") == 7);
        // Item 1 of page 1 is room7, so the second page starts at room6.
        assertEquals("room7", phone.field("selectedItemName"));
    }
}
