/*
 * Checks game internals on one Phone booted once for the whole class and exited after the last
 * test. Most checks reach fields and methods by their names as strings through Phone's get, set,
 * call and field helpers, so renaming a game member breaks them at run time, not at compile time.
 * ObjectList is used directly. Because the game is shared and JUnit fixes no test order, state a
 * test changes, such as the highscore table, the loaded level or the state byte, stays behind for
 * the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the single-player jobs rest on, checked on the running game's own objects. */
public class RulesIT {
    private static Phone phone;

    @BeforeClass
    public static void boot() throws Exception {
        phone = Phone.start("http://localhost:1/router/");
    }

    @AfterClass
    public static void shutdown() throws Exception {
        phone.exit();
    }

    @Test
    public void paddleZonesRunFromRightToLeft() throws Exception {
        Object paddle = phone.field("paddle");
        // Pins the paddle's x at 0 before asking bounceVelocity, so the table below is read at
        // that position.
        Phone.set(paddle, "x", 0);
        // Expected values fall as the argument falls: 35 gives 3 and -20 gives -3, 10 and 5 both
        // give -1, and no argument here yields 0.
        int[] xs = {35, 30, 20, 10, 5, 0, -20};
        int[] zones = {3, 2, 1, -1, -1, -2, -3};
        for (int i = 0; i < xs.length; i++) {
            assertEquals("x " + xs[i], zones[i], ((Number) Phone.call(paddle, "bounceVelocity", xs[i])).intValue());
        }
    }

    @Test
    public void objectListKeepsItsItemsPackedInOrder() {
        ObjectList list = new ObjectList();
        for (int i = 0; i < 7; i++) {
            list.add("item" + i);
        }
        // Removing from the head and the middle of seven items leaves five. The checks below show
        // that the rest keep their add order with no gaps.
        list.remove("item0");
        list.remove("item3");
        assertEquals(5, list.count);
        assertEquals("item1", list.first());
        assertEquals("item6", list.last());
        StringBuilder seen = new StringBuilder();
        for (Enumeration<?> e = list.elements(); e.hasMoreElements();) {
            seen.append(e.nextElement()).append(' ');
        }
        assertEquals("item1 item2 item4 item5 item6 ", seen.toString());
        // After clear, first gives null and the enumeration is empty.
        list.clear();
        assertNull(list.first());
        assertFalse(list.elements().hasMoreElements());
    }

    @Test
    public void aNewScoreGoesAboveTheFirstLowerEntry() throws Exception {
        String[] table = {"a|900", "b|800", "c|700", "d|600", "e|500", "f|400", "g|300", "h|200", "i|100", "j|50"};
        // The clone keeps the literal untouched in case addScore writes into the array it is
        // given.
        phone.set("highscores", table.clone());
        // 800 ties with b|800 and goes below it, so on a tie the older entry stays first. j|50
        // falls off, and the table stays at ten.
        Phone.call(phone.canvas(), "addScore", "new", 800);
        assertArrayEquals(new String[] {"a|900", "b|800", "new|800", "c|700", "d|600", "e|500", "f|400", "g|300",
                "h|200", "i|100"}, (String[]) phone.field("highscores"));
        Phone.call(phone.canvas(), "addScore", "top", 1000);
        assertEquals("top|1000", ((String[]) phone.field("highscores"))[0]);
        // After top|1000 the table ends in h|200. 201 beats only that entry, so it takes slot 9
        // and h drops out.
        Phone.call(phone.canvas(), "addScore", "low", 201);
        assertEquals("low|201", ((String[]) phone.field("highscores"))[9]);
    }

    @Test
    public void wrapTextBreaksAtWidthAndAtBr() throws Exception {
        // boldFont is read as a static field of the FontCanvas class.
        Object font = Phone.get(phone.gameClass("FontCanvas"), "boldFont");
        String[] lines = (String[]) Phone.call(phone.canvas(), "wrapText",
                "one two three four five six seven eight <BR> nine", font, 60);
        assertTrue(lines.length > 2);
        // <BR> ends a line by itself, so nine stands alone last. Each line keeps a trailing space,
        // and the joined check below shows the <BR> token is dropped.
        assertEquals("nine ", lines[lines.length - 1]);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            // Lines are trimmed before measuring because of that trailing space, and every line
            // must fit the width of 60.
            assertTrue(line, ((Number) Phone.call(font, "stringWidth", line.trim())).intValue() <= 60);
            joined.append(line);
        }
        assertEquals("one two three four five six seven eight nine ", joined.toString());
        // A word wider than the width is kept whole on its own line rather than split.
        String[] single = (String[]) Phone.call(phone.canvas(), "wrapText", "Extraordinarily", font, 10);
        assertEquals("Extraordinarily ", single[0]);
    }

    @Test
    public void resourcesHoldBothLanguagesEveryImageAndThirtyLevels() throws Exception {
        Object texts = phone.field("texts");
        // English is loaded again last so the shared game keeps that language. The two tables
        // compared below are separate objects only if loadLanguage puts a new Hashtable in strings
        // each time.
        Phone.call(texts, "loadLanguage", "English");
        Hashtable<?, ?> english = (Hashtable<?, ?>) Phone.get(texts, "strings");
        Phone.call(texts, "loadLanguage", "Espagnol");
        Hashtable<?, ?> spanish = (Hashtable<?, ?>) Phone.get(texts, "strings");
        Phone.call(texts, "loadLanguage", "English");
        // Both languages must carry the same 134 keys, with different text for MAIN1.
        assertEquals(134, english.size());
        assertEquals(english.keySet(), spanish.keySet());
        assertNotEquals(english.get("MAIN1"), spanish.get("MAIN1"));
        assertArrayEquals(new String[] {"English", "Espagnol"}, (String[]) Phone.get(texts, "langKeys"));
        String[][] index = (String[][]) Phone.get(texts, "imageEntries");
        // Column 1 of each imageEntries row is the name getImage takes, and every one must load.
        for (String[] row : index) {
            Object image = Phone.call(texts, "getImage", row[1]);
            assertNotNull(row[1], image);
        }
        Object canvas = phone.canvas();
        // Level indexes run 0 to 29, and each must start with bricks left on a board of 225 cells,
        // which is 15 rows of 15.
        for (int i = 0; i < 30; i++) {
            Phone.call(canvas, "startLevel", (byte) i);
            Object level = phone.field("level");
            assertTrue("level " + (i + 1), ((Number) Phone.get(level, "bricksLeft")).intValue() > 0);
            assertEquals(225, ((Number) Phone.get(level, "cellCount")).intValue());
        }
        // The state goes back to 25, the value the single-player tests use to hold the loop still,
        // so the loop doesn't play the last level loaded.
        phone.set("state", (byte) 25);
    }

    @Test
    public void tileBoardMapsPointsToCellsAndFlips() throws Exception {
        Object canvas = phone.canvas();
        Phone.call(canvas, "startLevel", (byte) 0);
        phone.set("state", (byte) 25);
        Object level = phone.field("level");
        // Cells are 11 wide and 6 high with 15 per row. The point (27, 7) lies in column 2 (x 22
        // to 32) and row 1 (y 6 to 11), giving index 1 * 15 + 2 = 17.
        assertEquals(15 + 2, ((Number) Phone.call(level, "cellIndexAt", 2 * 11 + 5, 6 + 1)).intValue());
        // x 165 and y 90 lie just past the last column and the last row, so both give -1.
        assertEquals(-1, ((Number) Phone.call(level, "cellIndexAt", 15 * 11, 0)).intValue());
        assertEquals(-1, ((Number) Phone.call(level, "cellIndexAt", 0, 15 * 6)).intValue());
        Object ball = Phone.call(phone.field("ballsActive"), "first");
        // Every cell is emptied so only the brick placed next can be found.
        for (int i = 0; i < 225; i++) {
            Phone.call(level, "setBrick", i, (byte) 0, false);
        }
        Phone.call(level, "setBrick", 15 + 2, (byte) 4, true);
        assertEquals("a point in field coordinates of a sprite drawn at 6, 37", 17,
                ((Number) Phone.call(level, "brickIndexAt", 2 * 11 + 5, 6 + 1, ball)).intValue());
        // (5, 1) falls in cell 0, which is empty.
        assertEquals("an empty cell", -1, ((Number) Phone.call(level, "brickIndexAt", 5, 1, ball)).intValue());
        Phone.call(level, "flip");
        assertTrue((Boolean) Phone.get(level, "flipped"));
        // flip moves cell i to 224 - i, so the type-4 brick at 17 is now at 207.
        assertEquals(4, ((Number) Phone.call(level, "brickType", 224 - 17)).intValue());
        assertTrue((Boolean) Phone.call(level, "removeBrick", 224 - 17));
        // A second removal of the same cell reports false because it is already empty.
        assertFalse((Boolean) Phone.call(level, "removeBrick", 224 - 17));
    }
}
