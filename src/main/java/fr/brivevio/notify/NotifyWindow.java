/*
 * Builds a borderless, non-focusable, always-on-top dialog whose label shows the message in white
 * on the type's colour, places it through the position object, and disposes it on a one-shot timer
 * once shown.
 */
package fr.brivevio.notify;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A window that shows a message in the colour of its type at its position, and closes itself after its duration
 */
public class NotifyWindow extends JDialog {

    public NotifyWindow(JFrame owner, NotifyType type, String message, int duration, NPosition position) {
        super(owner);
        setUndecorated(true);
        // Showing the dialog does not take keyboard focus from the owner.
        setFocusableWindowState(false);
        setAlwaysOnTop(true);
        // The fixed body width makes long messages wrap at 260 pixels.
        JLabel label = new JLabel("<html><body style='width: 260px'>" + message + "</body></html>");
        label.setOpaque(true);
        label.setBackground(type.getColor());
        label.setForeground(Color.WHITE);
        label.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        getContentPane().add(label);
        pack();
        setMinimumSize(new Dimension(getWidth(), getHeight()));
        // Runs after pack so getPosition sees the final dialog size.
        setLocation(position.getPosition(this));
        Timer timer = new Timer(duration, event -> dispose());
        timer.setRepeats(false);
        // The duration countdown begins only once the dialog is visible.
        SwingUtilities.invokeLater(() -> {
            setVisible(true);
            timer.start();
        });
    }
}
