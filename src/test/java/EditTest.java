/*
 * Checks the Edit menu and the text area's popup menu by driving the running editor through the
 * menu paths and key events that the Ui base supplies. Each test calls start first, so the frame
 * and its single tab exist before any query runs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Test;

class EditTest extends Ui {
    @Test
    void undoTakesBackOnlyWhatTheUserDid() throws Exception {
        start();
        open(write("notes.txt", "one\ntwo\n"));
        // Undo right after opening must leave both the loaded text and the unmarked title, so
        // loading a file is not an undoable user edit.
        click("Edit", "Undo");
        assertEquals("one\ntwo\n", text());
        assertEquals("notes.txt", title());

        type("x");
        assertEquals("xone\ntwo\n", text());
        click("Edit", "Undo");
        assertEquals("one\ntwo\n", text());
        // Undoing the typed x restores the file's text, yet the title keeps its asterisk, so undo
        // does not clear the modified mark.
        assertEquals("notes.txt*", title());
    }

    @Test
    void cutCopyPasteAndSelectAll() throws Exception {
        start();
        type("hello");
        click("Edit", "Select All");
        click("Edit", "Cut");
        assertEquals("", text());
        click("Edit", "Paste");
        assertEquals("hello", text());
        click("Edit", "Select All");
        click("Edit", "Copy");
        assertEquals("hello", text());
        // Ctrl+End moves the caret past the selection to the document end, so the paste appends
        // instead of replacing the selected hello.
        key(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK);
        click("Edit", "Paste");
        assertEquals("hellohello", text());
    }

    @Test
    void popupMenuFollowsTheSelection() throws Exception {
        start();
        RSyntaxTextArea a = area();
        JPopupMenu popup = edt(a::getComponentPopupMenu);
        List<String> names = new ArrayList<>();
        for (Component c : popup.getComponents()) if (c instanceof JMenuItem) names.add(((JMenuItem) c).getText());
        // The popup's menu items, in order; children that are not menu items are skipped.
        assertEquals(List.of("Undo", "Cut", "Copy", "Paste", "Find...", "Replace...", "Go To Line...", "Select All"), names);

        type("ab");
        // Cut and Copy are fetched by their child index in the popup, so reordering the popup's
        // children changes which items these are.
        JMenuItem cut = (JMenuItem) popup.getComponent(2), copy = (JMenuItem) popup.getComponent(3);
        // With text typed but nothing selected, Cut and Copy stay disabled; Select All makes a
        // selection and enables both.
        assertFalse(edt(cut::isEnabled));
        assertFalse(edt(copy::isEnabled));
        click("Edit", "Select All");
        assertTrue(edt(cut::isEnabled));
        assertTrue(edt(copy::isEnabled));
    }
}
