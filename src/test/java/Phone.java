import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;

/**
 * Test helper: boots the built MIDlet suite in MicroEmulator's Headless host, in this JVM, and
 * drives it as a player does, with key codes and form commands. The game's classes live in the
 * MIDlet class loader, so its objects are reached by reflection.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private final Common emulator;

    private Phone(Common emulator) {
        this.emulator = emulator;
    }

    private static final File JAR = new File("target/BrickChallenge.jar").getAbsoluteFile();

    /** Starts the game with a fresh, empty record store, pointed at the given router URL. */
    public static Phone start(String routerUrl) throws Exception {
        return start(routerUrl, null, JAR);
    }

    /** Starts the game again on the record stores of an earlier run. */
    public static Phone restart(Phone earlier, String routerUrl) throws Exception {
        earlier.exit();
        return start(routerUrl, earlier.emulator.getRecordStoreManager(), JAR);
    }

    /** Starts the game from a copy of its jar in which one resource holds the given bytes. */
    public static Phone startWith(String routerUrl, String resource, byte[] data) throws Exception {
        File copy = File.createTempFile("phone", ".jar");
        copy.deleteOnExit();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(JAR));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(entry.getName().equals(resource) ? data : in.readAllBytes());
            }
        }
        return start(routerUrl, null, copy);
    }

    private static Phone start(String routerUrl, RecordStoreManager stores, File jar) throws Exception {
        File target = new File("target").getAbsoluteFile();
        String jad = new String(Files.readAllBytes(new File(target, "BrickChallenge.jad").toPath()), StandardCharsets.UTF_8)
                .replaceAll("MIDlet-Jar-URL: .*", "MIDlet-Jar-URL: " + jar.toURI())
                .replaceAll("Router-URL: .*", "Router-URL: " + routerUrl);
        File jadFile = File.createTempFile("phone", ".jad");
        jadFile.deleteOnExit();
        FileOutputStream out = new FileOutputStream(jadFile);
        out.write(jad.getBytes(StandardCharsets.UTF_8));
        out.close();
        Logger.removeAllAppenders();
        Headless host = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(host);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add(jadFile.getPath());
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (stores != null) {
            emulator.setRecordStoreManager(stores);
        }
        emulator.initMIDlet(true);
        Phone phone = new Phone(emulator);
        phone.waitFor("the main menu", new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.canvas() != null && p.state() == 0;
            }
        });
        return phone;
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** The game canvas, whatever is on screen. */
    public Object canvas() throws Exception {
        return get(midlet(), "screen");
    }

    public int state() throws Exception {
        return ((Number) get(canvas(), "state")).intValue();
    }

    public Object field(String name) throws Exception {
        return get(canvas(), name);
    }

    public int number(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    public void set(String name, Object value) throws Exception {
        set(canvas(), name, value);
    }

    /** Presses a key and returns once the host has handled it. */
    public void key(int code) throws Exception {
        onDisplay(display -> display.keyPressed(code));
    }

    /** Hands the running MIDlet's display to the action, then waits until the host has handled it. */
    private void onDisplay(Consumer<DisplayAccess> action) throws Exception {
        DisplayAccess display = display();
        action.accept(display);
        handled(display);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Returns once the host's event thread has run all that was queued on the display before (keys,
     * the paint under way), or the display is no longer the running MIDlet's: the game has ended
     * and its event thread stops without running the rest of its queue.
     */
    private void handled(DisplayAccess display) throws Exception {
        if (display == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        poll("the host's event thread", p -> done.await(50, TimeUnit.MILLISECONDS) || p.display() != display);
    }

    public void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Presses and releases a key, as a player taps it. */
    public void tap(int code) throws Exception {
        key(code);
        onDisplay(display -> display.keyReleased(code));
    }

    /** Fills the text fields of the form on screen, in order. */
    public Form fill(String... values) throws Exception {
        waitFor("a form", new Check() {
            public boolean ok(Phone p) {
                return p.current() instanceof Form;
            }
        });
        Form form = (Form) current();
        int next = 0;
        for (int i = 0; i < form.size() && next < values.length; i++) {
            Item item = form.get(i);
            if (item instanceof TextField) {
                ((TextField) item).setString(values[next++]);
            }
        }
        return form;
    }

    /** Fires a form command: 0 for the primary command (OK, Send, Register), 1 for Back. */
    public void command(int which) throws Exception {
        Form form = (Form) current();
        Command command = (Command) get(form, which == 0 ? "primaryCommand" : "cancelCommand");
        onDisplay(display -> display.commandAction(command, form));
    }

    /** Calls a method of a game object, or for a Class a static method, by name. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> start = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Reads a field, or for a Class a static field, of a game object. */
    public static Object get(Object target, String name) throws Exception {
        Field f = find(target, name);
        return f.get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Field f = find(target, name);
        f.set(target instanceof Class ? null : target, value);
    }

    private static Field find(Object target, String name) throws NoSuchFieldException {
        Class<?> start = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A game class as the MIDlet class loader holds it, for its static fields. */
    public Class<?> gameClass(String name) throws Exception {
        return Class.forName(name, true, midlet().getClass().getClassLoader());
    }

    public interface Check {
        boolean ok(Phone p) throws Exception;
    }

    public void waitFor(String what, Check check) throws Exception {
        poll(what, check);
        // A paint may have set what the check read and still be setting more.
        handled(display());
    }

    private void poll(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (check.ok(this)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public void waitForState(final int wanted) throws Exception {
        waitFor("state " + wanted, new Check() {
            public boolean ok(Phone p) throws Exception {
                return p.state() == wanted;
            }
        });
    }

    /** Shortens the poll delay, so events between two phones arrive within a fraction of a second. */
    public void fastPolling() throws Exception {
        Class<?> globals = gameClass("Globals");
        set(globals, "normalTimeout", 150);
        set(globals, "timeout", 150);
        set(globals, "nextPollTime", 0L);
    }

    /** Reads a dotted path of fields and array indexes from the canvas, e.g. "ballsActive.items.0.y". */
    public Object path(String path) throws Exception {
        Object value = canvas();
        for (String name : path.split("\\.")) {
            value = name.equals("length") ? java.lang.reflect.Array.getLength(value)
                    : name.matches("\\d+") ? java.lang.reflect.Array.get(value, Integer.parseInt(name)) : get(value, name);
        }
        return value;
    }

    /** Sets the last field of a dotted path to a number of the field's own type. */
    public void setPath(String path, String number) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? canvas() : path(path.substring(0, dot));
        Field f = find(owner, path.substring(dot + 1));
        Class<?> type = f.getType();
        f.set(owner, type == byte.class ? (Object) Byte.valueOf(number) : type == long.class ? (Object) Long.valueOf(number)
                : (Object) Integer.valueOf(number));
    }

    /** Ends the MIDlet as the Exit entry does and stops its loop, unless the game has ended already. */
    public void exit() throws Exception {
        MIDlet game = midlet();
        if (game != null && game.getClass().getName().equals("BrickoMIDlet") && canvas() != null) {
            call(game, "exitApp");
            waitFor("the game to end", p -> p.midlet() != game);
        }
    }
}
