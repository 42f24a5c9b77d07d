/*
 * Runs a Phone in a child JVM and drives it over the child's standard streams, one command line in
 * and one reply line out, each reply marked with '@'. The constructor launches the child with this
 * class as its main class. Its main boots the Phone, reads key, fill, command, get, set or exit
 * lines, and answers with ok, a value, or error plus the throwable. On the test side, ask writes a
 * command and reads until the '@' line, and key, get, number, waitFor and exit are built on it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: a second player in a JVM of its own, since the emulator's state is static. main
 * boots a Phone and answers one line per command read from standard input; the test side drives
 * it through the instance methods.
 */
public final class RemotePhone {
    /**
     * Waiting for the child's exit code or tidying its streams is left to exit, which destroys the
     * process.
     */
    private final Process process;
    /**
     * Writes to the child's standard input. Autoflush on println sends each command at once, which
     * ask relies on before it blocks reading the reply.
     */
    private final PrintWriter in;
    /**
     * Reads the child's standard output, with standard error merged in.
     */
    private final BufferedReader out;

    public static void main(String[] args) throws Exception {
        // args[0] is the router URL that the constructor passes as the program argument.
        Phone phone = Phone.start(args[0]);
        phone.fastPolling();
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        // Runs until standard input ends, such as when the parent's pipe closes.
        for (String line; (line = commands.readLine()) != null;) {
            // Words are split on single spaces, so a get path or set value can't contain a space.
            // fill passes every word after the first as one array.
            String[] w = line.split(" ");
            String answer = "ok";
            try {
                if (w[0].equals("key")) {
                    phone.key(Integer.parseInt(w[1]));
                } else if (w[0].equals("fill")) {
                    phone.fill(Arrays.copyOfRange(w, 1, w.length));
                } else if (w[0].equals("command")) {
                    phone.command(Integer.parseInt(w[1]));
                } else if (w[0].equals("get")) {
                    Object value = phone.path(w[1]);
                    // An array answers as its items joined by '|', so {"a","b"} gives a|b.
                    // Anything else goes through String.valueOf, so null answers null.
                    answer = value instanceof String[] ? String.join("|", (String[]) value) : String.valueOf(value);
                } else if (w[0].equals("set")) {
                    phone.setPath(w[1], w[2]);
                } else if (w[0].equals("exit")) {
                    phone.exit();
                    // The reply is printed before System.exit so the waiting ask returns instead
                    // of seeing the stream end.
                    System.out.println("@ok");
                    System.exit(0);
                }
            } catch (Throwable e) {
                answer = "error " + e;
            }
            // Newlines are flattened so every answer fits one line. The '@' prefix sets replies
            // apart from other output on the merged stream. An unknown command still answers ok.
            System.out.println("@" + answer.replace('\n', ' '));
        }
    }

    public RemotePhone(String routerUrl) throws Exception {
        List<String> command = new ArrayList<String>();
        // The child runs on the same Java installation and class path as the test, so it loads the
        // same Phone and game classes.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=true");
        command.add("-Dsun.reflect.inflationThreshold=2147483647");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("RemotePhone");
        command.add(routerUrl);
        // Merging standard error lets one reader drain both streams, so the child can't stall on a
        // full, unread error pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true);
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /** Sends one command and returns its answer; an error in the other JVM fails the test. */
    public String ask(String command) throws Exception {
        in.println(command);
        // Lines without '@' are skipped and the first '@' line is taken as this command's reply,
        // so only one command may be outstanding at a time.
        for (String line; (line = out.readLine()) != null;) {
            if (line.startsWith("@")) {
                if (line.startsWith("@error")) {
                    throw new AssertionError(command + ": " + line);
                }
                return line.substring(1);
            }
        }
        // End of stream before any reply means the child process has ended.
        throw new AssertionError("the remote phone ended");
    }

    public void key(int... codes) throws Exception {
        for (int code : codes) {
            // Each key waits for its reply, so the codes reach the remote game in order.
            ask("key " + code);
        }
    }

    public String get(String path) throws Exception {
        return ask("get " + path);
    }

    public int number(String path) throws Exception {
        // Throws NumberFormatException when the answer isn't an integer, such as null.
        return Integer.parseInt(get(path));
    }

    public void waitFor(String path, String wanted) throws Exception {
        // Polls every 50 ms for up to 20 seconds; each poll is a full round trip through ask.
        long end = System.currentTimeMillis() + 20000;
        String value = null;
        while (System.currentTimeMillis() < end) {
            if ((value = get(path)).equals(wanted)) {
                return;
            }
            Thread.sleep(50);
        }
        // The message carries the last value read, or null if no poll ran.
        throw new AssertionError("remote " + path + " stayed " + value + ", not " + wanted);
    }

    public void exit() throws Exception {
        try {
            ask("exit");
        } finally {
            // destroy runs even if ask throws, so a failed exit still stops the child.
            process.destroy();
        }
    }
}
