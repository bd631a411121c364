/*
 * Base for the UI tests: it launches the program through main, finds windows and components by
 * polling, and triggers menu items, buttons and keys. Queries run on the event thread through edt
 * and wait for their result, while clicks go through later so that a modal dialog they open cannot
 * block the test thread; tests then wait for that dialog with dialog or message. frame holds the
 * window that start found and is the root for the menu, tab and status lookups, so start must run
 * before those helpers.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.junit.jupiter.api.BeforeEach;

/** Drives the real program through its public Swing surface; every test starts from a clean home. */
abstract class Ui {
    static final Path HOME = Paths.get(System.getProperty("user.home"));
    JNotepad frame;

    @BeforeEach
    void cleanHome() throws Exception {
        // Windows left from an earlier test are disposed first so waitWindow cannot match them.
        closeAll();
        Path dir = HOME.resolve(".jnotepad");
        if (Files.exists(dir)) try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their directories, since a directory must be
            // empty to be deleted.
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // Settings kept in the package's preference node are cleared too, so one test cannot see
        // another's stored choices.
        Preferences.userNodeForPackage(JNotepad.class).clear();
    }

    static void closeAll() throws Exception {
        edt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
    }

    /** Starts the program as its main does and waits for the visible frame. */
    JNotepad start() throws Exception {
        JNotepad.main(new String[0]);
        return frame = (JNotepad) waitWindow(w -> w instanceof JNotepad);
    }

    JNotepad restart() throws Exception {
        closeAll();
        return start();
    }

    static <T> T edt(Callable<T> c) throws Exception {
        // Runs directly when already on the event thread, where invokeAndWait would throw.
        if (SwingUtilities.isEventDispatchThread()) return c.call();
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> e = new AtomicReference<>();
        // Any Exception is stored and rethrown on the calling thread; an Error such as a failed
        // assertion inside c escapes, and invokeAndWait reports it wrapped in an
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> { try { r.set(c.call()); } catch (Exception x) { e.set(x); } });
        if (e.get() != null) throw e.get();
        return r.get();
    }

    static void later(Runnable r) { SwingUtilities.invokeLater(r); }

    static Window waitWindow(Predicate<Window> p) throws Exception {
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, before failing.
        for (int i = 0; i < 500; i++) {
            Window found = edt(() -> {
                Window last = null;
                // The last showing match in getWindows order is kept, which dialog relies on as
                // the newest.
                for (Window w : Window.getWindows()) if (w.isShowing() && p.test(w)) last = w;
                return last;
            });
            if (found != null) return found;
            Thread.sleep(20);
        }
        // fail throws an AssertionFailedError, so this return never yields a value.
        return fail("no such window");
    }

    /** The newest showing dialog with this title. */
    static JDialog dialog(String title) throws Exception {
        return (JDialog) waitWindow(w -> w instanceof JDialog && title.equals(((Dialog) w).getTitle()));
    }

    /** Waits for a message dialog and returns its message, closing it. */
    static String message() throws Exception {
        // Any dialog that holds a JOptionPane counts, whatever its title.
        JDialog d = (JDialog) waitWindow(w -> w instanceof JDialog && find(w, JOptionPane.class, p -> true) != null);
        JOptionPane pane = find(d, JOptionPane.class, p -> true);
        edt(() -> { d.dispose(); return null; });
        // The message is read after the dialog is disposed, through String.valueOf so a message
        // that is not a string still yields text.
        return String.valueOf(pane.getMessage());
    }

    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> p) {
        if (type.isInstance(root) && p.test(type.cast(root))) return type.cast(root);
        // A JMenu's items sit in its popup, so getMenuComponents is used to reach them; other
        // containers give their children, and plain components give none.
        Component[] kids = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component c : kids) {
            T t = find(c, type, p);
            if (t != null) return t;
        }
        return null;
    }

    /** Clicks a button of a dialog, without waiting for what it opens. */
    static void press(Container c, String text) throws Exception {
        AbstractButton b = edt(() -> find(c, AbstractButton.class, x -> text.equals(x.getText())));
        assertNotNull(b, text);
        // doClick is queued rather than run here, because an action that shows a modal dialog
        // would block until that dialog closes.
        later(b::doClick);
    }

    /** Chooses the entry shown as text in whichever combo box of the container lists it. */
    static void pick(Container c, String text) throws Exception {
        edt(() -> {
            // The first combo box in the tree that lists the text is used, so an entry shown in
            // two boxes resolves to the earlier one.
            JComboBox<?> b = find(c, JComboBox.class, x -> index(x, text) >= 0);
            assertNotNull(b, text);
            b.setSelectedIndex(index(b, text));
            return null;
        });
    }

    private static int index(JComboBox<?> b, String text) {
        // Items are compared by their String.valueOf text, so entries that are not strings, such
        // as sizes, match as 20 does in the font dialog.
        for (int i = 0; i < b.getItemCount(); i++) if (text.equals(String.valueOf(b.getItemAt(i)))) return i;
        return -1;
    }

    /** A menu item by its path from the menu bar, such as "File", "Open". */
    JMenuItem item(String... path) throws Exception {
        return edt(() -> {
            Component cur = frame.getJMenuBar();
            // Each name is searched below the previous match, so the path descends the menu tree;
            // a missing name leaves cur null, which stays null to the end, and click's
            // assertNotNull then reports the whole path.
            for (String name : path) cur = find(cur, JMenuItem.class, m -> name.equals(m.getText()));
            return (JMenuItem) cur;
        });
    }

    void click(String... path) throws Exception {
        JMenuItem m = item(path);
        assertNotNull(m, String.join(" > ", path));
        later(m::doClick);
    }

    JTabbedPane tabs() throws Exception {
        return edt(() -> find(frame, JTabbedPane.class, t -> true));
    }

    RSyntaxTextArea area() throws Exception {
        // Each tab's component is a scroll pane that wraps the editor.
        return edt(() -> (RSyntaxTextArea) ((RTextScrollPane) tabs().getSelectedComponent()).getTextArea());
    }

    String text() throws Exception {
        RSyntaxTextArea a = area();
        return edt(a::getText);
    }

    String title() throws Exception {
        JTabbedPane t = tabs();
        return edt(() -> t.getTitleAt(t.getSelectedIndex()));
    }

    String status() throws Exception {
        // The status label is the first label whose text starts with Ln.
        return edt(() -> find(frame, JLabel.class, l -> l.getText().startsWith("Ln ")).getText());
    }

    /** Types into the current text area as the keyboard does. */
    void type(String s) throws Exception {
        RSyntaxTextArea a = area();
        edt(() -> {
            // Each char is sent as a KEY_TYPED event with no key code, which the area inserts at
            // the caret; typing ab into an empty area, for example, leaves the caret at Col 3.
            for (char ch : s.toCharArray()) a.dispatchEvent(new KeyEvent(a, KeyEvent.KEY_TYPED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
            return null;
        });
    }

    /** Presses a key with modifiers on the current text area. */
    void key(int code, int modifiers) throws Exception {
        RSyntaxTextArea a = area();
        // Queued with later, since a shortcut such as Ctrl+W may open a modal prompt.
        later(() -> a.dispatchEvent(new KeyEvent(a, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
    }

    /** Picks a file in the file chooser dialog with this title and approves it. */
    static void choose(String title, File file) throws Exception {
        JFileChooser fc = find(dialog(title), JFileChooser.class, c -> true);
        // Selection and approval are queued so the test thread does not block on whatever the
        // approval triggers.
        later(() -> { fc.setSelectedFile(file); fc.approveSelection(); });
    }

    /** Opens the file through File > Open and its chooser. */
    void open(File f) throws Exception {
        click("File", "Open");
        choose("Open", f);
        // The opened file's tab must be current and titled with the file's name.
        assertEquals(f.getName(), title());
    }

    static File write(String name, String content) throws Exception {
        // Test files go under HOME/work, outside the .jnotepad folder that cleanHome wipes.
        Path p = HOME.resolve("work").resolve(name);
        Files.createDirectories(p.getParent());
        return Files.writeString(p, content).toFile();
    }
}
