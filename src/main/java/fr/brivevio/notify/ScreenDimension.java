package fr.brivevio.notify;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;

/**
 * Size of the screen and the insets of its corners, moved by each notification placed there
 */
public interface ScreenDimension {

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    int widthScreen = screenSize.width;
    int heightScreen = screenSize.height;

    Point topLeftInsets = new Point(10, 10);
    Point topRightInsets = new Point(10, 10);
    Point bottomLeftInsets = new Point(10, 10);
    Point bottomRightInsets = new Point(10, 10);

    Point getPosition(JDialog dialog);
}
