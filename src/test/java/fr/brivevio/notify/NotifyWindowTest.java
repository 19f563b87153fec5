/*
 * Two windows for the same corner are checked, once the Swing event queue is flushed: the first
 * sits 10 pixels in from the screen's right and top edges, and the second sits directly below it
 * with a 4-pixel gap and its type's colour. Both must be disposed once their 1500 ms duration has
 * passed.
 */
package fr.brivevio.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Notification windows: placed at their corner one below the other, gone after their duration
 */
class NotifyWindowTest {

    @Test
    void windowsOfACornerStackAndCloseAfterTheirDuration() throws Exception {
        NotifyWindow first = new NotifyWindow(new JFrame(), NotifyType.DEFAULT_NOTIFICATION, "Commande 101 prête", 1500, NPosition.TOP_RIGHT);
        NotifyWindow second = new NotifyWindow(new JFrame(), NotifyType.SUCCESS_NOTIFICATION, "Commande 102 prête", 1500, NPosition.TOP_RIGHT);
        // Waiting for an empty task lets every event queued before it run first, so both windows
        // are shown and placed before the checks.
        SwingUtilities.invokeAndWait(() -> { });

        assertTrue(first.isShowing() && second.isShowing());
        Point a = first.getLocation(), b = second.getLocation();
        assertEquals(ScreenDimension.widthScreen - 10, a.x + first.getWidth());
        assertEquals(10, a.y);
        assertEquals(a.x, b.x);
        assertEquals(a.y + first.getHeight() + 4, b.y);
        assertEquals(NotifyType.SUCCESS_NOTIFICATION.getColor(), second.getContentPane().getComponent(0).getBackground());

        // 2500 ms leaves a 1000 ms margin past the 1500 ms duration for both windows to close.
        Thread.sleep(2500);
        assertFalse(first.isDisplayable() || second.isDisplayable());
    }
}
