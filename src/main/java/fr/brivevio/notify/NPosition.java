/*
 * Computes where a notification dialog's top-left corner goes on screen, using widthScreen,
 * heightScreen and the inset points inherited from ScreenDimension. Each corner constant returns
 * its inset-based position and then moves that inset's y by the dialog height plus 4 pixels, so
 * successive dialogs at the same corner stack instead of overlapping. The insets are shared
 * mutable state, so placement depends on call order. CENTER updates nothing.
 */
package fr.brivevio.notify;

import java.awt.Point;

import javax.swing.JDialog;

public enum NPosition implements ScreenDimension {
    TOP_LEFT {
        @Override
        public Point getPosition(JDialog dialog) {
            int x, y;
            x = topLeftInsets.x;
            y = topLeftInsets.y;

            topLeftInsets.y += dialog.getHeight() + 4;
            return new Point(x, y);
        }
    },
    TOP_RIGHT {
        @Override
        public Point getPosition(JDialog dialog) {
            int x, y;
            // For example, a screen 1920 wide, inset x 10 and a dialog 300 wide give x = 1610.
            x = widthScreen - topRightInsets.x - dialog.getWidth();
            y = topRightInsets.y;

            topRightInsets.y += dialog.getHeight() + 4;
            return new Point(x, y);
        }
    },
    BOTTOM_LEFT {
        @Override
        public Point getPosition(JDialog dialog) {
            int x, y;
            x = bottomLeftInsets.x;
            // Bottom anchors measure y up from the screen's bottom edge, so a growing inset stacks
            // later dialogs upward.
            y = heightScreen - bottomLeftInsets.y - dialog.getHeight();

            bottomLeftInsets.y += dialog.getHeight() + 4;
            return new Point(x, y);
        }
    },
    BOTTOM_RIGHT {
        @Override
        public Point getPosition(JDialog dialog) {
            int x, y;
            x = widthScreen - dialog.getWidth() - bottomRightInsets.x;
            y = heightScreen - bottomRightInsets.y - dialog.getHeight();

            bottomRightInsets.y += dialog.getHeight() + 4;
            return new Point(x, y);
        }

    },
    CENTER {
        @Override
        public Point getPosition(JDialog dialog) {
            int x, y;
            // Uses integer division. Since no inset changes, repeated centered dialogs land on the
            // same spot.
            x = widthScreen / 2 - dialog.getWidth() / 2;
            y = heightScreen / 2 - dialog.getHeight() / 2;
            return new Point(x, y);
        }
    }

}
