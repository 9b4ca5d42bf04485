package com.renvirio.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the camera's HTTP command API: each command is a JSON object {name, parameters} posted
 * to /osc/commands/execute.
 */
public class HttpConnector {

    private final String mIpAddress;

    /**
     * @param ipAddress the camera's address, followed by ":port" when it does not listen on port 80.
     */
    public HttpConnector(String ipAddress) {
        mIpAddress = ipAddress;
    }

    /**
     * Starts a session on the camera and asks for its live preview in that session.
     *
     * @return the camera's live preview, an MJPEG stream (multipart/x-mixed-replace).
     * @throws IOException when the camera cannot be reached or refuses a command.
     * @throws JSONException when the camera's answer to startSession carries no session id.
     */
    public InputStream getLivePreview() throws IOException, JSONException {
        JSONObject session = new JSONObject(readAll(execute("camera.startSession", new JSONObject())));
        JSONObject parameters = new JSONObject();
        parameters.put("sessionId", session.getJSONObject("results").getString("sessionId"));
        return execute("camera.getLivePreview", parameters);
    }

    /**
     * Posts one command.
     *
     * @return the body of the camera's answer.
     */
    private InputStream execute(String name, JSONObject parameters) throws IOException, JSONException {
        JSONObject command = new JSONObject();
        command.put("name", name);
        command.put("parameters", parameters);

        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://" + mIpAddress + "/osc/commands/execute").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        os.write(command.toString().getBytes("UTF-8"));
        os.close();
        return connection.getInputStream();
    }

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, length);
        }
        is.close();
        return bytes.toString("UTF-8");
    }
}
