package jalverix;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Runs the program as a user does: Main.main opens the dialog, a button is clicked, and every
 * message dialog and file chooser that comes up is answered.
 */
final class Gui {

    static final String[] BUTTONS = {"CreateAndInsertButton", "ReadAndModifyButton", "ReadAndExportButton",
        "ReadSingleFieldButton", "DeleteSingleFieldButton", "RegisterButton"};

    final NewJDialog dialog;
    final Thread main;
    final Path dir;
    /** The filters that the last file chooser offered, the selected one first. */
    final List<String> filters = new ArrayList<>();
    /** For each message of the last click, the size of the image that the window showed with it. */
    final List<String> images = new ArrayList<>();

    /** Starts the program in a new folder that holds a copy of the project's input/, sample.nist included or not. */
    Gui(boolean withSample) throws Exception {
        dir = Files.createTempDirectory("jalverix");
        Files.createDirectory(dir.resolve("input"));
        try (var files = Files.list(Path.of("input"))) {
            for (Path f : (Iterable<Path>) files::iterator)
                if (withSample || !f.getFileName().toString().equals("sample.nist"))
                    Files.copy(f, dir.resolve("input").resolve(f.getFileName()));
        }
        System.setProperty("user.dir", dir.toString());
        main = new Thread(() -> Main.main(new String[0]));
        main.setDaemon(true);
        main.start();
        dialog = waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof NewJDialog && w.isShowing())
                    return (NewJDialog) w;
            return null;
        });
        // a click must come after Main.main's thread has handed the dialog's modal loop to the event thread
        waitFor(() -> main.getState() == Thread.State.WAITING && Arrays.stream(main.getStackTrace())
            .anyMatch(e -> e.getClassName().equals("java.awt.WaitDispatchSupport")) ? main : null);
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    static <T> T waitFor(Probe<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T found = onEdt(probe);
            if (found != null)
                return found;
        }
        return fail("timed out");
    }

    static <T> T onEdt(Probe<T> probe) throws Exception {
        List<T> result = new ArrayList<>();
        List<Exception> error = new ArrayList<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.add(probe.get());
            } catch (Exception e) {
                error.add(e);
            }
        });
        if (!error.isEmpty())
            throw error.get(0);
        return result.get(0);
    }

    static <T extends Component> T find(Component c, Class<T> kind, String name) {
        if (kind.isInstance(c) && (name == null || name.equals(c.getName())))
            return kind.cast(c);
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T found = find(child, kind, name);
            if (found != null)
                return found;
        }
        return null;
    }

    JButton button(String name) {
        return find(dialog, JButton.class, name);
    }

    /**
     * Clicks a button and answers what comes up until its handler returns: the file chooser with
     * the file given, each message dialog with OK. Returns the messages in the order shown.
     */
    List<String> click(String name, File choice) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        EventQueue.invokeLater(() -> {
            try {
                button(name).doClick();
            } finally {
                done.countDown();
            }
        });
        List<String> messages = new ArrayList<>();
        images.clear();
        for (long end = System.currentTimeMillis() + 120000; !done.await(20, TimeUnit.MILLISECONDS); ) {
            assertTrue(System.currentTimeMillis() < end, "the handler did not return");
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class, null) : null;
                    JFileChooser chooser = w.isShowing() ? find(w, JFileChooser.class, null) : null;
                    if (pane != null) {
                        messages.add(String.valueOf(pane.getMessage()));
                        Icon icon = find(dialog, JLabel.class, "jLabel1").getIcon();
                        images.add(icon == null ? "" : icon.getIconWidth() + "x" + icon.getIconHeight());
                        pane.setValue(JOptionPane.OK_OPTION);
                    } else if (chooser != null) {
                        filters.clear();
                        filters.add(chooser.getFileFilter().getDescription());
                        for (FileFilter f : chooser.getChoosableFileFilters())
                            filters.add(f.getDescription());
                        chooser.setSelectedFile(choice);
                        chooser.approveSelection();
                    }
                }
                return null;
            });
        }
        return messages;
    }

    boolean allEnabled() throws Exception {
        return onEdt(() -> {
            for (String b : BUTTONS)
                if (!button(b).isEnabled())
                    return false;
            return true;
        });
    }

    Path output(String name) {
        return dir.resolve("output").resolve(name);
    }

    /** Closes the dialog as its close box does and waits for Main.main to return. */
    void close() throws Exception {
        EventQueue.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        main.join(10000);
        System.setProperty("user.dir", Path.of("").toAbsolutePath().toString());
    }

    static byte[] bytes(String input) throws IOException {
        return Files.readAllBytes(Path.of("input", input));
    }
}
