/*
 * A multi-tab text editor window built on Swing and RSyntaxTextArea. Each tab is an
 * RTextScrollPane whose text area carries its TabData as a client property, so every action gets
 * its state back from the selected component. Files are read into new tabs, written back with
 * FileWriter and kept in a recent-files list. View flags and the base font persist in
 * java.util.prefs, while the recent list and the open-tab session are stored as JSON under a
 * .jnotepad folder in the user's home. The constructor builds the menu bar and status label before
 * restoreSession because restoring tabs updates both, and closing the window saves the session
 * before System.exit.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.undo.UndoManager;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * The frame owns the shared state: the tab pane, one file chooser reused by every open and save
 * dialog, the status label, the printer job and page format, and the recent-file set.
 */
public class JNotepad extends JFrame{
    private JTabbedPane tabbedPane;
    /**
     * Shared by the open, save and save-as dialogs, so its current folder and last selection carry
     * over between them; openFile and saveAsFile reset its filter each time they run.
     */
    private JFileChooser fileChooser;
    private JLabel statusLabel;
    /**
     * Read from preferences in the constructor; while it is false, updateStatusBar returns without
     * touching the label.
     */
    private boolean statusBarVisible = true;
    /**
     * Applied to each scroll pane when a tab is created, and by toggleLineNumbers to every open
     * one.
     */
    private boolean lineNumbersVisible = true;

    /**
     * One job is reused for every print, so the page format chosen in Page Setup stays in effect
     * for later prints in the same run; it is not persisted.
     */
    private PrinterJob printerJob;
    private PageFormat pageFormat;

    // recent files history
    private static final int MAX_RECENT_FILES = 10;
    /**
     * Insertion-ordered and without duplicates: the oldest entry comes first and the most recent
     * last, which is also the order the menu shows. File equality compares path names, so one file
     * reached by two different paths counts as two entries.
     */
    private LinkedHashSet<File> recentFiles = new LinkedHashSet<>();
    /**
     * Assigned in createMenuBar, and updateRecentFilesMenu dereferences it, so nothing that adds a
     * recent file may run before the menu bar is built.
     */
    private JMenu recentFilesMenu;

    // preferences keys
    private static final String PREF_STATUS_BAR_VISIBLE = "statusBarVisible";
    /**
     * Keys under the user preference node for this class's package. The constructor reads them
     * with defaults, and the toggle methods and the font dialog write them.
     */
    private static final String PREF_LINE_NUMBERS_VISIBLE = "lineNumbersVisible";
    private static final String PREF_FONT_FAMILY = "fontFamily";
    private static final String PREF_FONT_STYLE = "fontStyle";
    private static final String PREF_FONT_SIZE = "fontSize";

    // Simple persistable session representation
    private static class SessionData {
        /**
         * One saved tab, mapped to JSON by Gson through the field names. The initial values mean
         * the caret at the start and a 14-point zoom, and Gson keeps them when an entry leaves a
         * field out, because the class has a no-argument constructor.
         */
        static class TabInfo {
            String filePath;
            int caretPosition = 0;
            int fontSize = 14;
        }
        /**
         * Order matches the tab order at save time and is the order in which restoreSession
         * re-adds the tabs.
         */
        List<TabInfo> tabs = new ArrayList<>();
    }
// ================= DEFAULT FONT =================
    private static Font DEFAULT_BASE_FONT = new Font("Consolas", Font.PLAIN, 14);
    /**
     * Preferences are read first because TabData copies DEFAULT_BASE_FONT when a tab is built, so
     * the tabs restored at the end get the saved font. Example: a stored style of Font.BOLD and a
     * size of 16 give every new tab a bold 16-point base font in the stored family.
     */
    public JNotepad() {
        // load preferences
        Preferences prefs = Preferences.userNodeForPackage(JNotepad.class);
        statusBarVisible = prefs.getBoolean(PREF_STATUS_BAR_VISIBLE, true);
        lineNumbersVisible = prefs.getBoolean(PREF_LINE_NUMBERS_VISIBLE, true);
        String fontFamily = prefs.get(PREF_FONT_FAMILY, "Consolas");
        int fontStyle = prefs.getInt(PREF_FONT_STYLE, Font.PLAIN);
        int fontSize = prefs.getInt(PREF_FONT_SIZE, 14);
        DEFAULT_BASE_FONT = new Font(fontFamily, fontStyle, fontSize);

        // load recent files
        loadRecentFiles();

        setTitle("JNotepad");
        setSize(900,700);
        // Closing is left to the windowClosing handler, which leaves through System.exit only when
        // the user does not cancel; Swing's default would hide the frame even after a Cancel.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setLocationRelativeTo(null);

        // file chooser with filters for open dialogs
        fileChooser = new JFileChooser();
        // openFile and saveAsFile replace this filter each time they run, so it only shows in
        // dialogs opened before either of them, such as the save dialogs from closeTab or from
        // exit.
        FileNameExtensionFilter filter =
                new FileNameExtensionFilter("Text Files (*.txt, *.xml, *.json)", "txt", "xml", "json");
        fileChooser.setFileFilter(filter);

        // print services
        printerJob = PrinterJob.getPrinterJob();
        // Starting page format for printing; pageSetup replaces it with whatever the page dialog
        // returns.
        pageFormat = printerJob.defaultPage();

        // Runs after loadRecentFiles and before restoreSession: building the menu lists the loaded
        // recent files, and restoring tabs calls addRecentFile, which rebuilds recentFilesMenu.
        createMenuBar();

        // Scroll layout keeps the tabs on one row with arrow buttons instead of wrapping into
        // several rows when many files are open.
        tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        add(tabbedPane, BorderLayout.CENTER);
        // Switching tabs moves no caret, so the status bar is refreshed here too.
        tabbedPane.addChangeListener(e -> updateStatusBar());

        // Shows this placeholder until updateStatusBar first runs. The zero preferred width lets
        // BorderLayout stretch the label across the bottom while its height stays 22 pixels.
        statusLabel = new JLabel("Ln 1, Col 1", SwingConstants.RIGHT);
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        statusLabel.setPreferredSize(new Dimension(0, 22));
        statusLabel.setVisible(statusBarVisible);
        add(statusLabel, BorderLayout.SOUTH);

        // Both run after the tab pane and root pane exist. The close handling replaces the tab
        // pane UI, so it also comes before any tab is added.
        setupTabCloseHandling();
        setupGlobalShortcuts();

        // prompt to save unsaved changes on exit and save session
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                promptToSaveOnExit();
            }
        });

        // restore session (open tabs that existed last time); if none, open one
        restoreSession();
        // Final refresh so the label shows the selected tab's caret once all tabs are in place.
        updateStatusBar();
    }
    /**
     * Moves file to the most-recent end, trims the set to MAX_RECENT_FILES from the oldest end,
     * then persists it and rebuilds the menu. Example: with ten entries, opening an eleventh file
     * makes the size 11 and the loop drops the first entry; reopening a file already listed just
     * moves it to the end. Null or nonexistent files are ignored, which keeps unsaved names out of
     * the history.
     */
    private void addRecentFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        // Removing first is what moves an existing entry, because LinkedHashSet.add leaves an
        // element that is already present at its old position.
        recentFiles.remove(file); // remove if already there
        recentFiles.add(file);    // add to end

        // maintain max size
        while (recentFiles.size() > MAX_RECENT_FILES) {
            // Iteration starts at the oldest entry, so removing the first element drops the least
            // recently used file.
            Iterator<File> it = recentFiles.iterator();
            it.next();
            it.remove(); // remove oldest
        }

        saveRecentFiles();
        updateRecentFilesMenu();
    }

    /**
     * Reads a JSON array of path strings from recent_files.json, keeps only paths that still exist
     * and stops once ten are collected. An absent file leaves the set empty, and a read or parse
     * error is printed and keeps whatever entries were added so far. Nothing is written back here,
     * so dropped paths leave the file on disk only at the next saveRecentFiles.
     */
    private void loadRecentFiles() {
        try {
            Path recentFile = Paths.get(System.getProperty("user.home"), ".jnotepad", "recent_files.json");
            if (!Files.exists(recentFile)) return;

            // Read file content
            String json = new String(Files.readAllBytes(recentFile), StandardCharsets.UTF_8);
            Gson gson = new Gson();
            // The TypeToken hands the generic List<String> type to Gson; empty input makes
            // fromJson return null, which the check below handles.
            List<String> paths = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
            if (paths != null) {
                for (String path : paths) {
                    File f = new File(path);
                    if (f.exists()) {
                        recentFiles.add(f);
                        // Counted after adding, so at most ten entries are loaded even when the
                        // file lists more.
                        if (recentFiles.size() >= MAX_RECENT_FILES) break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole set, oldest first, as a pretty-printed JSON array of absolute paths,
     * replacing the previous file. Entries whose files have vanished are left out of the file but
     * stay in the in-memory set. Errors are only printed, so after a failed write the menu and the
     * file on disk can differ until the next save.
     */
    private void saveRecentFiles() {
        try {
            List<String> paths = new ArrayList<>();
            for (File f : recentFiles) {
                if (f.exists()) paths.add(f.getAbsolutePath());
            }

            // Created on every save, so a first run with no .jnotepad folder still writes the
            // file.
            Path configDir = Paths.get(System.getProperty("user.home"), ".jnotepad");
            Files.createDirectories(configDir);
            Path recentFile = configDir.resolve("recent_files.json");

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Files.write(recentFile, gson.toJson(paths).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the submenu from scratch, so after each call it matches recentFiles: a disabled
     * placeholder when the set is empty, otherwise one item per file in set order followed by
     * Clear History. Each item's listener captures its own File, and the next rebuild discards
     * these items anyway.
     */
    private void updateRecentFilesMenu() {
        recentFilesMenu.removeAll();
        if (recentFiles.isEmpty()) {
            JMenuItem emptyItem = new JMenuItem("(No recent files)");
            emptyItem.setEnabled(false);
            recentFilesMenu.add(emptyItem);
        } else {
            for (File file : recentFiles) {
                // Labels show the absolute path, so files with the same name in different folders
                // can be told apart.
                JMenuItem item = new JMenuItem(file.getAbsolutePath());
                item.addActionListener(e -> openFileFromHistory(file));
                recentFilesMenu.add(item);
            }
            recentFilesMenu.addSeparator();
            JMenuItem clearItem = new JMenuItem("Clear History");
            // Clearing empties both the set and the JSON file, then rebuilds the menu so only the
            // placeholder remains.
            clearItem.addActionListener(e -> {
                recentFiles.clear();
                saveRecentFiles();
                updateRecentFilesMenu();
            });
            recentFilesMenu.add(clearItem);
        }
        // Needed because the items change while the menu may already be on screen.
        recentFilesMenu.revalidate();
        recentFilesMenu.repaint();
    }

    // Open a file from recent history and ensure recent list update
    private void openFileFromHistory(File file) {
        // Opens a history entry in a new tab, or, when the file is gone, warns and removes it from
        // the set, the JSON file and the menu. Loading follows the same steps as openFile: read,
        // clear the modified and undo state, pick the syntax style, apply the theme and zoom, wrap
        // the area in a scroll pane, select it, then attach listeners. addRecentFile at the end
        // moves the entry to the recent end.
        if (!file.exists()) {
            JOptionPane.showMessageDialog(this,
                    "File not found:\n" + file.getAbsolutePath(),
                    "File Missing", JOptionPane.WARNING_MESSAGE);
            recentFiles.remove(file); // remove invalid path
            saveRecentFiles();
            updateRecentFilesMenu();
            return;
        }

        // FileReader decodes with the platform default charset, the same one FileWriter uses in
        // saveTab, so a file is read and written in that one encoding.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            TabData tab = new TabData();
            tab.file = file;
            // Loading the text is itself an undoable edit, so isModified and the undo history are
            // reset after read.
            tab.textArea.read(reader, null);
            tab.isModified = false;
            tab.undoManager.discardAllEdits();

            // The style comes from the lower-cased extension, so Data.JSON gets JSON highlighting
            // and anything other than .xml or .json is plain text.
            String name = file.getName().toLowerCase();
            if (name.endsWith(".xml")) tab.textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
            else if (name.endsWith(".json")) tab.textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JSON);
            else tab.textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);

            // The theme is loaded from a resource path inside the RSyntaxTextArea package; if
            // loading fails, the trace is printed and the tab still opens with the editor's
            // built-in colours.
            try {
                Theme theme = Theme.load(getClass().getResourceAsStream(
                        "/org/fife/ui/rsyntaxtextarea/themes/default.xml"));
                theme.apply(tab.textArea);
            } catch (Exception ex) { ex.printStackTrace(); }
            // Runs after the theme, so the tab's own font and zoom size are what the text area
            // ends up with.
            applyZoom(tab);

            // Line numbers follow the current View setting; later toggles reach this pane through
            // toggleLineNumbers.
            RTextScrollPane scroll = new RTextScrollPane(tab.textArea);
            scroll.setLineNumbersEnabled(lineNumbersVisible);
            tab.scrollPane = scroll;
            tabbedPane.addTab(file.getName(), scroll);
            tabbedPane.setSelectedComponent(scroll);
            // Listeners are attached after read, so loading the text does not set the modified
            // marker; this call also sets the client property that getTabData needs.
            setupTabListeners(tab);
            updateTabTitle(tab);
            updateStatusBar();

            addRecentFile(file); // ensure it stays in history

        } catch (IOException ex) {
            // Only I/O errors from opening or reading reach here; addTab has not run yet, so no
            // tab is added.
            JOptionPane.showMessageDialog(this,
                    "Failed to open file: " + ex.getMessage(),
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    // Restore last session tabs (if any) otherwise create one empty tab
    private void restoreSession() {
        // Reads session.json and reopens each listed file that still exists, restoring its zoom
        // size and caret. With no session file, no entry that could be opened, or an exception
        // outside a single file's read, it adds an empty tab. Tabs are added without an explicit
        // selection, and JTabbedPane selects the first tab added to an empty pane. Each restored
        // file is also pushed into the recent list.
        try {
            Path sessionFile = Paths.get(System.getProperty("user.home"), ".jnotepad", "session.json");
            if (!Files.exists(sessionFile)) {
                newTab();
                return;
            }
            String json = new String(Files.readAllBytes(sessionFile), StandardCharsets.UTF_8);
            Gson gson = new Gson();
            // Empty JSON makes Gson return null, so the loop below throws and the outer catch
            // falls back to newTab.
            SessionData session = gson.fromJson(json, SessionData.class);
            boolean restored = false;
            for (SessionData.TabInfo info : session.tabs) {
                File file = new File(info.filePath);
                // Entries for deleted or moved files are skipped silently and are gone from the
                // next saved session.
                if (!file.exists()) continue;

                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    TabData tab = new TabData();
                    tab.file = file;
                    tab.textArea.read(reader, null);
                    tab.isModified = false;
                    tab.undoManager.discardAllEdits();

                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".xml")) tab.textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
                    else if (name.endsWith(".json")) tab.textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JSON);
                    else tab.textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);

                    try {
                        Theme theme = Theme.load(getClass().getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/default.xml"));
                        theme.apply(tab.textArea);
                    } catch (Exception ex) { ex.printStackTrace(); }

                    // apply font size and caret pos
                    tab.currentFontSize = info.fontSize;
                    // A stored fontSize of 20, for example, derives a 20-point font from the
                    // family and style of the current base font.
                    applyZoom(tab);
                    try {
                        // Clamped to the document length because the file may have shrunk since
                        // the session was saved: a saved caret of 500 in a file now 120 characters
                        // long lands at 120. A negative value still throws, and the empty catch
                        // leaves the caret where read put it.
                        int pos = Math.min(info.caretPosition, tab.textArea.getDocument().getLength());
                        tab.textArea.setCaretPosition(pos);
                    } catch (Exception ignored) {}

                    RTextScrollPane scroll = new RTextScrollPane(tab.textArea);
                    scroll.setLineNumbersEnabled(lineNumbersVisible);
                    tab.scrollPane = scroll;
                    tabbedPane.addTab(file.getName(), scroll);
                    setupTabListeners(tab);
                    updateTabTitle(tab);

                    restored = true;
                    addRecentFile(file);
                } catch (IOException ignored) { }
            }

            // Also covers a session whose files have all disappeared or failed to load.
            if (!restored) {
                newTab();
            }
        } catch (Exception e) {
            e.printStackTrace();
            newTab();
        }
    }

    // Save the current session (open tabs) to disk
    private void saveSessionState() {
        // Snapshots, in tab order, every open tab that has a file, with its caret offset and
        // current zoom size, and overwrites session.json. Untitled tabs are left out, so their
        // text is not part of the session. promptToSaveOnExit calls this just before System.exit
        // and after any Save All, so tabs that were just given a file name are included.
        SessionData session = new SessionData();
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component comp = tabbedPane.getComponentAt(i);
            TabData tab = getTabData(comp);
            // Skipping a null TabData also passes over any component in the pane that is not an
            // editor scroll pane.
            if (tab == null || tab.file == null) continue;
            SessionData.TabInfo info = new SessionData.TabInfo();
            info.filePath = tab.file.getAbsolutePath();
            // A character index into the text; on restore it is clamped to the file's length at
            // that time.
            info.caretPosition = tab.textArea.getCaretPosition();
            info.fontSize = tab.currentFontSize;
            session.tabs.add(info);
        }
        try {
            Path configDir = Paths.get(System.getProperty("user.home"), ".jnotepad");
            Files.createDirectories(configDir);
            Path sessionFile = configDir.resolve("session.json");
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Files.write(sessionFile, gson.toJson(session).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Prompt user to save unsaved changes or save all on exit
    private void promptToSaveOnExit() {
        // check if any tab modified
        boolean hasUnsaved = false;
        // This first pass only checks whether any tab is modified; nothing is saved until the user
        // picks an option.
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component comp = tabbedPane.getComponentAt(i);
            TabData tab = getTabData(comp);
            if (tab != null && tab.isModified) {
                hasUnsaved = true;
                break;
            }
        }

        if (!hasUnsaved) {
            // still save session then exit
            saveSessionState();
            // No dialog appears when nothing is modified; the session is still written before the
            // JVM exits.
            System.exit(0);
            return;
        }

        // The returned choice is the option index: 0 Save All, 1 Don't Save, 2 Cancel. Closing the
        // dialog returns -1, which matches neither branch below, so it also keeps the window open.
        Object[] options = {"Save All", "Don't Save", "Cancel"};
        int choice = JOptionPane.showOptionDialog(
                this,
                "Do you want to save changes to all documents before closing?",
                "JNotepad",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[0]
        );

        // Save All goes through the tabs in order and stops at the first tab that cannot be saved;
        // tabs before it have already been written and stay saved even though the exit is called
        // off.
        if (choice == 0) { // Save All
            boolean cancelExit = false;
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                Component comp = tabbedPane.getComponentAt(i);
                TabData tab = getTabData(comp);
                if (tab == null) continue;
                if (tab.isModified) {
                    if (tab.file == null) {
                        // Untitled tabs get a save dialog with Untitled.txt suggested in the
                        // chooser's current folder.
                        fileChooser.setSelectedFile(new File("Untitled.txt"));
                        int result = fileChooser.showSaveDialog(this);
                        if (result != JFileChooser.APPROVE_OPTION) {
                            cancelExit = true;
                            break; // user canceled
                        }
                        tab.file = fileChooser.getSelectedFile();
                        String name = tab.file.getName().toLowerCase();
                        // Names without one of the three extensions get .txt appended: notes
                        // becomes notes.txt and data.csv becomes data.csv.txt, while report.XML is
                        // kept because the check uses the lower-cased name.
                        if (!name.endsWith(".txt") && !name.endsWith(".xml") && !name.endsWith(".json")) {
                            tab.file = new File(tab.file.getAbsolutePath() + ".txt");
                        }
                        saveTab(tab);
                    } else {
                        saveTab(tab);
                    }
                    // saveTab clears isModified only on success, so a failed write cancels the exit.
                    if (tab.isModified) { cancelExit = true; break; }
                }
            }
            // The session is saved only after every write succeeded, so it records the final file
            // names.
            if (!cancelExit) {
                saveSessionState();
                System.exit(0);
            }
        } else if (choice == 1) { // Don't Save
            saveSessionState();
            System.exit(0);
        }
        // choice == 2 -> Cancel -> do nothing and stay open
    }

    /**
     * Installs the basic tab UI and a mouse listener on the tab strip: a middle click closes the
     * tab under the pointer, and a right click selects it and shows a one-item Close menu.
     * indexAtLocation returns -1 over empty strip space, and that case is ignored. The popup's
     * listener captures the index at press time and closes the tab at that index when Close is
     * chosen.
     */
    private void setupTabCloseHandling() {
        tabbedPane.setUI(new BasicTabbedPaneUI());
        tabbedPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isMiddleMouseButton(e)) {
                    int index = tabbedPane.indexAtLocation(e.getX(), e.getY());
                    if (index != -1) closeTab(index);
                } else if (SwingUtilities.isRightMouseButton(e)) {
                    int index = tabbedPane.indexAtLocation(e.getX(), e.getY());
                    if (index != -1) {
                        // Selecting first makes the clicked tab the current one while its menu is
                        // open.
                        tabbedPane.setSelectedIndex(index);
                        JPopupMenu popup = new JPopupMenu();
                        JMenuItem closeItem = new JMenuItem("Close");
                        closeItem.addActionListener(ev -> closeTab(index));
                        popup.add(closeItem);
                        popup.show(tabbedPane, e.getX(), e.getY());
                    }
                }
            }
        });
    }

    /**
     * Binds keys on the root pane with WHEN_IN_FOCUSED_WINDOW, so they fire wherever focus is
     * inside the frame, mapping each stroke to a name and each name to an action. Most strokes
     * repeat the menu accelerators set in createMenuBar; the numeric-keypad plus and minus and
     * Ctrl+F4 exist only here. Actions that need a document look up the selected tab and do
     * nothing when there is none.
     */
    private void setupGlobalShortcuts() {
        JRootPane root = getRootPane();
        InputMap inputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = root.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), "newTab");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), "open");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), "save");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "saveAs");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK), "print");
        // Ctrl+W and Ctrl+F4 share one action name, so both go through closeCurrentTab and its
        // save prompt.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK), "closeTab");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.CTRL_DOWN_MASK), "closeTab");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK), "cut");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "copy");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), "paste");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "selectAll");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "find");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK), "replace");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK), "gotoLine");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_DOWN_MASK), "zoomIn");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK), "zoomIn");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK), "zoomOut");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK), "zoomOut");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK), "resetZoom");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "font");

        actionMap.put("newTab", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { newTab(); }
        });
        actionMap.put("open", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { openFile(); }
        });
        actionMap.put("save", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { saveFile(); }
        });
        actionMap.put("saveAs", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { saveAsFile(); }
        });
        actionMap.put("print", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { print(); }
        });
        actionMap.put("closeTab", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { closeCurrentTab(); }
        });
        // Steps back through the tab's own UndoManager and then sets isModified, whatever state
        // the undo returns the text to.
        actionMap.put("undo", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                TabData tab = getCurrentTab();
                if (tab != null && tab.undoManager.canUndo()) {
                    tab.undoManager.undo();
                    tab.isModified = true;
                    updateStatusBar();
                    updateTabTitle(tab);
                }
            }
        });
        actionMap.put("cut", new AbstractAction() { public void actionPerformed(ActionEvent e) {
            TabData tab = getCurrentTab(); if (tab != null) tab.textArea.cut(); } });
        actionMap.put("copy", new AbstractAction() { public void actionPerformed(ActionEvent e) {
            TabData tab = getCurrentTab(); if (tab != null) tab.textArea.copy(); } });
        actionMap.put("paste", new AbstractAction() { public void actionPerformed(ActionEvent e) {
            TabData tab = getCurrentTab(); if (tab != null) tab.textArea.paste(); } });
        actionMap.put("selectAll", new AbstractAction() { public void actionPerformed(ActionEvent e) {
            TabData tab = getCurrentTab(); if (tab != null) tab.textArea.selectAll(); } });
        actionMap.put("find", new AbstractAction() { public void actionPerformed(ActionEvent e) {
            TabData tab = getCurrentTab(); if (tab != null) showFindReplaceDialog(tab, false); } });
        actionMap.put("replace", new AbstractAction() { public void actionPerformed(ActionEvent e) {
            TabData tab = getCurrentTab(); if (tab != null) showFindReplaceDialog(tab, true); } });
        actionMap.put("gotoLine", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { goToLine(); }
        });
        actionMap.put("zoomIn", new AbstractAction() { public void actionPerformed(ActionEvent e) { zoomIn(); } });
        actionMap.put("zoomOut", new AbstractAction() { public void actionPerformed(ActionEvent e) { zoomOut(); } });
        actionMap.put("resetZoom", new AbstractAction() { public void actionPerformed(ActionEvent e) { resetZoom(); } });
        actionMap.put("font", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                TabData tab = getCurrentTab();
                if (tab != null) showFontDialog(tab);
            }
        });
    }
    /**
     * Asks for a 1-based line number, checks it against getLineCount and moves the caret to the
     * start of that line. Example: input " 12 " trims to 12 and, in a 40-line document, puts the
     * caret at getLineStartOffset(11). Cancel or blank input returns quietly; a non-integer shows
     * Invalid Input, and a value outside 1 to the line count shows the valid range. Lines are
     * document lines, not wrapped display rows.
     */
    private void goToLine() {
        TabData tab = getCurrentTab();
        if (tab == null) return;

        String input = JOptionPane.showInputDialog(this,
                "Enter line number:",
                "Go To Line",
                JOptionPane.QUESTION_MESSAGE);

        if (input == null || input.trim().isEmpty()) return; // cancelled

        try {
            int lineNumber = Integer.parseInt(input.trim());
            int totalLines = tab.textArea.getLineCount();

            if (lineNumber < 1 || lineNumber > totalLines) {
                JOptionPane.showMessageDialog(this,
                        "Line number must be between 1 and " + totalLines + ".",
                        "Invalid Line Number",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Get offset for the beginning of that line (model index, 0-based)
            int offset = tab.textArea.getLineStartOffset(lineNumber - 1);

            // Move caret and ensure visible
            tab.textArea.setCaretPosition(offset);
            // Focus goes back to the text area, so typing continues at the new caret after the
            // dialog closes.
            tab.textArea.requestFocusInWindow();

            // Scroll so the line is visible
            try {
                // modelToView can return null before the area is laid out, in which case no extra
                // scrolling is done.
                Rectangle rect = tab.textArea.modelToView(offset);
                if (rect != null) {
                    rect.y -= tab.textArea.getHeight() / 3; // keep near top
                    tab.textArea.scrollRectToVisible(rect);
                }
            } catch (Exception e) {
                // ignore; navigation still works
            }

        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this,
                    "Please enter a valid integer.",
                    "Invalid Input",
                    JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            // Reports anything else thrown by the offset or caret calls in a dialog instead of
            // letting it reach the event thread.
            JOptionPane.showMessageDialog(this,
                    "Error navigating to line: " + ex.getMessage(),
                    "Navigation Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Creates an empty untitled tab with the default base font, the theme and the current
     * line-number setting, adds it as Untitled and selects it. Selecting fires the tab pane's
     * change listener before setupTabListeners runs, so that refresh finds no TabData yet and
     * shows Ln 1, Col 1.
     */
    private void newTab() {
        TabData tab = new TabData();
        try {
            Theme theme = Theme.load(getClass().getResourceAsStream(
                    "/org/fife/ui/rsyntaxtextarea/themes/default.xml"));
            theme.apply(tab.textArea);
        } catch (Exception e) {
            e.printStackTrace();
        }
        applyZoom(tab);
        RTextScrollPane scroll = new RTextScrollPane(tab.textArea);
        scroll.setLineNumbersEnabled(lineNumbersVisible);
        tab.scrollPane = scroll;

        tabbedPane.addTab("Untitled", scroll);
        tabbedPane.setSelectedComponent(scroll);
        setupTabListeners(tab);
        // Repeated because the refresh triggered by selecting the tab ran before the TabData
        // client property existed.
        updateStatusBar();
    }

    /**
     * Closes the selected tab through closeTab; -1 means no tab is selected.
     */
    private void closeCurrentTab() {
        int index = tabbedPane.getSelectedIndex();
        if (index == -1) return;
        closeTab(index);
    }

    /**
     * Removes the tab at index, first offering Save, Don't Save or Cancel when it has unsaved
     * changes. Save on an untitled tab opens the save dialog, and cancelling it, or a failed write
     * that leaves isModified set, keeps the tab open. Don't Save returns NO_OPTION and falls
     * through to removal. When the last tab goes, an empty tab replaces it, so the pane is not
     * left empty after a close.
     */
    private void closeTab(int index) {
        Component comp = tabbedPane.getComponentAt(index);
        TabData tab = getTabData(comp);
        if (tab == null) return;
        if (tab.isModified) {
            String name = (tab.file != null) ? tab.file.getName() : "Untitled";
            Object[] options = {"Save", "Don't Save", "Cancel"};
            int result = JOptionPane.showOptionDialog(this,
                    "Do you want to save changes to \"" + name + "\"?",
                    "JNotepad",
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]);
            if (result == JOptionPane.YES_OPTION) {
                if (tab.file == null) {
                    // Unlike saveAsFile, this dialog keeps whatever filter and selection the
                    // chooser last had.
                    int saveResult = fileChooser.showSaveDialog(this);
                    if (saveResult != JFileChooser.APPROVE_OPTION) return;
                    tab.file = fileChooser.getSelectedFile();
                    String fname = tab.file.getName().toLowerCase();
                    if (!fname.endsWith(".txt") && !fname.endsWith(".xml") && !fname.endsWith(".json")) {
                        tab.file = new File(tab.file.getAbsolutePath() + ".txt");
                    }
                    saveTab(tab);
                } else saveTab(tab);
                // saveTab clears isModified only after a successful write, so a flag that is still
                // set means the save failed and the tab must stay.
                if (tab.isModified) return;
            } else if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                return;
            }
        }
        // Removing the selected tab moves the selection, which fires the change listener and
        // refreshes the status bar.
        tabbedPane.remove(index);
        if (tabbedPane.getTabCount() == 0) newTab();
        updateStatusBar();
    }

    /**
     * Returns the TabData of the selected tab, or null when no tab is selected or its listeners
     * are not attached yet.
     */
    private TabData getCurrentTab() {
        Component comp = tabbedPane.getSelectedComponent();
        return (comp != null) ? getTabData(comp) : null;
    }

    /**
     * Gets a tab's state back from its scroll pane through the tab.data client property set by
     * setupTabListeners. Any other component, or an editor whose listeners are not attached yet,
     * yields null, which every caller treats as no tab.
     */
    private TabData getTabData(Component scrollPane) {
        if (scrollPane instanceof RTextScrollPane) {
            RSyntaxTextArea area = (RSyntaxTextArea) ((RTextScrollPane) scrollPane).getTextArea();
            return (TabData) area.getClientProperty("tab.data");
        }
        return null;
    }

    /**
     * Called once per tab, after its text is loaded and its scroll pane is set. It links the
     * TabData to the text area, marks the tab modified on any document change, refreshes the
     * status bar on caret moves and installs the right-click menu.
     */
    private void setupTabListeners(TabData tab) {
        RSyntaxTextArea area = tab.textArea;
        area.putClientProperty("tab.data", tab);
        area.getDocument().addDocumentListener(new DocumentListener() {
            // Any insert or removal, including those from undo, cut, paste or replace, adds the *
            // through updateTabTitle.
            public void insertUpdate(DocumentEvent e) { tab.isModified = true; updateTabTitle(tab); }
            public void removeUpdate(DocumentEvent e) { tab.isModified = true; updateTabTitle(tab); }
            public void changedUpdate(DocumentEvent e) { tab.isModified = true; updateTabTitle(tab); }
        });
        // Caret moves include typing and clicks, so the status label follows the caret of the tab
        // being edited.
        area.addCaretListener(e -> updateStatusBar());
        setupTextPopupMenu(tab);
    }

    /**
     * Builds a right-click menu bound to this one tab, so its actions work on this tab's text area
     * directly. Go To Line is the exception: goToLine works on whichever tab is selected.
     */
    private void setupTextPopupMenu(TabData tab) {
        JPopupMenu popup = new JPopupMenu();

        JMenuItem undoItem = new JMenuItem("Undo");
        JMenuItem cutItem = new JMenuItem("Cut");
        JMenuItem copyItem = new JMenuItem("Copy");
        JMenuItem pasteItem = new JMenuItem("Paste");
        JMenuItem findItem = new JMenuItem("Find...");
        JMenuItem replaceItem = new JMenuItem("Replace...");
        JMenuItem goToLineItem = new JMenuItem("Go To Line...");
        JMenuItem selectAllItem = new JMenuItem("Select All");

        // Same undo rule as the Edit menu: steps this tab's UndoManager back and marks the tab
        // modified.
        undoItem.addActionListener(e -> { if (tab.undoManager.canUndo()) { tab.undoManager.undo(); tab.isModified = true; updateTabTitle(tab); } });
        cutItem.addActionListener(e -> tab.textArea.cut());
        copyItem.addActionListener(e -> tab.textArea.copy());
        pasteItem.addActionListener(e -> tab.textArea.paste());
        findItem.addActionListener(e -> showFindReplaceDialog(tab, false));
        replaceItem.addActionListener(e -> showFindReplaceDialog(tab, true));
        goToLineItem.addActionListener(e -> goToLine());
        selectAllItem.addActionListener(e -> tab.textArea.selectAll());

        // Enable states are refreshed only on caret events, so all items start enabled until the
        // first caret move; after that, Cut and Copy are on only while the selection is non-empty.
        tab.textArea.addCaretListener(e -> {
            boolean hasSelection = tab.textArea.getSelectionStart() != tab.textArea.getSelectionEnd();
            cutItem.setEnabled(hasSelection);
            copyItem.setEnabled(hasSelection);
            undoItem.setEnabled(tab.undoManager.canUndo());
        });

        popup.add(undoItem);
        popup.addSeparator();
        popup.add(cutItem);
        popup.add(copyItem);
        popup.add(pasteItem);
        popup.addSeparator();
        popup.add(findItem);
        popup.add(replaceItem);
        popup.add(goToLineItem);
        popup.addSeparator();
        popup.add(selectAllItem);

        tab.textArea.setComponentPopupMenu(popup);
    }


    /**
     * Finds the tab by its scroll pane and sets the title to the file name, or Untitled, with a
     * trailing * while the tab is modified: notes.txt becomes notes.txt*. Returns early while the
     * scroll pane is not in the pane yet, which is why callers add the tab first.
     */
    private void updateTabTitle(TabData tab) {
        int index = tabbedPane.indexOfComponent(tab.scrollPane);
        if (index == -1) return;
        String name = (tab.file != null) ? tab.file.getName() : "Untitled";
        String title = tab.isModified ? name + "*" : name;
        tabbedPane.setTitleAt(index, title);
    }

    /**
     * Shows the open dialog with the supported-files filter and loads the chosen file into a new
     * tab, using the same sequence as openFileFromHistory. A read error shows a message and adds
     * no tab.
     */
    private void openFile() {
        FileNameExtensionFilter filter =
                new FileNameExtensionFilter("Supported Files (*.txt, *.xml, *.json)", "txt", "xml", "json");
        fileChooser.setFileFilter(filter);
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                TabData tab = new TabData();
                tab.file = file;
                tab.textArea.read(reader, null);
                tab.isModified = false;
                tab.undoManager.discardAllEdits();
                String name = file.getName().toLowerCase();
                if (name.endsWith(".xml")) tab.textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
                else if (name.endsWith(".json")) tab.textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JSON);
                else tab.textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
                try {
                    Theme theme = Theme.load(getClass().getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/default.xml"));
                    theme.apply(tab.textArea);
                } catch (Exception ex) { ex.printStackTrace(); }
                applyZoom(tab);
                RTextScrollPane scroll = new RTextScrollPane(tab.textArea);
                scroll.setLineNumbersEnabled(lineNumbersVisible);
                tab.scrollPane = scroll;
                tabbedPane.addTab(file.getName(), scroll);
                tabbedPane.setSelectedComponent(scroll);
                setupTabListeners(tab);
                updateTabTitle(tab);
                updateStatusBar();
                addRecentFile(file); // add to recent history
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, "Failed to open file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes the selected tab to its file, or hands an untitled tab to saveAsFile to get a name.
     */
    private void saveFile() {
        TabData tab = getCurrentTab();
        if (tab == null) return;
        if (tab.file == null) {
            saveAsFile();
        } else {
            saveTab(tab);
        }
    }

    /**
     * Always asks for a name, applies the .txt fallback rule, points the tab at the chosen file
     * and saves; the title and the recent list pick up the new name through saveTab. Cancel leaves
     * the tab's file unchanged.
     */
    private void saveAsFile() {
        TabData tab = getCurrentTab();
        if (tab == null) return;
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Supported Files (*.txt, *.xml, *.json)", "txt", "xml", "json");
        fileChooser.setFileFilter(filter);
        int result = fileChooser.showSaveDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            tab.file = fileChooser.getSelectedFile();
            String name = tab.file.getName().toLowerCase();
            if (!name.endsWith(".txt") && !name.endsWith(".xml") && !name.endsWith(".json")) {
                tab.file = new File(tab.file.getAbsolutePath() + ".txt");
            }
            saveTab(tab);
        }
    }

    /**
     * Writes the whole text to tab.file with FileWriter in the platform default charset, replacing
     * the file's previous content. On success it clears the modified flag, drops the * and records
     * the file in the recent list. On an I/O error it shows a message and leaves the tab modified,
     * which closeTab and promptToSaveOnExit check. A tab with no file is left alone.
     */
    private void saveTab(TabData tab) {
        if (tab.file == null) return;
        try (FileWriter writer = new FileWriter(tab.file)) {
            writer.write(tab.textArea.getText());
            // Flushed here, so a failed write throws before the tab is marked saved.
            writer.flush();
            tab.isModified = false;
            updateTabTitle(tab);
            addRecentFile(tab.file);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Failed to save file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Builds a modal Find or Replace dialog for one tab; setVisible blocks until it closes, and
     * the buttons act on the tab while it stays open. The fields start from the tab's last search
     * term, replacement and case flag, and each button writes its values back, so reopening the
     * dialog on the same tab restores them. Replace mode adds a replacement row and the Replace
     * and Replace All buttons.
     */
    private void showFindReplaceDialog(TabData tab, boolean showReplace) {
        JDialog dialog = new JDialog(this, showReplace ? "Replace" : "Find", true);
        dialog.setLayout(new BorderLayout());

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);

        JLabel findLabel = new JLabel("Find what:");
        JTextField findField = new JTextField(20);
        // A remembered term is preselected, so typing replaces it.
        if (!tab.lastSearchTerm.isEmpty()) { findField.setText(tab.lastSearchTerm); findField.selectAll(); }

        JLabel replaceLabel = new JLabel("Replace with:");
        JTextField replaceField = new JTextField(20);
        replaceField.setText(tab.lastReplaceTerm);

        JCheckBox caseCheck = new JCheckBox("Match case");
        caseCheck.setSelected(tab.lastCaseSensitive);

        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST;
        panel.add(findLabel, gbc);
        gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; panel.add(findField, gbc);

        if (showReplace) {
            gbc.gridx = 0; gbc.gridy = 1; gbc.anchor = GridBagConstraints.WEST; panel.add(replaceLabel, gbc);
            gbc.gridx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; panel.add(replaceField, gbc);
        }

        // The checkbox row drops one row lower when the replacement row is present and spans both
        // columns.
        gbc.gridx = 0; gbc.gridy = showReplace ? 2 : 1; gbc.gridwidth = 2; gbc.fill = GridBagConstraints.NONE;
        panel.add(caseCheck, gbc);

        JButton findButton = new JButton("Find Next");
        JButton replaceButton = null;
        JButton replaceAllButton = null;
        JButton cancelButton = new JButton("Cancel");

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        if (showReplace) {
            replaceButton = new JButton("Replace");
            replaceAllButton = new JButton("Replace All");

            replaceButton.addActionListener(e -> {
                String findText = findField.getText();
                String replaceText = replaceField.getText();
                if (findText.isEmpty()) {
                    JOptionPane.showMessageDialog(dialog, "Please enter text to find.", "Find", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                tab.lastSearchTerm = findText;
                tab.lastReplaceTerm = replaceText;
                tab.lastCaseSensitive = caseCheck.isSelected();
                replaceNext(tab, findText, replaceText, tab.lastCaseSensitive);
            });

            replaceAllButton.addActionListener(e -> {
                String findText = findField.getText();
                String replaceText = replaceField.getText();
                if (findText.isEmpty()) {
                    JOptionPane.showMessageDialog(dialog, "Please enter text to find.", "Find", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                tab.lastSearchTerm = findText;
                tab.lastReplaceTerm = replaceText;
                tab.lastCaseSensitive = caseCheck.isSelected();
                int count = replaceAll(tab, findText, replaceText, tab.lastCaseSensitive);
                JOptionPane.showMessageDialog(dialog, "Replaced " + count + " occurrences.", "Replace", JOptionPane.INFORMATION_MESSAGE);
            });

            buttonPanel.add(replaceButton);
            buttonPanel.add(replaceAllButton);
        }

        findButton.addActionListener(e -> {
            String term = findField.getText();
            if (term.isEmpty()) {
                JOptionPane.showMessageDialog(dialog, "Please enter text to find.", "Find", JOptionPane.WARNING_MESSAGE);
                return;
            }
            tab.lastSearchTerm = term;
            tab.lastCaseSensitive = caseCheck.isSelected();

            boolean found = findNext(tab, term, tab.lastCaseSensitive);
            if (!found) {
                JOptionPane.showMessageDialog(dialog, "Cannot find \"" + term + "\"", "JNotepad", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        cancelButton.addActionListener(e -> dialog.dispose());

        buttonPanel.add(findButton);
        buttonPanel.add(cancelButton);

        dialog.add(panel, BorderLayout.CENTER);
        dialog.add(buttonPanel, BorderLayout.SOUTH);
        dialog.setSize(showReplace ? 450 : 350, showReplace ? 180 : 140);
        dialog.setLocationRelativeTo(this);
        // Enter in either field triggers Find Next.
        dialog.getRootPane().setDefaultButton(findButton);
        dialog.setVisible(true);
    }

    /**
     * Searches from the end of the current selection and wraps to the start of the document, then
     * selects the match and scrolls to it; with Match case off, both strings are lower-cased
     * first. Example: in "abc ABC" with 0 to 3 selected and Match case off, the search starts at 3
     * and selects 4 to 7, and the next press wraps and selects 0 to 3. Returns false when the
     * document or the term is empty or nothing matches.
     */
    private boolean findNext(TabData tab, String searchTerm, boolean caseSensitive) {
        String content = tab.textArea.getText();
        if (content.isEmpty() || searchTerm.isEmpty()) return false;

        String searchIn = caseSensitive ? content : content.toLowerCase();
        String target = caseSensitive ? searchTerm : searchTerm.toLowerCase();

        // Starting at the selection end keeps Find Next from matching the text it has just
        // selected.
        int start = tab.textArea.getSelectionEnd();
        int index = searchIn.indexOf(target, start);
        if (index == -1) {
            index = searchIn.indexOf(target, 0);
        }

        if (index != -1) {
            tab.textArea.setSelectionStart(index);
            tab.textArea.setSelectionEnd(index + searchTerm.length());
            tab.textArea.requestFocusInWindow();
            try {
                Rectangle rect = tab.textArea.modelToView(index);
                if (rect != null) tab.textArea.scrollRectToVisible(rect);
            } catch (Exception e) { }
            return true;
        }
        return false;
    }

    /**
     * Replaces the current selection when it already equals the search term under the chosen case
     * rule, then puts the caret after the inserted text. Otherwise it finds the next match and
     * replaces it at once, so one click both finds and replaces. Example: with "Foo" selected at
     * 10, a find of "foo", Match case off and replacement "bar", the selection becomes "bar" and
     * the caret goes to 13.
     */
    private void replaceNext(TabData tab, String findText, String replaceText, boolean caseSensitive) {
        int start = tab.textArea.getSelectionStart();
        int end = tab.textArea.getSelectionEnd();

        String selected = tab.textArea.getSelectedText();
        if (selected != null) {
            boolean matches = caseSensitive ? selected.equals(findText) : selected.equalsIgnoreCase(findText);
            if (matches) {
                tab.textArea.replaceSelection(replaceText);
                tab.isModified = true;
                updateTabTitle(tab);
                // With the caret after the inserted text and no selection, the next Replace click
                // searches from there instead of inside the replacement.
                tab.textArea.setCaretPosition(start + replaceText.length());
                return;
            }
        }

        // findNext wraps around, so a match before the caret is replaced when none follows it.
        if (findNext(tab, findText, caseSensitive)) {
            tab.textArea.replaceSelection(replaceText);
            tab.isModified = true;
            updateTabTitle(tab);
        }
    }

    /**
     * Rebuilds the text with every non-overlapping match replaced and sets it with one setText
     * call, returning the count shown in the dialog. Matches are found in the search copy but text
     * is copied from the original, so unmatched text keeps its case. Example: in "aaaa", replacing
     * "aa" with "X" matches at 0 and 2 and gives "XX" with count 2; in "aaa" it gives "Xa" with
     * count 1.
     */
    private int replaceAll(TabData tab, String findText, String replaceText, boolean caseSensitive) {
        String content = tab.textArea.getText();
        if (content.isEmpty() || findText.isEmpty()) return 0;

        String searchIn = caseSensitive ? content : content.toLowerCase();
        String target = caseSensitive ? findText : findText.toLowerCase();

        StringBuilder result = new StringBuilder();
        int count = 0;
        int index;
        int start = 0;

        while ((index = searchIn.indexOf(target, start)) != -1) {
            // Copies the unmatched stretch from the original content, not from the lower-cased
            // copy.
            result.append(content, start, index);
            result.append(replaceText);
            // Skipping past the whole match keeps matches from overlapping.
            start = index + findText.length();
            count++;
        }
        // Appends the tail after the last match; with no match this is the whole text.
        result.append(content.substring(start));

        // With no matches nothing is set, so the tab stays unmodified.
        if (count > 0) {
            tab.textArea.setText(result.toString());
            tab.isModified = true;
            updateTabTitle(tab);
        }
        return count;
    }

    /**
     * Opens the printer's page dialog starting from the current format and keeps the result for
     * later prints.
     */
    private void pageSetup() {
        PageFormat newFormat = printerJob.pageDialog(pageFormat);
        if (newFormat != null) pageFormat = newFormat;
    }

    private void print() {
        TabData tab = getCurrentTab();
        if (tab == null) return;
        // getPrintable(null, null) prints the text with no header or footer, using the page format
        // from Page Setup.
        printerJob.setPrintable(tab.textArea.getPrintable(null, null), pageFormat);
        // printDialog returns false on cancel, and then nothing is printed.
        if (printerJob.printDialog()) {
            try { printerJob.print(); } catch (PrinterException e) {
                JOptionPane.showMessageDialog(this, "Error printing: " + e.getMessage(), "Print Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Flips visibility, lays out the frame again so the editor takes or gives back the label's
     * space, and stores the flag for the next start.
     */
    private void toggleStatusBar() {
        statusBarVisible = !statusBarVisible;
        statusLabel.setVisible(statusBarVisible);
        revalidate();
        repaint();
        Preferences.userNodeForPackage(JNotepad.class).putBoolean(PREF_STATUS_BAR_VISIBLE, statusBarVisible);
    }

    /**
     * Applies the new setting to every open editor scroll pane at once and persists it; tabs
     * created later read lineNumbersVisible.
     */
    private void toggleLineNumbers() {
        lineNumbersVisible = !lineNumbersVisible;
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component comp = tabbedPane.getComponentAt(i);
            if (comp instanceof RTextScrollPane) {
                RTextScrollPane scroll = (RTextScrollPane) comp;
                scroll.setLineNumbersEnabled(lineNumbersVisible);
            }
        }
        Preferences.userNodeForPackage(JNotepad.class).putBoolean(PREF_LINE_NUMBERS_VISIBLE, lineNumbersVisible);
    }

    /**
     * Shows the caret of the selected tab as a 1-based line and column. Example: caret offset 15
     * on the third line, which starts at offset 10, gives line index 2 and column 5, shown as "Ln
     * 3, Col 6". Lines are document lines, so wrapped rows do not count. It is skipped while the
     * bar is hidden, and it shows "Ln 1, Col 1" when there is no tab or a lookup fails.
     */
    private void updateStatusBar() {
        if (!statusBarVisible) return;
        TabData tab = getCurrentTab();
        if (tab == null) { statusLabel.setText("Ln 1, Col 1"); return; }
        try {
            int caretPos = tab.textArea.getCaretPosition();
            int line = tab.textArea.getLineOfOffset(caretPos);
            int col = caretPos - tab.textArea.getLineStartOffset(line);
            statusLabel.setText(String.format("Ln %d, Col %d", line + 1, col + 1));
        } catch (Exception ex) {
            statusLabel.setText("Ln 1, Col 1");
        }
    }

    /**
     * Grows the selected tab's font by 2 points up to 72: 70 becomes 72, and at 72 nothing
     * changes.
     */
    private void zoomIn() {
        TabData tab = getCurrentTab();
        if (tab == null) return;
        if (tab.currentFontSize < 72) { tab.currentFontSize = Math.min(tab.currentFontSize + 2, 72); applyZoom(tab); }
    }

    /**
     * Shrinks the selected tab's font by 2 points down to 8: 9 becomes 8, and at 8 nothing
     * changes.
     */
    private void zoomOut() {
        TabData tab = getCurrentTab();
        if (tab == null) return;
        if (tab.currentFontSize > 8) { tab.currentFontSize = Math.max(tab.currentFontSize - 2, 8); applyZoom(tab); }
    }

    /**
     * Sets the size back to 14 points, whatever base size the font dialog chose.
     */
    private void resetZoom() {
        TabData tab = getCurrentTab();
        if (tab == null) return;
        tab.currentFontSize = 14; applyZoom(tab);
    }

    /**
     * Derives the displayed font from the tab's base font, keeping its family and style and using
     * currentFontSize as the size. Zoom is per tab; only the font dialog changes the base font.
     */
    private void applyZoom(TabData tab) {
        Font newFont = tab.baseFont.deriveFont((float) tab.currentFontSize);
        tab.textArea.setFont(newFont);
        updateStatusBar();
    }

    /**
     * A modal picker for the family, style and size of one tab, with a live preview, starting from
     * the text area's current font. OK sets the tab's base font and zoom size together and saves
     * the choice as the default for new tabs and for later runs; other open tabs keep their fonts.
     */
    private void showFontDialog(TabData tab) {
        JDialog fontDialog = new JDialog(this, "Font", true);
        fontDialog.setLayout(new BorderLayout());

        // Lists every font family installed on this machine.
        String[] fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        JComboBox<String> fontCombo = new JComboBox<>(fontFamilies);
        JComboBox<String> styleCombo = new JComboBox<>(new String[]{"Plain", "Bold", "Italic", "Bold Italic"});
        JComboBox<String> sizeCombo = new JComboBox<>(new String[]{"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "28", "32", "36", "48", "72"});

        Font current = tab.textArea.getFont();
        fontCombo.setSelectedItem(current.getFamily());
        sizeCombo.setSelectedItem(String.valueOf(current.getSize()));

        int style = current.getStyle();
        // Maps the Font style bits to combo indexes 0 to 3; BOLD + ITALIC equals BOLD | ITALIC
        // because the two bits do not overlap.
        if (style == Font.PLAIN) styleCombo.setSelectedIndex(0);
        else if (style == Font.BOLD) styleCombo.setSelectedIndex(1);
        else if (style == Font.ITALIC) styleCombo.setSelectedIndex(2);
        else if (style == Font.BOLD + Font.ITALIC) styleCombo.setSelectedIndex(3);

        JLabel previewLabel = new JLabel("AaBbYyZz 123");
        previewLabel.setFont(current);
        previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        previewLabel.setBorder(BorderFactory.createEtchedBorder());

        // Rebuilt from all three boxes on any change, so the preview shows the full current
        // selection.
        ActionListener updatePreview = e -> {
            String family = (String) fontCombo.getSelectedItem();
            int styleIndex = styleCombo.getSelectedIndex();
            int fontSize;
            // The size list holds only numbers, so the 12-point fallback applies only if an item
            // fails to parse.
            try { fontSize = Integer.parseInt((String) sizeCombo.getSelectedItem()); } catch (NumberFormatException ex) { fontSize = 12; }
            int fontStyle = Font.PLAIN;
            switch (styleIndex) {
                case 0: fontStyle = Font.PLAIN; break;
                case 1: fontStyle = Font.BOLD; break;
                case 2: fontStyle = Font.ITALIC; break;
                case 3: fontStyle = Font.BOLD | Font.ITALIC; break;
            }
            Font newFont = new Font(family, fontStyle, fontSize);
            previewLabel.setFont(newFont);
        };
        fontCombo.addActionListener(updatePreview);
        styleCombo.addActionListener(updatePreview);
        sizeCombo.addActionListener(updatePreview);

        JPanel topPanel = new JPanel(new GridLayout(3, 2, 5, 5));
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        topPanel.add(new JLabel("Font:")); topPanel.add(fontCombo);
        topPanel.add(new JLabel("Font style:")); topPanel.add(styleCombo);
        topPanel.add(new JLabel("Size:")); topPanel.add(sizeCombo);

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBorder(BorderFactory.createTitledBorder("Preview"));
        centerPanel.add(previewLabel, BorderLayout.CENTER);

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");

        okButton.addActionListener(e -> {
            String family = (String) fontCombo.getSelectedItem();
            int styleIndex = styleCombo.getSelectedIndex();
            int fontSize;
            try { fontSize = Integer.parseInt((String) sizeCombo.getSelectedItem()); } catch (NumberFormatException ex) { fontSize = 12; }
            int fontStyle = Font.PLAIN;
            switch (styleIndex) { case 0: fontStyle = Font.PLAIN; break;
                case 1: fontStyle = Font.BOLD; break;
                case 2: fontStyle = Font.ITALIC; break;
                case 3: fontStyle = Font.BOLD | Font.ITALIC; break; }
            // The base font and zoom size are set together; otherwise the next zoom step would
            // derive from the old size.
            tab.baseFont = new Font(family, fontStyle, fontSize);
            tab.currentFontSize = fontSize;
            tab.textArea.setFont(tab.baseFont);
            // save default preference to apply in future runs
            Preferences prefs = Preferences.userNodeForPackage(JNotepad.class);
            prefs.put(PREF_FONT_FAMILY, family);
            prefs.putInt(PREF_FONT_STYLE, fontStyle);
            prefs.putInt(PREF_FONT_SIZE, fontSize);
            // update global default used for new tabs
            DEFAULT_BASE_FONT = new Font(family, fontStyle, fontSize);
            fontDialog.dispose();
        });

        cancelButton.addActionListener(e -> fontDialog.dispose());

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttonPanel.add(okButton); buttonPanel.add(cancelButton);

        fontDialog.add(topPanel, BorderLayout.NORTH);
        fontDialog.add(centerPanel, BorderLayout.CENTER);
        fontDialog.add(buttonPanel, BorderLayout.SOUTH);

        fontDialog.setSize(400, 280);
        fontDialog.setLocationRelativeTo(this);
        fontDialog.setVisible(true);
    }

    /**
     * Builds the File, Edit, View, Format and Help menus and installs them on the frame. The
     * accelerators here repeat the root-pane bindings from setupGlobalShortcuts and call the same
     * methods. It also creates recentFilesMenu, which updateRecentFilesMenu fills from the set
     * loaded earlier.
     */
    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        // ---------- File ----------
        JMenu fileMenu = new JMenu("File");
        JMenuItem newTabItem = new JMenuItem("New Tab");
        JMenuItem openFile = new JMenuItem("Open");
        JMenuItem saveFile = new JMenuItem("Save");
        JMenuItem saveAsFile = new JMenuItem("Save As");
        JMenuItem pageSetupItem = new JMenuItem("Page Setup...");
        JMenuItem printItem = new JMenuItem("Print...");
        JMenuItem exit = new JMenuItem("Exit");

        newTabItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
        openFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
        saveFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
        saveAsFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        printItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK));

        newTabItem.addActionListener(e -> newTab());
        openFile.addActionListener(e -> openFile());
        saveFile.addActionListener(e -> saveFile());
        saveAsFile.addActionListener(e -> saveAsFile());
        pageSetupItem.addActionListener(e -> pageSetup());
        printItem.addActionListener(e -> print());
        // Exit goes through the same prompt as closing the window.
        exit.addActionListener(e -> promptToSaveOnExit());

        fileMenu.add(newTabItem);
        fileMenu.add(openFile);
        fileMenu.add(saveFile);
        fileMenu.add(saveAsFile);
        fileMenu.addSeparator();

        // Recent Files submenu
        recentFilesMenu = new JMenu("Recent Files");
        updateRecentFilesMenu();
        fileMenu.add(recentFilesMenu);

        fileMenu.addSeparator();
        fileMenu.add(pageSetupItem);
        fileMenu.add(printItem);
        fileMenu.addSeparator();
        fileMenu.add(exit);
        menuBar.add(fileMenu);

        // ---------- Edit ----------
        JMenu editMenu = new JMenu("Edit");
        JMenuItem undo = new JMenuItem("Undo");
        JMenuItem cut = new JMenuItem("Cut");
        JMenuItem copy = new JMenuItem("Copy");
        JMenuItem paste = new JMenuItem("Paste");
        JMenuItem find = new JMenuItem("Find...");
        JMenuItem replace = new JMenuItem("Replace...");
        JMenuItem goToLineItem = new JMenuItem("Go To Line...");
        JMenuItem selectAll = new JMenuItem("Select All");

        undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK));
        cut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
        copy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
        paste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
        find.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
        replace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK));
        goToLineItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK));
        selectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK));

        // Behaves like the Ctrl+Z action: it undoes on the selected tab's UndoManager and marks
        // the tab modified.
        undo.addActionListener(e -> {
            TabData tab = getCurrentTab();
            if (tab != null && tab.undoManager.canUndo()) {
                tab.undoManager.undo();
                tab.isModified = true;
                updateStatusBar();
                updateTabTitle(tab);
            }
        });

        cut.addActionListener(e -> {
            TabData tab = getCurrentTab();
            if (tab != null) tab.textArea.cut();
        });

        copy.addActionListener(e -> {
            TabData tab = getCurrentTab();
            if (tab != null) tab.textArea.copy();
        });

        paste.addActionListener(e -> {
            TabData tab = getCurrentTab();
            if (tab != null) tab.textArea.paste();
        });

        find.addActionListener(e -> {
            TabData tab = getCurrentTab();
            if (tab != null) showFindReplaceDialog(tab, false);
        });

        replace.addActionListener(e -> {
            TabData tab = getCurrentTab();
            if (tab != null) showFindReplaceDialog(tab, true);
        });

        goToLineItem.addActionListener(e -> goToLine());

        selectAll.addActionListener(e -> {
            TabData tab = getCurrentTab();
            if (tab != null) tab.textArea.selectAll();
        });

        editMenu.add(undo);
        editMenu.addSeparator();
        editMenu.add(cut);
        editMenu.add(copy);
        editMenu.add(paste);
        editMenu.add(find);
        editMenu.add(replace);
        editMenu.add(goToLineItem);
        editMenu.add(selectAll);
        menuBar.add(editMenu);

        // ---------- View ----------
        JMenu viewMenu = new JMenu("View");
        JMenuItem zoomIn = new JMenuItem("Zoom In");
        JMenuItem zoomOut = new JMenuItem("Zoom Out");
        JMenuItem resetZoom = new JMenuItem("Reset Zoom");
        // Both checkboxes start in the state read from preferences.
        JCheckBoxMenuItem statusBarToggle = new JCheckBoxMenuItem("Status Bar", statusBarVisible);
        JCheckBoxMenuItem lineNumbersToggle = new JCheckBoxMenuItem("Line Numbers", lineNumbersVisible);

        zoomIn.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_DOWN_MASK));
        zoomOut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK));
        resetZoom.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK));

        zoomIn.addActionListener(e -> zoomIn());
        zoomOut.addActionListener(e -> zoomOut());
        resetZoom.addActionListener(e -> resetZoom());

        // Setting the selection from the field keeps the check mark in step with the stored state.
        statusBarToggle.addActionListener(e -> {
            toggleStatusBar();
            statusBarToggle.setSelected(statusBarVisible);

        });
        lineNumbersToggle.addActionListener(e -> {
            toggleLineNumbers();
            lineNumbersToggle.setSelected(lineNumbersVisible);
        });

        viewMenu.add(zoomIn);
        viewMenu.add(zoomOut);
        viewMenu.add(resetZoom);
        viewMenu.addSeparator();
        viewMenu.add(statusBarToggle);
        viewMenu.add(lineNumbersToggle);
        menuBar.add(viewMenu);

        // ---------- Format ----------
        JMenu formatMenu = new JMenu("Format");
        // Starts checked to match TabData, which turns wrapping on for every new tab. The checkbox
        // holds one state, but toggling it changes only the selected tab, so other tabs keep their
        // own wrap setting.
        JCheckBoxMenuItem wordWrap = new JCheckBoxMenuItem("Word Wrap", true);
        JMenuItem fontItem = new JMenuItem("Font...");

        fontItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));

        wordWrap.addActionListener(e -> {
            TabData tab = getCurrentTab();
            if (tab != null) {
                tab.textArea.setLineWrap(wordWrap.isSelected());
                tab.textArea.setWrapStyleWord(wordWrap.isSelected());
                updateStatusBar();
            }
        });

        fontItem.addActionListener(e -> {
            TabData tab = getCurrentTab();
            if (tab != null) showFontDialog(tab);
        });

        formatMenu.add(wordWrap);
        formatMenu.add(fontItem);
        menuBar.add(formatMenu);

        // ---------- Help ----------
        JMenu helpMenu = new JMenu("Help");
        JMenuItem aboutItem = new JMenuItem("About JNotepad");
        JMenuItem licenseItem = new JMenuItem("License");

        aboutItem.addActionListener(e -> showAboutDialog());
        licenseItem.addActionListener(e -> showLicenseDialog());

        helpMenu.add(aboutItem);
        helpMenu.add(licenseItem);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);
    }

    /**
     * Adds a radio-button submenu with each installed look and feel to the View menu, marking the
     * one in use. Choosing an item switches the look and feel and refreshes the whole frame tree,
     * and a failure is shown in a dialog. The View menu is found by its label, so this must run
     * after createMenuBar, and nothing is attached if no menu has that label.
     */
    private void createLookAndFeelMenu() {
        JMenu lafMenu = new JMenu("Look and Feel");

        UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
        ButtonGroup group = new ButtonGroup();

        for (UIManager.LookAndFeelInfo lafInfo : lafs) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(lafInfo.getName());
            group.add(item);
            // Class names are compared to find the look and feel currently in use.
            if (UIManager.getLookAndFeel().getClass().getName().equals(lafInfo.getClassName())) {
                item.setSelected(true);
            }
            item.addActionListener(e -> {
                try {
                    UIManager.setLookAndFeel(lafInfo.getClassName());
                    // Refreshes every component already in the frame; windows created later get
                    // the new look when they are built.
                    SwingUtilities.updateComponentTreeUI(this);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this,
                            "Failed to change Look and Feel:\n" + ex.getMessage(),
                            "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            });
            lafMenu.add(item);
        }

        JMenuBar menuBar = getJMenuBar();
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            if ("View".equals(menuBar.getMenu(i).getText())) {
                menuBar.getMenu(i).addSeparator();
                menuBar.getMenu(i).add(lafMenu);
                break;
            }
        }
    }

    /**
     * Shows an undecorated window, centred on screen, with the logo from the classpath and an
     * indeterminate progress bar, and returns it so main can dispose it. A missing image is
     * reported on standard error.
     */
    private JWindow showSplashScreen() {
        JWindow splash = new JWindow();
        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(Color.WHITE);

        ImageIcon logoIcon = null;
        try {
            URL imgUrl = JNotepad.class.getResource("/images/logo.png");
            if (imgUrl != null) {
                logoIcon = new ImageIcon(imgUrl);
            } else {
                System.err.println("Logo not found at /images/logo.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null icon gives an empty label, so the splash still shows the progress bar.
        JLabel logoLabel = new JLabel(logoIcon, SwingConstants.CENTER);
        logoLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        content.add(logoLabel, BorderLayout.NORTH);

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
        content.add(progressBar, BorderLayout.SOUTH);

        splash.getContentPane().add(content);
        splash.pack();
        splash.setLocationRelativeTo(null);
        splash.setVisible(true);

        return splash;
    }

    /**
     * Shows fixed program information in a plain message dialog.
     */
    private void showAboutDialog() {
        String aboutText =
                "  JNotepad \n" +
                        "Version 1.0\n" +
                        "A simple multi-tab text editor built with Java Swing.\n" +
                        "Author - Alex Sample\n" +
                        "© 2025  JNotepad Team\n";
        JOptionPane.showMessageDialog(this, aboutText, "About JNotepad", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the license text read-only in a wrapped, scrollable 500 by 300 area inside a message
     * dialog.
     */
    private void showLicenseDialog() {
        String licenseText =
                " MIT License \n" +
                        " Copyright (c) 2025  JNotepad Team\n" +
                        "Permission is hereby granted, free of charge, to any person obtaining a copy\n" +
                        "of this software and associated documentation files (the \"Software\"), to deal\n" +
                        "in the Software without restriction, including without limitation the rights\n" +
                        "to use, copy, modify, merge, publish, distribute, sublicense, and/or sell\n" +
                        "copies of the Software, and to permit persons to whom the Software is\n" +
                        "furnished to do so, subject to the following conditions:\n" +
                        "The above copyright notice and this permission notice shall be included in all\n" +
                        "copies or substantial portions of the Software.\n" +
                        "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR\n" +
                        "IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY,\n" +
                        "FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE\n" +
                        "AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER\n" +
                        "LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM,\n" +
                        "OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE\n" +
                        "SOFTWARE.";

        JTextArea licenseArea = new JTextArea(licenseText);
        licenseArea.setEditable(false);
        licenseArea.setLineWrap(true);
        licenseArea.setWrapStyleWord(true);
        licenseArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

        JScrollPane scrollPane = new JScrollPane(licenseArea);
        scrollPane.setPreferredSize(new Dimension(500, 300));

        JOptionPane.showMessageDialog(this, scrollPane, "License", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Builds the frame on the event thread, which restores the session while the frame is still
     * hidden, then shows the splash. A single-shot 1.5-second Swing timer, also run on the event
     * thread, later disposes the splash, adds the look-and-feel menu and shows the frame.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JNotepad app = new JNotepad();
            JWindow splash = app.showSplashScreen();

            Timer timer = new Timer(1500, e -> {
                splash.dispose();
                app.createLookAndFeelMenu();
                app.setVisible(true);
            });
            // Without this the timer would fire every 1.5 seconds and add another Look and Feel
            // submenu each time.
            timer.setRepeats(false);
            timer.start();
        });
    }




    // ---------- TabData ----------
    private static class TabData {
        /**
         * Per-tab editor state; an instance is found again through the tab.data client property on
         * its text area.
         */
        RSyntaxTextArea textArea;
        /**
         * Set by whichever method adds the tab; updateTabTitle uses it to find the tab's index.
         */
        RTextScrollPane scrollPane;
        /**
         * Null until the tab is saved or when it was not opened from disk; tabs without a file are
         * left out of the session.
         */
        File file;
        /**
         * Set by the document and undo listeners and cleared only by a load or a successful save;
         * read by the title, close and exit prompts.
         */
        boolean isModified;
        UndoManager undoManager;
        /**
         * Supplies the family and style for zoom; its size is only a starting point, and
         * currentFontSize holds the size on screen.
         */
        Font baseFont;
        int currentFontSize;
        /**
         * Last find and replace values for this tab, used to fill in the dialog the next time it
         * opens.
         */
        String lastSearchTerm = "";
        String lastReplaceTerm = "";
        boolean lastCaseSensitive = false;

        /**
         * Sets up the editor with the shared default font and fixed editing options: the Tab key
         * inserts four spaces, code folding is on, braces and markup tags close themselves, and
         * word wrap is on. The syntax style starts as plain text, and the open paths change it by
         * extension.
         */
        public TabData() {
            textArea = new RSyntaxTextArea();
            file = null;
            isModified = false;
            undoManager = new UndoManager();
            // use persisted default base font when creating a tab
            baseFont = DEFAULT_BASE_FONT.deriveFont(DEFAULT_BASE_FONT.getSize2D());
            // The starting zoom equals the default font size, so resetZoom, which always goes to
            // 14, differs from it when the saved default is another size.
            currentFontSize = baseFont.getSize();
            textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
            textArea.setCodeFoldingEnabled(true);
            textArea.setAntiAliasingEnabled(true);
            textArea.setTabsEmulated(true);
            textArea.setTabSize(4);
            textArea.setCloseCurlyBraces(true);
            textArea.setCloseMarkupTags(true);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            // Every undoable edit is recorded and also marks the tab modified. That is why the
            // open paths clear isModified and the undo history after read().
            textArea.getDocument().addUndoableEditListener(e -> { undoManager.addEdit(e.getEdit()); isModified = true; });
            // ensure text area shows correct font
            textArea.setFont(baseFont);
        }
    }
}
