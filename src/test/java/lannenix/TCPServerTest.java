/*
 * Tests a Swing TCP server window end to end: each test builds a fresh TCPServer on the event
 * dispatch thread, points its port and file fields at a free port and a temporary file, then
 * presses its buttons and checks its text fields, the file and real client sockets. Private
 * members of TCPServer are reached by reflection through field, and components are read or changed
 * through text, set, click and clickLater. A click that opens a modal dialog goes through
 * clickLater; waitForDialog then finds the dialog, and the test closes it before waiting on the
 * click's task. The quit test runs main in a child JVM so that ending the program does not end the
 * test run.
 */
package lannenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real TCPServer window: its buttons are clicked on the event dispatch thread and real
 * sockets on 127.0.0.1 are its clients. Needs a display (xvfb-run on a machine without one).
 */
public class TCPServerTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so a file written by one
     * test never shows up in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Replaced in mainShowsTheWindow by the window that main showed, so tearDown disposes that
     * one.
     */
    private TCPServer server;
    private File file;
    private int port;
    /**
     * Every socket opened through connect, so tearDown can close them all.
     */
    private final List<Socket> clients = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // invokeAndWait makes sure the window exists before the fields are set below.
        SwingUtilities.invokeAndWait(() -> server = new TCPServer());
        file = new File(folder.getRoot(), "msg.txt");
        port = freePort();
        set("tPort", String.valueOf(port));
        set("tFilename", file.getPath());
    }

    @After
    public void tearDown() throws Exception {
        // Clients are closed first; the stop click is sent even when a test never started
        // listening.
        for (Socket client : clients) {
            client.close();
        }
        click("bStopListening");
        SwingUtilities.invokeAndWait(() -> server.dispose());
    }

    @Test
    public void mainShowsTheWindow() throws Exception {
        TCPServer.main(new String[0]);
        // A one-element array lets the lambda hand back its result, since captured locals must be
        // effectively final.
        TCPServer[] shown = new TCPServer[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof TCPServer && window.isShowing()) {
                    shown[0] = (TCPServer) window;
                }
            }
            return shown[0] != null;
        });
        // The setUp window is disposed and the shown one adopted, so text reads from it and
        // tearDown disposes it.
        server.dispose();
        server = shown[0];
        assertEquals("Simple TCP Server", server.getTitle());
        // No set call reaches this window, so these are the values it starts with.
        assertEquals("60000", text("tPort"));
        assertEquals("not listening", text("tStatus"));
    }

    @Test
    public void startListeningTakesLinesFromSeveralClients() throws Exception {
        click("bStListening");
        assertEquals("listening", text("tStatus"));
        // click waits for the handler to return, so the listening socket is open before this
        // connect.
        Socket first = connect();
        // Waiting for client 1 before connecting again fixes which socket gets number 1 and which
        // gets number 2.
        waitFor(() -> text("tConsole").contains("Client 1 has been connected."));
        Socket second = connect();
        waitFor(() -> text("tConsole").contains("Client 2 has been connected."));
        send(first, "hello");
        send(second, "world");
        send(first, "_DISCONNECT");
        waitFor(() -> text("tConsole").contains("Client 1 disconnected"));
        // -1 means the server closed this socket; connect's 5 second timeout makes a hang fail
        // instead.
        assertEquals(-1, first.getInputStream().read());
        // Client 2 must still be served after client 1 has left.
        waitFor(() -> text("tConsole").contains("Client 2: world"));
        // The file is written apart from the console, so it is polled too.
        waitFor(() -> fileText().contains("Client 1 disconnected"));
        for (String shown : new String[] {text("tConsole"), fileText()}) {
            assertTrue(shown, shown.contains("Server Started Listening"));
            assertTrue(shown, shown.contains("Client 1: hello"));
            assertTrue(shown, shown.contains("Client 2: world"));
        }
    }

    @Test
    public void stopListeningClosesThePortAndRestartCountsFromOne() throws Exception {
        click("bStListening");
        Socket client = connect();
        waitFor(() -> text("tConsole").contains("Client 1 has been connected."));
        click("bStopListening");
        assertEquals("not listening", text("tStatus"));
        assertRefused();
        // A client left connected would go on writing to the closed file.
        assertEquals(-1, client.getInputStream().read());
        // endsWith shows the stop line is the last one written, with nothing after it.
        assertTrue(text("tConsole").endsWith("Server Stopped Listening"));
        assertTrue(fileText().endsWith("Server Stopped Listening"));

        click("bStListening");
        connect();
        // endsWith on this line shows the restarted session numbers its first client 1 again.
        waitFor(() -> text("tConsole").endsWith("Client 1 has been connected."));
    }

    @Test
    public void eachSessionIsAppendedToTheFile() throws Exception {
        // Existing content must survive, so each session appends rather than overwrites.
        Files.write(file.toPath(), "earlier notes\n".getBytes(StandardCharsets.UTF_8));
        click("bStListening");
        send(connect(), "one");
        waitFor(() -> fileText().contains("Client 1: one"));
        click("bStopListening");
        click("bStListening");
        send(connect(), "two");
        waitFor(() -> fileText().contains("Client 1: two"));
        String written = fileText();
        // Each indexOf starts after the previous match, so order is checked; the second "Server
        // Started Listening" is only found after "Server Stopped Listening".
        int at = 0;
        for (String expected : new String[] {"earlier notes", "Server Started Listening", "Client 1: one",
                "Server Stopped Listening", "Server Started Listening", "Client 1: two"}) {
            at = written.indexOf(expected, at);
            assertTrue(expected + " is missing or out of order in: " + written, at >= 0);
            at += expected.length();
        }
    }

    @Test
    public void clearConsoleEmptiesIt() throws Exception {
        click("bStListening");
        click("bClC");
        // Clearing while listening leaves nothing, not even the start line.
        assertEquals("", text("tConsole"));
    }

    @Test
    public void appendToFileTakesTheApprovedFileOnly() throws Exception {
        File chosen = folder.newFile("chosen.txt");
        choose(chosen, true);
        // An approved choice puts the absolute path in tFilename; the cancelled one below leaves
        // it unchanged.
        assertEquals(chosen.getAbsolutePath(), text("tFilename"));
        choose(folder.newFile("highlighted.txt"), false);
        assertEquals(chosen.getAbsolutePath(), text("tFilename"));
    }

    @Test
    public void errorsAreShownInDialogs() throws Exception {
        // Holding the port open makes the server's bind fail.
        try (ServerSocket taken = new ServerSocket(0)) {
            set("tPort", String.valueOf(taken.getLocalPort()));
            // The click shows a modal dialog, so it cannot be waited on before the dialog is
            // closed.
            FutureTask<Void> clicked = clickLater("bStListening");
            assertEquals("Could not start listening on port " + taken.getLocalPort(), closeDialog());
            clicked.get(5, TimeUnit.SECONDS);
            // After the failed start the button is enabled again and the status stays unchanged.
            assertTrue(this.<JButton>field("bStListening").isEnabled());
            assertEquals("not listening", text("tStatus"));
        }

        set("tPort", String.valueOf(port));
        // With the port restored, a start and stop must still work after the failed start.
        click("bStListening");
        click("bStopListening");
        set("tFilename", folder.getRoot().getPath());
        FutureTask<Void> clicked = clickLater("bStListening");
        // A directory cannot be opened for writing, so this start reports the file error.
        assertEquals("Could not open the file: " + folder.getRoot().getPath(), closeDialog());
        // A second dialog would keep the click from ending.
        clicked.get(5, TimeUnit.SECONDS);
        // Listening goes on without the file, and the console still shows client lines.
        assertEquals("listening", text("tStatus"));
        Socket client = connect();
        send(client, "still shown");
        // A dialog for the line would hold the client's thread before it reads the next one.
        send(client, "_DISCONNECT");
        waitFor(() -> text("tConsole").contains("Client 1: still shown"));
        waitFor(() -> text("tConsole").contains("Client 1 disconnected"));
    }

    @Test
    public void quitEndsTheProgram() throws Exception {
        // Starts the same java with the same class path, running this class's main with the port
        // and file as arguments.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), TCPServerTest.class.getName(),
                String.valueOf(port), file.getPath()).inheritIO().start();
        try {
            // main sleeps 120 seconds, so only Quit can end the child within these 20.
            assertTrue("the program still runs after Quit", child.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        } finally {
            // In finally, so a child that overran never outlives the test.
            child.destroyForcibly();
        }
        // After the child exits, nothing listens on the port any more.
        assertRefused();
    }

    /** Run by quitEndsTheProgram in a child JVM: listens on port args[0], takes a line, quits. */
    public static void main(String[] args) throws Exception {
        // No JUnit runs here, so the rule and setUp are skipped and the fields are set directly.
        TCPServerTest test = new TCPServerTest();
        SwingUtilities.invokeAndWait(() -> test.server = new TCPServer());
        test.port = Integer.parseInt(args[0]);
        test.set("tPort", args[0]);
        test.set("tFilename", args[1]);
        test.click("bStListening");
        send(test.connect(), "before quit");
        waitFor(() -> test.text("tConsole").contains("Client 1: before quit"));
        // clickLater, because the click may never return once the program ends.
        test.clickLater("bQuit");
        Thread.sleep(120000);
    }

    /**
     * Only ConnectException counts as refused; any other IOException fails the test by
     * propagating.
     */
    private void assertRefused() throws IOException {
        try {
            new Socket("127.0.0.1", port).close();
            fail("the port still accepts connections");
        } catch (ConnectException expected) {
        }
    }

    /**
     * Port 0 lets the system pick a free port; closing the socket frees it for the server.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Socket connect() throws IOException {
        Socket client = new Socket("127.0.0.1", port);
        client.setSoTimeout(5000);
        clients.add(client);
        return client;
    }

    private static void send(Socket client, String line) throws IOException {
        // The newline ends the line the server reads.
        client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        client.getOutputStream().flush();
    }

    private String fileText() throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        // getDeclaredField finds only fields declared in TCPServer itself, not inherited ones.
        Field field = TCPServer.class.getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked, so a wrong type shows as a ClassCastException where the caller
        // uses the result.
        return (T) field.get(server);
    }

    private String text(String name) throws Exception {
        return this.<JTextComponent>field(name).getText();
    }

    private void set(String name, String value) throws Exception {
        JTextField field = field(name);
        // invokeAndWait puts the text in place before the next step runs.
        SwingUtilities.invokeAndWait(() -> field.setText(value));
    }

    private void click(String name) throws Exception {
        // Times out after 5 seconds when the handler blocks, for example on a dialog.
        clickLater(name).get(5, TimeUnit.SECONDS);
    }

    /** Clicks without waiting, for a click that may show a modal dialog; the task ends with it. */
    private FutureTask<Void> clickLater(String name) throws Exception {
        JButton button = field(name);
        // Wrapping doClick in a FutureTask lets the caller wait for the click to end.
        FutureTask<Void> clicked = new FutureTask<>(button::doClick, null);
        SwingUtilities.invokeLater(clicked);
        return clicked;
    }

    /** Clicks "Append to file:", selects the file in the chooser, then approves or cancels. */
    private void choose(File selected, boolean approve) throws Exception {
        FutureTask<Void> clicked = clickLater("bAppend");
        JFileChooser chooser = waitForDialog(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(selected);
            if (approve) {
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
        });
        // Waits for the handler to finish acting on the chooser's result.
        clicked.get(5, TimeUnit.SECONDS);
    }

    private static String closeDialog() throws Exception {
        JOptionPane pane = waitForDialog(JOptionPane.class);
        // Disposing the dialog's window ends the modal call, so the click can finish; the message
        // is read afterwards.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return String.valueOf(pane.getMessage());
    }

    /** Waits for a shown dialog that holds a component of the given type, and gives that. */
    private static <T> T waitForDialog(Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                // Only the first component of the content pane is checked.
                if (window instanceof JDialog && window.isShowing()
                        && type.isInstance(((JDialog) window).getContentPane().getComponent(0))) {
                    found.add(type.cast(((JDialog) window).getContentPane().getComponent(0)));
                }
            }
            return !found.isEmpty();
        });
        // When several dialogs match, the first one found is returned.
        return found.get(0);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 5 seconds, then fails with "timed out"; an exception from
        // the condition ends the wait at once.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            Thread.sleep(20);
        }
    }
}
