/*
 * Plays the single-player game end to end through key codes and field writes, booting a fresh
 * Phone before each test and exiting it after, so every test starts at the main menu. Menu tests
 * send keys and wait for the state byte or messageMode to reach a value. Play tests call newGame
 * and then hold to get a loaded level with the loop held in state 25, place bricks, balls or
 * pickups, then set state 24 and wait for the effect. Saved settings are read back with
 * loadRecordStore, and Phone.restart is used where a value must survive a new start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The single-player jobs, played through the MIDlet in the Headless host. */
public class SinglePlayerIT {
    /**
     * Not static: each test gets its own game, unlike RulesIT.
     */
    private Phone phone;

    @Before
    public void boot() throws Exception {
        phone = Phone.start("http://localhost:1/router/");
    }

    @After
    public void shutdown() throws Exception {
        phone.exit();
    }

    /** Main menu entry 2, then New game; returns once the ready banner is up. */
    private void newGame() throws Exception {
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        // 27 is the state the ready banner is shown in, as the new-game test asserts after the
        // same keys.
        phone.waitForState(27);
    }

    /** Closes the ready banner and holds the loop still in state 25 while a test sets up play. */
    private Object hold() throws Exception {
        phone.key(Phone.FIRE);
        // 23 is reached once the banner closes, and the test then overwrites it with 25.
        phone.waitForState(23);
        phone.set("state", (byte) 25);
        // The pause gives the running loop time to pick up state 25 before the caller starts
        // changing objects.
        Thread.sleep(100);
        return phone.field("level");
    }

    private Object level() throws Exception {
        return phone.field("level");
    }

    /**
     * level() is read on each call, so a poll keeps seeing the level that is current, even after a
     * new one loads.
     */
    private int lvl(String name) throws Exception {
        return ((Number) Phone.get(level(), name)).intValue();
    }

    private String[] store(String name, int count) throws Exception {
        // Returns count strings from the named record store; the tests look only at entry 0.
        return (String[]) Phone.call(phone.canvas(), "loadRecordStore", name, count);
    }

    @Test
    public void startShowsTheMainMenuAndItsCursorWraps() throws Exception {
        // The main menu has six entries.
        assertEquals(6, ((String[]) phone.field("currentMenu")).length);
        // The cursor starts at entry 0, so UP wraps to the last entry, 5.
        phone.key(Phone.UP);
        assertEquals(5, phone.number("selectedItem"));
        // Key code 50 moves the cursor up like UP, from 5 to 4.
        phone.key(50);
        assertEquals(4, phone.number("selectedItem"));
        // From 4, DOWN goes to 5, code 56 moves down and wraps to 0, and DOWN ends at 1.
        phone.keys(Phone.DOWN, 56, Phone.DOWN);
        assertEquals(1, phone.number("selectedItem"));
    }

    @Test
    public void newGameStartsLevelOneWithTheReadyBannerAndSavesTheDifficulty() throws Exception {
        phone.keys(Phone.DOWN, Phone.FIRE);
        // Entry 1 of the main menu opens a three-entry menu while no level has been reached.
        assertEquals("no Continue before a level is reached", 3, ((String[]) phone.field("currentMenu")).length);
        // The third entry holds the difficulty, and RIGHT raises it to 3.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals(3, phone.number("difficulty"));
        // Back on the first entry, FIRE starts the game.
        phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        phone.waitForState(27);
        assertEquals(0, phone.number("levelIndex"));
        assertEquals("Get ready!", ((Vector<?>) phone.field("messageLines")).elementAt(0));
        // The chosen difficulty 3 is saved in the Difficulty store as the text hard.
        assertEquals("hard", store("Difficulty", 1)[0]);
    }

    @Test
    public void thePaddleAcceleratesAndFireLaunchesTheBall() throws Exception {
        newGame();
        phone.key(Phone.FIRE);
        phone.waitForState(23);
        Object paddle = phone.field("paddle");
        int x = ((Number) Phone.get(paddle, "x")).intValue();
        // Code 54 is pressed and left down while the loop runs, until speed reaches 8 and x has
        // grown by more than 20.
        phone.key(54);
        phone.waitFor("the paddle at full speed", p -> ((Number) Phone.get(paddle, "speed")).intValue() == 8
                && ((Number) Phone.get(paddle, "x")).intValue() > x + 20);
        // After the tap on the same code, the paddle's speed is back to 0.
        phone.tap(54);
        assertEquals(0, ((Number) Phone.get(paddle, "speed")).intValue());
        // FIRE in state 23 launches the ball: the state moves to 24 and the ball's velocityY is
        // -1.
        phone.key(Phone.FIRE);
        assertEquals(24, phone.state());
        Object ball = Phone.call(phone.field("ballsActive"), "first");
        assertEquals(-1, ((Number) Phone.get(ball, "velocityY")).intValue());
    }

    @Test
    public void bricksBreakAndScoreByTypeAndDifficulty() throws Exception {
        newGame();
        Object level = hold();
        Object canvas = phone.canvas();
        // Cells 0 to 2 get brick types 3, 10 and 8.
        Phone.call(level, "setBrick", 0, (byte) 3, false);
        Phone.call(level, "setBrick", 1, (byte) 10, false);
        Phone.call(level, "setBrick", 2, (byte) 8, false);
        phone.set("difficulty", (byte) 3);
        phone.set("score", 0);
        // At difficulty 3 a type-3 brick scores 9 from a score of 0, and its cell empties.
        Phone.call(canvas, "hitBrick", 0);
        assertEquals(9, phone.number("score"));
        assertEquals(0, ((Number) Phone.call(level, "brickType", 0)).intValue());
        // Successive hits on a type-10 brick turn it into 9, then 11, then empty.
        byte[] chain = {9, 11, 0};
        for (byte next : chain) {
            Phone.call(canvas, "hitBrick", 1);
            assertEquals(next, ((Number) Phone.call(level, "brickType", 1)).intValue());
        }
        // A hit leaves a type-8 brick as it is.
        Phone.call(canvas, "hitBrick", 2);
        assertEquals(8, ((Number) Phone.call(level, "brickType", 2)).intValue());
    }

    @Test
    public void theBallBreaksTheBrickItFliesInto() throws Exception {
        newGame();
        Object level = hold();
        // Cell 112 is row 7, column 7.
        Phone.call(level, "setBrick", 7 * 15 + 7, (byte) 1, true);
        int before = lvl("bricksLeft");
        Object ball = Phone.call(phone.field("ballsActive"), "first");
        // x 79 lies in column 7 (77 to 87 at 11 per cell), and the ball is set below the brick,
        // moving straight up.
        Phone.set(ball, "x", 7 * 11 + 2);
        Phone.set(ball, "y", 8 * 6 + 30);
        Phone.set(ball, "velocityX", 0);
        Phone.set(ball, "velocityY", -1);
        phone.set("state", (byte) 24);
        phone.waitFor("the brick to break", p -> lvl("bricksLeft") == before - 1);
        assertEquals(0, ((Number) Phone.call(level, "brickType", 7 * 15 + 7)).intValue());
        // The hit turns velocityY from -1 to 1.
        assertEquals(1, ((Number) Phone.get(ball, "velocityY")).intValue());
    }

    @Test
    public void aLostBallCostsALifeAndPointsGiveExtraLives() throws Exception {
        newGame();
        Object level = hold();
        int lives = phone.number("lives");
        // loseLife takes exactly one life.
        Phone.call(phone.canvas(), "loseLife");
        assertEquals(lives - 1, phone.number("lives"));
        // FIRE moves past the loss, and the state is then held at 25 again for setup.
        phone.key(Phone.FIRE);
        phone.set("state", (byte) 25);
        // From 3999, breaking a type-1 brick crosses 4000. That gives the life back and moves the
        // next threshold to 8000.
        phone.set("score", 3999);
        Phone.call(level, "setBrick", 0, (byte) 1, false);
        Phone.call(phone.canvas(), "hitBrick", 0);
        assertEquals(lives, phone.number("lives"));
        assertEquals(8000, phone.number("nextLifeScore"));
    }

    @Test
    public void clearingALevelLoadsTheNextAndOffersContinue() throws Exception {
        newGame();
        Object level = hold();
        // With no bricks left, running state 24 ends the level, and the next one loads with its
        // ready banner in state 27.
        Phone.set(level, "bricksLeft", 0);
        phone.set("state", (byte) 24);
        phone.waitFor("level 2", p -> p.number("levelIndex") == 1 && p.state() == 27);
        // Reaching level index 1 saves 1 in the highestLevel store.
        assertEquals("1", store("highestLevel", 1)[0]);
        // The second entry of the pause menu leads back to the main menu, as in the pause test.
        phone.keys(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.waitForState(0);
        phone.keys(Phone.DOWN, Phone.FIRE);
        // The single-player menu now has four entries, and FIRE on the first continues at level
        // index 1.
        assertEquals("the menu with Continue", 4, ((String[]) phone.field("currentMenu")).length);
        phone.key(Phone.FIRE);
        phone.waitForState(27);
        assertEquals(1, phone.number("levelIndex"));
    }

    /**
     * A pickup is taken from the pool, given a type and moved into pickupsActive, so it is in the
     * active list when collectPickup handles it as caught.
     */
    private void collect(int type) throws Exception {
        Object pickup = Phone.call(phone.field("pickupPool"), "first");
        Phone.set(pickup, "type", (byte) type);
        Phone.call(phone.field("pickupPool"), "remove", pickup);
        Phone.call(phone.field("pickupsActive"), "add", pickup);
        Phone.call(phone.canvas(), "collectPickup", pickup);
    }

    @Test
    public void pickupsActWhenCaught() throws Exception {
        newGame();
        Object level = hold();
        // Types 0 and 1 set paddleHoldTimer and paddleWideTimer to 700.
        collect(0);
        assertEquals(700, phone.number("paddleHoldTimer"));
        collect(1);
        assertEquals(700, phone.number("paddleWideTimer"));
        // With the wide timer running, FIRE in state 24 puts one shot in shotsActive.
        phone.set("state", (byte) 24);
        phone.key(Phone.FIRE);
        assertEquals("the wide paddle shoots", 1, ((Number) Phone.get(phone.field("shotsActive"), "count")).intValue());
        phone.set("state", (byte) 25);
        // Type 2 sets fastBallTimer to 200, type 3 brings the active balls to three, and type 4
        // sets wallTimer to 350.
        collect(2);
        assertEquals(200, phone.number("fastBallTimer"));
        collect(3);
        assertEquals(3, ((Number) Phone.get(phone.field("ballsActive"), "count")).intValue());
        collect(4);
        assertEquals(350, phone.number("wallTimer"));
        // Type 6 sets scrollDirection to 1 with scrollTimer 30, and type 5 turns it to -1.
        collect(6);
        assertEquals(1, lvl("scrollDirection"));
        assertEquals(30, lvl("scrollTimer"));
        collect(5);
        assertEquals(-1, lvl("scrollDirection"));
        // Type 7 sets blinkTimer to 350, and type 9 sets shieldTimer to 90.
        collect(7);
        assertEquals(350, phone.number("blinkTimer"));
        collect(9);
        assertEquals(90, phone.number("shieldTimer"));
        // Type 8 flips the board, moves to state 27 and puts the paddle at y 6.
        collect(8);
        assertTrue((Boolean) Phone.get(level, "flipped"));
        assertEquals(27, phone.state());
        assertEquals(6, ((Number) Phone.get(phone.field("paddle"), "y")).intValue());
        // With reverseTimer at 1, the running loop flips the board back.
        phone.set("reverseTimer", 1);
        phone.set("state", (byte) 24);
        phone.waitFor("the board to flip back", p -> !(Boolean) Phone.get(level, "flipped"));
    }

    @Test
    public void gameOverWithAHighScoreKeepsTheNameInTheTableAcrossRestarts() throws Exception {
        newGame();
        hold();
        // With no lives left, a lost ball ends the game, and a score of 500 qualifies for the
        // table, which state 26 shows.
        phone.set("lives", (byte) 0);
        phone.set("score", 500);
        Phone.call(phone.canvas(), "loseLife");
        assertEquals(26, phone.state());
        phone.key(Phone.FIRE);
        // Only PLAYER is kept of the name PLAYER12, so names are cut to six characters.
        phone.fill("PLAYER12");
        phone.command(0);
        phone.waitFor("the table", p -> p.number("messageMode") == 6);
        assertEquals("PLAYER|500", ((String[]) phone.field("highscores"))[0]);
        // After a restart the entry is still first once the single-player menu is opened.
        phone = Phone.restart(phone, "http://localhost:1/router/");
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals("PLAYER|500", ((String[]) phone.field("highscores"))[0]);
    }

    @Test
    public void gameOverWithALowScoreReturnsToTheMainMenu() throws Exception {
        newGame();
        hold();
        phone.set("lives", (byte) 0);
        // A score of 0 doesn't qualify, so FIRE returns straight to the main menu.
        phone.set("score", 0);
        Phone.call(phone.canvas(), "loseLife");
        phone.key(Phone.FIRE);
        phone.waitForState(0);
        assertEquals(6, ((String[]) phone.field("currentMenu")).length);
    }

    @Test
    public void beatingTheLastLevelShowsTheCongratulations() throws Exception {
        newGame();
        Object level = hold();
        // Index 29 is the last of the thirty levels RulesIT loads, and clearing it leads to state
        // 29.
        phone.set("levelIndex", (byte) 29);
        Phone.set(level, "bricksLeft", 0);
        phone.set("state", (byte) 24);
        phone.waitForState(29);
        assertEquals(3, phone.number("difficulty"));
        // Beating the last level resets the highestLevel store to 0.
        assertEquals("0", store("highestLevel", 1)[0]);
    }

    @Test
    public void theLocalTableOpensFromTheSinglePlayerMenu() throws Exception {
        // The second entry of the single-player menu shows the local table, messageMode 6, without
        // fetching rows.
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.waitFor("the table", p -> p.number("messageMode") == 6);
        assertFalse((Boolean) phone.field("hasFetchedRows"));
        phone.key(Phone.FIRE);
        // FIRE closes the table and returns to the three-entry single-player menu.
        assertEquals(3, ((String[]) phone.field("currentMenu")).length);
    }

    @Test
    public void pauseResumesOrQuitsAndHidingTheScreenPauses() throws Exception {
        newGame();
        phone.key(Phone.FIRE);
        phone.waitForState(23);
        // RIGHT_SOFT during play pauses in state 18, and FIRE resumes to 23.
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(18, phone.state());
        phone.key(Phone.FIRE);
        assertEquals(23, phone.state());
        // hideNotify pauses the same way.
        Phone.call(phone.canvas(), "hideNotify");
        assertEquals(18, phone.state());
        // The second pause entry quits to the main menu and drops the level.
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(0, phone.state());
        assertNull(phone.field("level"));
    }

    @Test
    public void optionsAreSavedAndTheLanguageAndSoundApplyFromTheNextStart() throws Exception {
        String english = ((String[]) phone.field("mainMenu"))[0];
        // The third main-menu entry opens the options in state 19. RIGHT changes each of the three
        // options, and FIRE saves and returns.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(19, phone.state());
        phone.keys(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        assertEquals(0, phone.state());
        assertEquals("ON", store("Sound", 1)[0]);
        assertEquals("ON", store("AutoLogin", 1)[0]);
        assertEquals("Espagnol", store("Lang", 1)[0]);
        // The saved language and auto-login take effect only from the next start, so the game is
        // restarted before checking them.
        phone = Phone.restart(phone, "http://localhost:1/router/");
        assertNotEquals(english, ((String[]) phone.field("mainMenu"))[0]);
        assertTrue((Boolean) phone.field("autoLogin"));
        // playSound is called with sound 2, and the player under lifelost then reports state 0.
        Phone.call(phone.canvas(), "playSound", (byte) 2, 1, true);
        Object player = ((java.util.Hashtable<?, ?>) phone.field("soundEffects")).get("lifelost");
        assertEquals("the Sound stand-in plays", 0, ((Number) Phone.call(player, "getState")).intValue());
    }

    @Test
    public void aLanguageWhoseBlockStartsPast32KBIsRead() throws Exception {
        // lang.dat starts with a short string count and a byte language count, then one UTF name
        // and a short offset per language, then one block of count UTF key and value pairs per
        // language.
        DataInputStream in = new DataInputStream(new FileInputStream("target/classes/lang.dat"));
        int count = in.readShort();
        String[] names = new String[in.readByte()];
        for (int i = 0; i < names.length; i++) {
            names[i] = in.readUTF();
            // The stored offset is skipped because the offsets are worked out again below.
            in.readShort();
        }
        // The blocks follow the table; the first one's NOPACK text grows by 33000 spaces.
        byte[][] blocks = new byte[names.length][];
        Map<String, String> second = new HashMap<String, String>();
        for (int b = 0; b < names.length; b++) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(block);
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                String value = in.readUTF();
                writer.writeUTF(key);
                // The padded value must stay under writeUTF's limit of 65535 encoded bytes.
                writer.writeUTF(b == 0 && key.equals("NOPACK") ? value + " ".repeat(33000) : value);
                // The second block's pairs are kept unpadded to compare with what the game reads.
                if (b == 1) {
                    second.put(key, value);
                }
            }
            blocks[b] = block.toByteArray();
        }
        in.close();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeShort(count);
        out.writeByte(names.length);
        // The header is 3 bytes, and each entry takes 2 + length bytes of UTF name plus a 2-byte
        // offset. Names of 7 and 8 characters give 3 + 11 + 12 = 26. length matches the encoded
        // size only for ASCII names.
        int offset = 3;
        for (String name : names) {
            offset += 4 + name.length();
        }
        for (int b = 0; b < names.length; b++) {
            out.writeUTF(names[b]);
            // writeShort keeps the low 16 bits. The second block starts past 33000, which reads
            // back negative as a signed short, so the game must read the offset as unsigned.
            out.writeShort(offset);
            offset += blocks[b].length;
        }
        for (byte[] block : blocks) {
            out.write(block);
        }
        phone.exit();
        // The game is started again with these bytes as its lang.dat.
        phone = Phone.startWith("http://localhost:1/router/", "lang.dat", file.toByteArray());
        Object texts = phone.field("texts");
        Phone.call(texts, "loadLanguage", names[1]);
        Map<?, ?> strings = (Map<?, ?>) Phone.get(texts, "strings");
        assertEquals(second.get("MAIN1"), strings.get("MAIN1"));
        // The whole table must match the second block, not just MAIN1.
        assertTrue("every string of the second block", second.equals(strings));
    }

    @Test
    public void helpAndCreditsScrollAndCloseWithTheRightSoftKey() throws Exception {
        // The fourth main-menu entry shows the help, messageMode 12, with more than five lines.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("the help", p -> p.number("messageMode") == 12);
        assertTrue(((String[]) phone.field("shownLines")).length > 5);
        // DOWN scrolls the text by moving selectedItem to 1.
        phone.key(Phone.DOWN);
        assertEquals(1, phone.number("selectedItem"));
        phone.waitForState(3);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
        // The fifth entry shows the credits with listAnchor at 17, and RIGHT_SOFT again returns to
        // state 0.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("the credits", p -> p.number("messageMode") == 12 && p.state() == 3);
        assertEquals(17, phone.number("listAnchor"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // The canvas class is kept before exiting because running is then read from it as a static
        // field.
        Class<?> canvas = phone.canvas().getClass();
        Object game = phone.midlet();
        // UP wraps to the sixth entry, and FIRE on it ends the MIDlet, so phone.midlet() then
        // gives a different object.
        phone.keys(Phone.UP, Phone.FIRE);
        phone.waitFor("the game's MIDlet to end", p -> p.midlet() != game);
        assertFalse((Boolean) Phone.get(canvas, "running"));
    }
}
