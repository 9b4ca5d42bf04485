// Stand-in for the camera's HTTP API (JSON commands posted to /osc/commands/execute, the camera's
// MJPEG live preview) that com.renvirio.preview.HttpConnector talks to. Listens on 127.0.0.1 only.
package camera.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A camera on loopback. camera.startSession opens a session; camera.getLivePreview, given an open
 * sessionId, streams generated JPEG frames (FRAME_WIDTH x FRAME_HEIGHT, a new colour each) as
 * multipart/x-mixed-replace until the client goes away or the camera stops. Anything else gets an
 * error answer with HTTP 400.
 */
public class CameraHttpServer {
    public static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 320;
    private static final String BOUNDARY = "---osclivepreview---";
    private static final long FRAME_INTERVAL_MS = 100;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> sessions = new HashSet<>();
    private final AtomicInteger streaming = new AtomicInteger();
    private volatile boolean stopped;

    /** Starts a camera on 127.0.0.1 at this port (0: any free one). */
    public CameraHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/osc/commands/execute", this::execute);
        server.setExecutor(executor);
        server.start();
    }

    /** host:port of this camera, the value for the system property com.renvirio.preview.address. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many live previews are being streamed now. */
    public int streaming() {
        return streaming.get();
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void execute(HttpExchange exchange) throws IOException {
        try {
            JSONObject command = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = command.getString("name");
            JSONObject parameters = command.optJSONObject("parameters");
            if (name.equals("camera.startSession")) {
                String sessionId;
                synchronized (sessions) {
                    sessionId = "SID_" + (sessions.size() + 1);
                    sessions.add(sessionId);
                }
                JSONObject results = new JSONObject().put("sessionId", sessionId).put("timeout", 180);
                answer(exchange, 200, new JSONObject().put("name", name).put("state", "done").put("results", results));
            } else if (name.equals("camera.getLivePreview")) {
                boolean open;
                synchronized (sessions) {
                    open = parameters != null && sessions.contains(parameters.optString("sessionId"));
                }
                if (open) {
                    livePreview(exchange);
                } else {
                    answer(exchange, 400, error(name, "invalidSessionId", "no open session with that id"));
                }
            } else {
                answer(exchange, 400, error(name, "unknownCommand", "command not supported"));
            }
        } catch (JSONException e) {
            answer(exchange, 400, error("", "invalidParameterValue", e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private static JSONObject error(String name, String code, String message) {
        try {
            return new JSONObject().put("name", name).put("state", "error")
                    .put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Sends frames until writing fails (the client closed the stream) or the camera stops. */
    private void livePreview(HttpExchange exchange) {
        streaming.incrementAndGet();
        try {
            exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=\"" + BOUNDARY + "\"");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int frame = 0; !stopped; frame++) {
                byte[] jpeg = jpeg(Color.getHSBColor((frame % 36) / 36f, 1f, 1f));
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(FRAME_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away, or the camera stopped
        } finally {
            streaming.decrementAndGet();
        }
    }

    private static byte[] jpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** Runs a camera until the program is ended; the port is the first argument (default 8080). */
    public static void main(String[] args) throws IOException {
        CameraHttpServer camera = new CameraHttpServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("camera HTTP API on " + camera.address()
                + " (run the app with -Dcom.renvirio.preview.address=" + camera.address() + ")");
    }
}
