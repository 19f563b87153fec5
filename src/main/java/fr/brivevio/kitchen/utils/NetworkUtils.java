/*
 * Reports whether a TCP connection to host and port succeeds within the timeout. Any exception,
 * including one from a null port, gives false, and try-with-resources closes the socket.
 */
package fr.brivevio.kitchen.utils;

import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkUtils {

    public static boolean isNetworkConnected(final String host, final Integer port, final Integer timeOutInMilliSec) {
        try (Socket soc = new Socket()) {
            soc.connect(new InetSocketAddress(host, port), timeOutInMilliSec);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
}
