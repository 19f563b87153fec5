package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the POS, not the POS: only what the kitchen screens call.
 * <ul>
 *     <li>the notification server on 6677: greets each screen with CONNECTION and passes each
 *     notification_order_update on to the other screens as notification_order;</li>
 *     <li>HTTP on 9095: /items/suiviOrderKitchen and /items/closeOrderKitchen print what they are sent,
 *     /images/FOLDER/FILE serves the product and option images from the images folder;</li>
 *     <li>the customer-call display: /new_order on the port given first, printing each call.</li>
 * </ul>
 * Arguments: [call display port, default 8085] [images folder, default images].
 */
public class PosStandIn {

    public static void main(String[] args) throws IOException {
        int callPort = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        Path images = Path.of(args.length > 1 ? args[1] : "images");

        Configuration configuration = new Configuration();
        configuration.setPort(6677);
        // the port is taken again at once after a stop, whatever connections are still closing
        configuration.getSocketConfig().setReuseAddress(true);
        SocketIOServer server = new SocketIOServer(configuration);
        server.addConnectListener(client -> {
            System.out.println("screen connected " + client.getHandshakeData().getSingleUrlParam("userId"));
            client.sendEvent("CONNECTION", "connected");
        });
        server.addEventListener("notification_order_update", String.class, (sender, data, ack) -> {
            System.out.println("notification_order_update " + data);
            for (SocketIOClient client : server.getAllClients()) {
                if (!client.getSessionId().equals(sender.getSessionId())) {
                    client.sendEvent("notification_order", data);
                }
            }
        });
        server.start();

        HttpServer pos = HttpServer.create(new InetSocketAddress(9095), 0);
        pos.createContext("/items/suiviOrderKitchen", exchange -> printAndAnswer(exchange, "suiviOrderKitchen"));
        pos.createContext("/items/closeOrderKitchen", exchange -> printAndAnswer(exchange, "closeOrderKitchen"));
        pos.createContext("/images/", exchange -> {
            Path file = images.resolve(exchange.getRequestURI().getPath().substring("/images/".length())).normalize();
            if (file.startsWith(images) && Files.isRegularFile(file)) {
                answer(exchange, 200, Files.readAllBytes(file));
            } else {
                answer(exchange, 404, new byte[0]);
            }
        });
        pos.start();

        HttpServer callDisplay = HttpServer.create(new InetSocketAddress(callPort), 0);
        callDisplay.createContext("/new_order", exchange -> {
            System.out.println("new_order " + exchange.getRequestURI().getRawQuery());
            answer(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        });
        callDisplay.start();
        System.out.println("POS stand-in ready: notifications on 6677, POS on 9095, call display on " + callPort);
    }

    private static void printAndAnswer(HttpExchange exchange, String name) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(name + " " + body);
        answer(exchange, 200, "{\"error\":\"\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
