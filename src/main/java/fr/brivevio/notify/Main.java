/*
 * Demo entry point that opens two notification windows, a default one and a success one, with the
 * same sample message, the same 2500 argument and the top-right position.
 */
package fr.brivevio.notify;

import javax.swing.JFrame;

public class Main {
    public static void main(String[] args) {
        String message = "Le Lorem Ipsum est simplement du faux texte employé dans la composition et la mise en page avant impression. Le Lorem Ipsum est le faux texte standard de l'imprimerie depuis les années 1500, quand un ";

        new NotifyWindow(new JFrame(), NotifyType.DEFAULT_NOTIFICATION, message, 2500, NPosition.TOP_RIGHT);

        // Differs from the first window only in its notification type.
        new NotifyWindow(new JFrame(), NotifyType.SUCCESS_NOTIFICATION, message, 2500, NPosition.TOP_RIGHT);
    }
}
