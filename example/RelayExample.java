/*
 * Runs a host and a guest client against a relay on localhost: the host creates a room, and its
 * token, printed in Base64, lets the guest join; each side subscribes to channel "chat" and sends
 * one message. The main thread waits on a latch until both handlers have run or 10 seconds pass,
 * then leaves and disconnects both clients, printing the state after each step.
 */
import com.dradevan.p2p.client.DradevanP2PClient;

import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Hosts a room, joins it with a second client and sends one message each way, against a relay on
 * localhost. Arguments: port, trust store path, trust store password.
 */
public class RelayExample {

    public static void main(String[] args) throws Exception {
        var port = Integer.parseInt(args[0]);
        DradevanP2PClient.setTrustStore(args[1], args[2]);

        var host = DradevanP2PClient.createAndHostRoom("localhost", port);
        System.out.println("Host: " + host.getState());
        var token = host.getRoomToken();
        System.out.println("Room token: " + Base64.getEncoder().encodeToString(token));
        var guest = DradevanP2PClient.createAndjoinRoom("localhost", port, token);
        System.out.println("Guest: " + guest.getState());

        // Starts at two and each handler below counts down once, so the wait ends as soon as both
        // sides have received one message.
        var received = new CountDownLatch(2);
        host.subscribe("chat", message -> {
            System.out.println("Host received: " + message);
            received.countDown();
        });
        guest.subscribe("chat", message -> {
            System.out.println("Guest received: " + message);
            received.countDown();
        });
        host.send("chat", "Hello from the host");
        guest.send("chat", "Hello from the guest");
        // The boolean result of await is not checked, so the program goes on to leave and
        // disconnect after at most 10 seconds either way.
        received.await(10, TimeUnit.SECONDS);

        guest.leaveRoom();
        System.out.println("Guest: " + guest.getState());
        host.leaveRoom();
        System.out.println("Host: " + host.getState());
        guest.disconnect();
        System.out.println("Guest: " + guest.getState());
        host.disconnect();
        System.out.println("Host: " + host.getState());
    }

}
