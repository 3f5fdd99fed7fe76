// Stand-in for the app's backend (its servers can't be had here): one small server on 127.0.0.1,
// HTTP for token registrations, revokes and call rejects, and a WebSocket for call control. It
// keeps everything in memory for the test or the start that runs it.
package com.ralrario.backend;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Backend {

    /** One call, as call control keeps it; times are the milliseconds at which each phase began. */
    public static class Call {
        public final UUID sessionId;
        public final String otherParty;
        public final boolean outgoing;
        public final JSONArray skills = new JSONArray();
        public final List<String> received = new ArrayList<>();
        public final List<Map<String, String>> legs = new ArrayList<>();
        public final long ringing = System.currentTimeMillis();
        public Long connected;
        public Long held;
        public boolean released;
        public String transferTo;
        WebSocket socket;
        String userId;

        Call(UUID sessionId, String otherParty, boolean outgoing) {
            this.sessionId = sessionId;
            this.otherParty = otherParty;
            this.outgoing = outgoing;
        }

        JSONObject fullCallInfo() throws JSONException {
            long now = System.currentTimeMillis();
            JSONObject data = new JSONObject()
                    .put("sessionId", sessionId.toString())
                    .put("outgoing", outgoing)
                    .put("otherParty", new JSONArray().put(UUID.nameUUIDFromBytes(otherParty.getBytes()).toString()).put(otherParty))
                    .put("ringing", (now - ringing) / 1000)
                    .put("released", released)
                    .put("skills", skills);
            if (connected != null) data.put("connected", (now - connected) / 1000);
            if (held != null) data.put("held", (now - held) / 1000);
            return new JSONObject().put("__tpe", "FullCallInfo").put("data", data);
        }
    }

    /** Registered push tokens, keyed "ccId/userId/appId", each "token/gsmOffHook". */
    public final Map<String, String> registrations = Collections.synchronizedMap(new HashMap<>());
    /** Every HTTP request, as "METHOD path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Rejected calls, each "ccId/userId/sessionId/tag/to". */
    public final List<String> rejects = Collections.synchronizedList(new ArrayList<>());
    public final Map<UUID, Call> calls = Collections.synchronizedMap(new HashMap<>());

    private final HttpServer http;
    private final WebSocketServer ws;

    public Backend() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            requests.add(method + " " + path);
            String[] parts = path.substring(1).split("/");
            int status = 204;
            if (method.equals("POST") && path.startsWith("/firebase/token/update/") && parts.length == 8) {
                registrations.put(parts[3] + "/" + parts[4] + "/" + parts[5], parts[6] + "/" + parts[7]);
            } else if (method.equals("DELETE") && path.startsWith("/firebase/token/delete/") && parts.length == 6) {
                registrations.remove(parts[3] + "/" + parts[4] + "/" + parts[5]);
            } else if (method.equals("DELETE") && path.startsWith("/call/") && parts.length == 6) {
                rejects.add(path.substring("/call/".length()));
            } else {
                status = 404;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        http.start();
        ws = new CallControl(new InetSocketAddress("127.0.0.1", 0));
        ws.setReuseAddr(true);
        ws.start();
        while (ws.getPort() == 0) {
            Thread.sleep(5);
        }
    }

    public String httpUri() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUri() {
        return "ws://127.0.0.1:" + ws.getPort();
    }

    /** Tells call control of a call, before its legs connect. */
    public Call addCall(UUID sessionId, String otherParty, boolean outgoing) {
        Call call = new Call(sessionId, otherParty, outgoing);
        calls.put(sessionId, call);
        return call;
    }

    /** The other side ends the call. */
    public void release(UUID sessionId) {
        Call call = calls.get(sessionId);
        synchronized (call) {
            call.released = true;
            send(call);
            call.socket.close();
        }
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
    }

    private static void send(Call call) {
        try {
            if (call.socket != null && call.socket.isOpen()) {
                call.socket.send(call.fullCallInfo().toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String webRTCEvent(Call call, JSONObject event) throws JSONException {
        return new JSONObject().put("__tpe", "WebRTCEvent")
                .put("data", new JSONObject().put("userId", call.userId).put("event", event)).toString();
    }

    private class CallControl extends WebSocketServer {

        CallControl(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            URI uri = URI.create(handshake.getResourceDescriptor());
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(uri.getQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            Call call = uri.getPath().equals("/user/calls/") && query.containsKey("session_id")
                    ? calls.get(UUID.fromString(query.get("session_id"))) : null;
            if (call == null) {
                conn.close(1008, "Unknown call");
                return;
            }
            conn.setAttachment(call);
            synchronized (call) {
                call.legs.add(query);
                call.socket = conn;
                call.userId = query.get("user_id");
                send(call);
                if (call.outgoing) {
                    try {
                        conn.send(webRTCEvent(call, new JSONObject().put("__tpe", "RequestMedia")));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Call call = conn.getAttachment();
            try {
                JSONObject json = new JSONObject(message);
                String tpe = json.getString("__tpe");
                synchronized (call) {
                    call.received.add(tpe);
                    switch (tpe) {
                        case "AnswerCall":
                            if (call.connected == null) call.connected = System.currentTimeMillis();
                            call.held = null;
                            send(call);
                            break;
                        case "HoldCall":
                            call.held = System.currentTimeMillis();
                            send(call);
                            break;
                        case "TransferConsult":
                            call.transferTo = json.getString("transferTo");
                            send(call);
                            break;
                        case "ReleaseCall":
                            call.released = true;
                            send(call);
                            conn.close();
                            break;
                        case "WebRTCSdpOffer":
                            String answer = json.getString("sdp").replace("o=- 0 0", "o=backend 0 0");
                            conn.send(webRTCEvent(call, new JSONObject().put("__tpe", "MediaAnswer").put("sdp", answer)));
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                conn.close(1003, "Bad message");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend();
        System.out.println("Backend stand-in: " + backend.httpUri() + " and " + backend.wsUri());
        Thread.currentThread().join();
    }
}
