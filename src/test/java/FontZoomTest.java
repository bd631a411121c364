/*
 * Checks that a font chosen in the Format > Font dialog holds for the current, new, opened and
 * restarted tabs, and that the View zoom items change only the font size, within fixed limits.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

class FontZoomTest extends Ui {
    Font font() throws Exception {
        return edt(area()::getFont);
    }

    @Test
    void chosenFontHoldsForNewOpenedAndRestartedTabs() throws Exception {
        start();
        Font before = font();
        click("Format", "Font...");
        JDialog d = dialog("Font");
        pick(d, "Monospaced");
        press(d, "Cancel");
        // Cancel discards the picked family and leaves the font as it was.
        assertEquals(before, font());

        Font serif = new Font("Serif", Font.BOLD, 20);
        click("Format", "Font...");
        d = dialog("Font");
        pick(d, "Serif");
        pick(d, "Bold");
        pick(d, "20");
        press(d, "OK");
        assertEquals(serif, font());
        click("File", "New Tab");
        assertEquals(serif, font());
        open(write("a.txt", "a"));
        assertEquals(serif, font());
        // Restart disposes every window and starts again, so the chosen font must come back from
        // stored settings.
        restart();
        assertEquals(serif, font());
    }

    @Test
    void zoomChangesOnlyTheSizeWithinBounds() throws Exception {
        start();
        String family = font().getFamily();
        click("View", "Zoom In");
        // Each zoom step moves the size by 2 from the default 14: 14 to 16, capped at 72 after 30
        // more steps, 70 after one step out, floored at 8.
        assertEquals(16, font().getSize());
        for (int i = 0; i < 30; i++) click("View", "Zoom In");
        assertEquals(72, font().getSize());
        click("View", "Zoom Out");
        assertEquals(70, font().getSize());
        for (int i = 0; i < 40; i++) click("View", "Zoom Out");
        assertEquals(8, font().getSize());
        click("View", "Reset Zoom");
        assertEquals(14, font().getSize());
        assertEquals(family, font().getFamily());
    }
}
