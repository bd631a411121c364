/*
 * Exercises the File menu: tabs and closing, syntax style chosen on open, Save and Save As, the
 * recent-files list and its JSON store, and exiting with session save and restore. Test files live
 * under HOME/work through write, while the program's own state lands in HOME/.jnotepad, which the
 * base wipes before each test. Save failures are forced through a symbolic link whose writes fail,
 * and exit is caught by a security manager so System.exit leaves the test JVM running.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import com.google.gson.Gson;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.junit.jupiter.api.Test;

class FileTest extends Ui {
    /**
     * Set by the security manager's exit hook on whatever thread calls System.exit; volatile lets
     * the event thread, where the test reads it, see that write.
     */
    static volatile boolean exited;

    int count() throws Exception {
        return edt(() -> tabs().getTabCount());
    }

    void saveAs(String name) throws Exception {
        click("File", "Save As");
        // The chooser gets HOME/work plus the bare name; the program adds any extension, as notes
        // becoming notes.txt shows.
        choose("Save", HOME.resolve("work").resolve(name).toFile());
    }

    String read(String name) throws Exception {
        return Files.readString(HOME.resolve("work").resolve(name));
    }

    /** A file on a full disk: every write to it fails. */
    File full() throws Exception {
        Path p = HOME.resolve("work/full.txt");
        // An earlier link from a previous call is removed first, because createSymbolicLink fails
        // when the path already exists.
        Files.deleteIfExists(p);
        return Files.createSymbolicLink(p, Paths.get("/dev/full")).toFile();
    }

    void closeWithCtrlW() throws Exception {
        key(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK);
    }

    @Test
    void newTabAndClose() throws Exception {
        start();
        click("File", "New Tab");
        assertEquals(2, count());
        assertEquals("Untitled", title());
        closeWithCtrlW();
        assertEquals(1, count());

        type("x");
        assertEquals("Untitled*", title());
        closeWithCtrlW();
        // Closing the only tab while it is modified asks first; Cancel keeps the tab and its text.
        press(dialog("JNotepad"), "Cancel");
        assertEquals(1, count());
        assertEquals("x", text());
        closeWithCtrlW();
        // Don't Save on the only tab leaves one fresh, empty Untitled tab rather than no tab at
        // all.
        press(dialog("JNotepad"), "Don't Save");
        assertEquals(1, count());
        assertEquals("Untitled", title());
        assertEquals("", text());
    }

    @Test
    void openChoosesTheSyntaxStyle() throws Exception {
        start();
        open(write("d.json", "{}"));
        assertEquals(SyntaxConstants.SYNTAX_STYLE_JSON, edt(area()::getSyntaxEditingStyle));
        open(write("d.xml", "<a/>"));
        assertEquals(SyntaxConstants.SYNTAX_STYLE_XML, edt(area()::getSyntaxEditingStyle));
        open(write("d.txt", "text"));
        assertEquals(SyntaxConstants.SYNTAX_STYLE_NONE, edt(area()::getSyntaxEditingStyle));
        assertEquals("text", text());
    }

    @Test
    void saveAndSaveAs() throws Exception {
        start();
        open(write("s.txt", "old"));
        type("new ");
        assertEquals("s.txt*", title());
        click("File", "Save");
        assertEquals("s.txt", title());
        assertEquals("new old", read("s.txt"));

        click("File", "New Tab");
        type("n");
        saveAs("notes");
        assertEquals("notes.txt", title());
        assertEquals("n", read("notes.txt"));
        click("File", "New Tab");
        type("{}");
        saveAs("data.json");
        assertEquals("data.json", title());
        assertEquals("{}", read("data.json"));

        // Saving as full.txt writes through the link and fails, so the tab must keep its old name
        // data.json with the modified mark.
        full();
        type("x");
        saveAs("full.txt");
        assertTrue(message().startsWith("Failed to save file"));
        assertEquals("data.json*", title());
    }

    List<String> recent() throws Exception {
        List<String> names = new ArrayList<>();
        JMenu menu = (JMenu) item("File", "Recent Files");
        // Only JMenuItem children are collected, so Clear History is listed while any other kind
        // of child is not.
        for (Component c : edt(menu::getMenuComponents)) if (c instanceof JMenuItem) names.add(((JMenuItem) c).getText());
        return names;
    }

    @Test
    void recentFiles() throws Exception {
        start();
        File a = write("a.txt", "a"), b = write("b.txt", "b");
        open(a);
        open(b);
        click("File", "New Tab");
        saveAs("c.txt");
        String c = HOME.resolve("work/c.txt").toString();
        // Entries follow the order the files were opened or saved, a, b, then c, with Clear
        // History after them; the JSON file holds the same paths without it.
        assertEquals(List.of(a.getPath(), b.getPath(), c, "Clear History"), recent());
        assertEquals(List.of(a.getPath(), b.getPath(), c),
                new Gson().fromJson(Files.readString(HOME.resolve(".jnotepad/recent_files.json")), List.class));

        click("File", "Recent Files", a.getPath());
        assertEquals("a.txt", title());
        // Five tabs are the initial one, a, b, the saved c and this second a, so reopening a file
        // already shown still adds a tab.
        assertEquals(5, count());
        assertTrue(b.delete());
        click("File", "Recent Files", b.getPath());
        assertTrue(message().startsWith("File not found:"));
        // The missing b is dropped from the list and the reopened a moves to the end, giving c
        // then a.
        assertEquals(List.of(c, a.getPath(), "Clear History"), recent());
        click("File", "Recent Files", "Clear History");
        // Clearing leaves a single placeholder entry and writes an empty JSON array to the store.
        assertEquals(List.of("(No recent files)"), recent());
        assertEquals("[]", Files.readString(HOME.resolve(".jnotepad/recent_files.json")));
    }

    @Test
    void exitSavesTheSessionAndTheNextStartRestoresIt() throws Exception {
        // The manager permits every check except exit, which it records and turns into a
        // SecurityException so System.exit cannot end the test JVM; the finally block removes it.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { exited = true; throw new SecurityException("exit"); }
        });
        try {
            start();
            File x = write("x.txt", "hello"), y = write("y.json", "{}");
            open(x);
            // Ctrl+End puts the caret at 5, the end of hello, which the restored session must
            // bring back.
            key(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK);
            open(y);
            // Zoom In applies to y's tab, which is current, so after restart that tab shows size
            // 16, two above the default 14.
            click("View", "Zoom In");
            click("File", "Exit");
            assertTrue(edt(() -> exited));
            String json = Files.readString(HOME.resolve(".jnotepad/session.json"));
            // The session names both opened files but not the initial Untitled tab.
            assertTrue(json.contains(x.getPath()) && json.contains(y.getPath()) && !json.contains("Untitled"));

            restart();
            assertEquals(2, count());
            // Restart brings back exactly the two file tabs with x selected, so the untitled tab
            // is not recreated.
            assertEquals("x.txt", title());
            assertEquals(5, edt(area()::getCaretPosition));
            edt(() -> { tabs().setSelectedIndex(1); return null; });
            assertEquals(16, edt(area()::getFont).getSize());

            exited = false;
            type("1");
            click("File", "Exit");
            // Exiting with a modified tab asks first; Cancel stops the exit and leaves y unwritten
            // on disk.
            press(dialog("JNotepad"), "Cancel");
            assertFalse(edt(() -> exited));
            assertEquals("{}", Files.readString(y.toPath()));
            click("File", "Exit");
            press(dialog("JNotepad"), "Save All");
            assertTrue(edt(() -> exited));
            // Save All wrote the typed 1 before {}, so the caret in the restored y tab sat at
            // position 0.
            assertEquals("1{}", Files.readString(y.toPath()));

            exited = false;
            click("File", "New Tab");
            type("2");
            click("File", "Exit");
            press(dialog("JNotepad"), "Save All");
            // Save All on an untitled tab asks for a file; choosing the failing link makes that
            // save fail, and the failed save must stop the exit.
            choose("Save", full());
            assertTrue(message().startsWith("Failed to save file"));
            assertFalse(edt(() -> exited));
        } finally {
            System.setSecurityManager(null);
        }
    }
}
