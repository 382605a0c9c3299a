/* Stand-in for the maker's library class de.datasqill.websocket.WebSocketNotificationClient (not served by any registry): written from its callers in this project. */
package de.datasqill.websocket;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * Receives the notifications of a datasqill server: STOMP over a websocket (the URL the ServiceClient gives).
 * <p>
 * Subscriptions are kept by destination and made again when the client connects anew; the client connects on
 * {@link #subscribeToServerStatus()} (and on {@link #subscribe}) when it is not connected. Message bodies are
 * handed to the handlers as text, whatever their content type. The server publishes its status (a text such as
 * {@code UP}) on {@value #SERVER_STATUS_TOPIC}.
 */
public class WebSocketNotificationClient {

    private static final Logger LOGGER = Logger.getLogger(WebSocketNotificationClient.class.getName());

    /** The destination on which the server publishes its status. */
    public static final String SERVER_STATUS_TOPIC = "/topic/server/status";

    private final String webSocketUrl;

    /** Destination to handler of every subscription asked for. */
    private final Map<String, StompFrameHandler> subscriptions = new ConcurrentHashMap<>();

    private WebSocketStompClient stompClient;

    private StompSession session;

    private boolean connecting;

    /**
     * @param webSocketUrl the ws(s) URL of the STOMP endpoint
     */
    public WebSocketNotificationClient(String webSocketUrl) {
        this.webSocketUrl = webSocketUrl;
    }

    /**
     * Connects, if not connected, and subscribes to the status of the server.
     */
    public synchronized void subscribeToServerStatus() {
        subscriptions.putIfAbsent(SERVER_STATUS_TOPIC, new TextFrameHandler() {
            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                LOGGER.fine("Server status from " + webSocketUrl + ": " + payload);
            }
        });
        connect();
    }

    /**
     * @param destination a STOMP destination
     * @return true if a subscription to it was asked for
     */
    public boolean isSubscribed(String destination) {
        return subscriptions.containsKey(destination);
    }

    /**
     * Subscribes to a destination; made when the client is connected.
     *
     * @param destination the STOMP destination
     * @param handler receives the messages
     */
    public synchronized void subscribe(String destination, StompFrameHandler handler) {
        subscriptions.put(destination, handler);
        if (session != null && session.isConnected()) {
            session.subscribe(destination, handler);
        } else {
            connect();
        }
    }

    private synchronized void connect() {
        if (connecting || (session != null && session.isConnected())) {
            return;
        }
        try {
            if (stompClient == null) {
                stompClient = new WebSocketStompClient(new StandardWebSocketClient());
                stompClient.setMessageConverter(new StringMessageConverter() {
                    @Override
                    protected boolean supportsMimeType(MessageHeaders headers) {
                        return true;
                    }
                });
                stompClient.setDefaultHeartbeat(new long[] {0, 0});
            }
            connecting = true;
            stompClient.connectAsync(webSocketUrl, new SessionHandler()).whenComplete((_, e) -> {
                synchronized (this) {
                    connecting = false;
                }
                if (e != null) {
                    LOGGER.warning("No STOMP connection to " + webSocketUrl + ": " + e);
                }
            });
        } catch (LinkageError | RuntimeException e) {
            connecting = false;
            LOGGER.log(Level.WARNING, "Cannot connect to " + webSocketUrl
                    + " (a jakarta.websocket client implementation must be on the class path)", e);
        }
    }

    private synchronized void connected(StompSession stompSession) {
        session = stompSession;
        LOGGER.info("STOMP connection to " + webSocketUrl);
        subscriptions.forEach(stompSession::subscribe);
    }

    private synchronized void disconnected(StompSession stompSession) {
        if (session == stompSession) {
            session = null;
        }
    }

    private class SessionHandler extends StompSessionHandlerAdapter {

        @Override
        public void afterConnected(StompSession stompSession, StompHeaders connectedHeaders) {
            connected(stompSession);
        }

        @Override
        public void handleException(StompSession stompSession, StompCommand command, StompHeaders headers,
                byte[] payload, Throwable exception) {
            LOGGER.log(Level.WARNING, "STOMP frame from " + webSocketUrl + " not handled", exception);
        }

        @Override
        public void handleTransportError(StompSession stompSession, Throwable exception) {
            LOGGER.warning("STOMP connection to " + webSocketUrl + " failed: " + exception);
            if (!stompSession.isConnected()) {
                disconnected(stompSession);
            }
        }
    }

    /** A handler of text messages. */
    private abstract static class TextFrameHandler implements StompFrameHandler {

        @Override
        public Type getPayloadType(StompHeaders headers) {
            return String.class;
        }
    }
}
