/*
 * Checks the View, Format and Help menus and the print dialogs: status bar and line-number choices
 * that spread across tabs and survive restart, per-tab word wrap, look-and-feel switching, the
 * About and License texts, printing into a PDF folder, and Page Setup keeping only confirmed
 * choices.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.fife.ui.rtextarea.RTextScrollPane;
import org.junit.jupiter.api.Test;

class ViewTest extends Ui {
    boolean selected(String... path) throws Exception {
        // Reads the selected state of the checkbox menu item at this path.
        return edt(item(path)::isSelected);
    }

    boolean statusShown() throws Exception {
        return edt(() -> find(frame, JLabel.class, l -> l.getText().startsWith("Ln ")).isVisible());
    }

    @Test
    void statusBarFollowsTheCaretAndItsChoiceIsKept() throws Exception {
        start();
        type("ab");
        // After typing ab the caret is past two characters, hence Col 3.
        assertEquals("Ln 1, Col 3", status());
        click("View", "Status Bar");
        assertFalse(statusShown());
        restart();
        // After restart the status bar stays hidden and its menu item stays unchecked.
        assertFalse(statusShown());
        assertFalse(selected("View", "Status Bar"));
    }

    boolean lineNumbers(int tab) throws Exception {
        return edt(() -> ((RTextScrollPane) tabs().getComponentAt(tab)).getLineNumbersEnabled());
    }

    @Test
    void lineNumbersTurnOffEverywhereAndStayOff() throws Exception {
        start();
        click("File", "New Tab");
        click("View", "Line Numbers");
        // Turning line numbers off applies to every open tab, and the tab created afterwards also
        // starts without them.
        assertFalse(lineNumbers(0));
        assertFalse(lineNumbers(1));
        click("File", "New Tab");
        assertFalse(lineNumbers(2));
        restart();
        assertFalse(lineNumbers(0));
        assertFalse(selected("View", "Line Numbers"));
    }

    @Test
    void wordWrapTogglesForTheCurrentTab() throws Exception {
        start();
        click("Format", "Word Wrap");
        // The first toggle turns wrap off and the second turns it back on, so a new tab starts
        // with wrap on.
        assertFalse(edt(area()::getLineWrap));
        click("Format", "Word Wrap");
        assertTrue(edt(area()::getLineWrap));
    }

    @Test
    void lookAndFeelSwitches() throws Exception {
        start();
        try {
            click("View", "Look and Feel", "Nimbus");
            assertEquals("Nimbus", edt(() -> UIManager.getLookAndFeel().getName()));
        } finally {
            // Switching back to Metal in finally keeps later tests on Metal even when the Nimbus
            // check fails.
            click("View", "Look and Feel", "Metal");
        }
        assertEquals("Metal", edt(() -> UIManager.getLookAndFeel().getName()));
    }

    @Test
    void aboutAndLicense() throws Exception {
        start();
        click("Help", "About JNotepad");
        assertTrue(message().contains("Version 1.0"));
        click("Help", "License");
        JDialog d = dialog("License");
        String license = edt(() -> find(d, JTextArea.class, a -> true).getText());
        assertTrue(license.startsWith(" MIT License") && license.contains("Permission is hereby granted"));
        press(d, "OK");
    }

    @Test
    void printToThePdfQueue() throws Exception {
        // Files are counted in the PDF folder under the directory the HOME environment variable
        // names, before and after printing to the printer listed as PDF.
        File out = Paths.get(System.getenv("HOME"), "PDF").toFile();
        int before = out.exists() ? out.list().length : 0;
        start();
        type("printed");
        click("File", "Print...");
        press(dialog("Print"), "Cancel");
        click("File", "Print...");
        JDialog d = dialog("Print");
        pick(d, "PDF");
        press(d, "Print");
        // Waits up to 300 times 100 ms, about 30 seconds, for a new file, then 2 seconds more so
        // any further files also show before the count must be exactly one more.
        for (int i = 0; i < 300 && (!out.exists() || out.list().length == before); i++) Thread.sleep(100);
        Thread.sleep(2000);
        assertEquals(before + 1, out.list().length);
    }

    boolean landscape(JDialog d) throws Exception {
        return edt(() -> find(d, AbstractButton.class, b -> "Landscape".equals(b.getText())).isSelected());
    }

    @Test
    void pageSetupKeepsOnlyConfirmedChoices() throws Exception {
        start();
        click("File", "Page Setup...");
        JDialog d = dialog("Page Setup");
        // Landscape is chosen and confirmed with OK, so the reopened dialog must show it selected.
        press(d, "Landscape");
        press(d, "OK");
        click("File", "Page Setup...");
        d = dialog("Page Setup");
        assertTrue(landscape(d));
        press(d, "Portrait");
        // Portrait followed by Cancel must not change the kept orientation, so Landscape stays
        // selected.
        press(d, "Cancel");
        click("File", "Page Setup...");
        d = dialog("Page Setup");
        assertTrue(landscape(d));
        press(d, "Cancel");
    }
}
