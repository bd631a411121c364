/*
 * Starts the program through main and checks the splash window, the frame's title, its single
 * Untitled tab at Ln 1, Col 1, and a View menu entry for each installed look and feel.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class StartTest extends Ui {
    @Test
    void startsWithSplashThenOneUntitledTab() throws Exception {
        JNotepad.main(new String[0]);
        // getClass() == JWindow.class matches only a plain JWindow and excludes its subclasses;
        // the splash must hold a label with an image.
        JWindow splash = (JWindow) waitWindow(w -> w.getClass() == JWindow.class);
        assertNotNull(edt(() -> find(splash, JLabel.class, l -> l.getIcon() != null)));

        frame = (JNotepad) waitWindow(w -> w instanceof JNotepad);
        assertEquals("JNotepad", frame.getTitle());
        assertEquals(1, edt(() -> tabs().getTabCount()));
        assertEquals("Untitled", title());
        assertEquals("Ln 1, Col 1", status());

        List<String> looks = new ArrayList<>();
        // Every installed look and feel must have a menu item under View > Look and Feel, and
        // Metal must be among them.
        for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
            looks.add(laf.getName());
            assertNotNull(item("View", "Look and Feel", laf.getName()));
        }
        assertTrue(looks.contains("Metal"));
    }
}
