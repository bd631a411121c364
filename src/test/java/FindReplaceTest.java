/*
 * Tests the Find, Replace and Go To Line dialogs opened from the Edit menu, checking the
 * selection, the text, the tab title and the messages they show. Helpers open a dialog by menu
 * item and title, fill its first text field and read the selection as start..end.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Test;

class FindReplaceTest extends Ui {
    /** Fills the dialog's first text field, the search term or the Go To Line entry. */
    static void term(JDialog d, String text) throws Exception {
        // find walks the tree depth first and returns the first match, so an always-true filter
        // yields whichever field comes first in that order.
        edt(() -> { find(d, JTextField.class, f -> true).setText(text); return null; });
    }

    JDialog open(String menu, String title, String term) throws Exception {
        click("Edit", menu);
        JDialog d = dialog(title);
        if (term != null) term(d, term);
        return d;
    }

    String selection() throws Exception {
        RSyntaxTextArea a = area();
        // Both ends are read in one event-thread call so they come from the same moment, e.g. 0..5
        // when the first five characters are selected.
        return edt(() -> a.getSelectionStart() + ".." + a.getSelectionEnd());
    }

    @Test
    void findNextMatchCaseAndMessages() throws Exception {
        start();
        type("apple Apple");
        JDialog d = open("Find...", "Find", "apple");
        press(d, "Find Next");
        assertEquals("0..5", selection());
        press(d, "Find Next");
        assertEquals("6..11", selection());
        // With Match case on, Apple at 6 no longer matches, so Find Next wraps back to the only
        // apple at 0..5, and does so again on the next press.
        press(d, "Match case");
        press(d, "Find Next");
        assertEquals("0..5", selection());
        press(d, "Find Next");
        assertEquals("0..5", selection());

        term(d, "pear");
        press(d, "Find Next");
        assertEquals("Cannot find \"pear\"", message());
        term(d, "");
        press(d, "Find Next");
        assertEquals("Please enter text to find.", message());
        press(d, "Cancel");

        JDialog again = open("Find...", "Find", null);
        // Reopening shows pear rather than the empty entry left in the field before Cancel.
        assertEquals("pear", edt(() -> find(again, JTextField.class, f -> true).getText()));
        press(again, "Cancel");
    }

    @Test
    void replaceAndReplaceAll() throws Exception {
        start();
        open(write("r.txt", "aaaa one one"));
        JDialog d = open("Replace...", "Replace", "zzz");
        AbstractButton cancel = edt(() -> find(d, AbstractButton.class, b -> "Cancel".equals(b.getText())));
        // The Cancel button's bounds must lie inside its parent's area, so the dialog layout does
        // not clip it.
        assertTrue(edt(() -> new Rectangle(cancel.getParent().getSize()).contains(cancel.getBounds())));
        press(d, "Replace All");
        // A Replace All with no match changes neither the text nor the title.
        assertEquals("Replaced 0 occurrences.", message());
        assertEquals("aaaa one one", text());
        assertEquals("r.txt", title());

        edt(() -> { find(d, JTextField.class, f -> true).setText("one");
            // The second field is picked as the empty one, since the first now holds one; this
            // relies on the replace field starting empty.
            find(d, JTextField.class, f -> f.getText().isEmpty()).setText("1"); return null; });
        press(d, "Find Next");
        assertEquals("5..8", selection());
        // The first Replace swaps the selected one at 5..8 for 1; the second Replace handles the
        // remaining one.
        press(d, "Replace");
        assertEquals("aaaa 1 one", text());
        press(d, "Replace");
        assertEquals("aaaa 1 1", text());
        assertEquals("r.txt*", title());

        edt(() -> { find(d, JTextField.class, f -> true).setText("aa");
            find(d, JTextField.class, f -> f.getText().equals("1")).setText("b"); return null; });
        press(d, "Replace All");
        // aaaa holds two non-overlapping aa, at 0 and 2, so the count is 2 and the text becomes bb
        // 1 1.
        assertEquals("Replaced 2 occurrences.", message());
        assertEquals("bb 1 1", text());
        press(d, "Cancel");
    }

    void goTo(String input, String button) throws Exception {
        click("Edit", "Go To Line...");
        JDialog d = dialog("Go To Line");
        term(d, input);
        press(d, button);
    }

    @Test
    void goToLine() throws Exception {
        start();
        open(write("g.txt", "a\nbb\nc"));
        goTo("2", "OK");
        assertEquals(2, edt(area()::getCaretPosition));
        assertEquals("Ln 2, Col 1", status());
        goTo("9", "OK");
        // g.txt has three lines, so 9 is out of range.
        assertEquals("Line number must be between 1 and 3.", message());
        goTo("x", "OK");
        assertEquals("Please enter a valid integer.", message());
        // A blank entry with OK must leave no message open, since the check below expects no
        // showing window besides the frame.
        goTo(" ", "OK");
        goTo("3", "Cancel");
        assertNull(edt(() -> { for (Window w : Window.getWindows()) if (w.isShowing() && w != frame) return w; return null; }));
        assertEquals("Ln 2, Col 1", status());
    }
}
