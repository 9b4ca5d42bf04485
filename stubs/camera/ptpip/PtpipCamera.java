// Stand-in for the Ricoh camera's PTP/IP side (what com.galvitro.lib.PtpipInitiator talks to on port 15740).
// Listens on 127.0.0.1 only. Plain Java (javax.imageio for its JPEGs), so it runs alone or inside Robolectric.
package camera.ptpip;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A PTP/IP responder with one flat store of pictures it makes itself: solid-colour JPEGs of
 * WIDTH x HEIGHT, a new colour each. It starts with three and holds at most `capacity`; a capture
 * into a full store takes no picture and sends StoreFull instead of ObjectAdded before
 * CaptureComplete. A SetDevicePropValue that changes a value sends DevicePropChanged.
 * Run alone: java -cp target/classes camera.ptpip.PtpipCamera [capacity]
 */
public class PtpipCamera {
    public static final int PORT = 15740;
    public static final int WIDTH = 1024, HEIGHT = 512, THUMB_WIDTH = 160, THUMB_HEIGHT = 80;
    public static final String VERSION = "1.0.0-standin";
    public static final int STORAGE_ID = 0x00010001;
    public static final int JPEG = 0x3801;
    // Device properties: PTP's own, then this camera's (sleep delay s, auto power off min, shutter speed)
    public static final int BATTERY_LEVEL = 0x5001, EXPOSURE_INDEX = 0x500F, STILL_CAPTURE_MODE = 0x5013,
            TIMELAPSE_NUMBER = 0x501A, TIMELAPSE_INTERVAL = 0x501B,
            SLEEP_DELAY = 0xD001, AUTO_POWER_OFF_DELAY = 0xD002, SHUTTER_SPEED = 0xD00F;
    private static final int[] COLOURS = { 0xD03030, 0x30A040, 0x3050D0, 0xE0C020, 0x20B0C0, 0xB040B0 };
    private static final int CHUNK = 32768;

    private final ServerSocket server;
    private final int capacity;
    private final Map<Integer, Entry> store = new LinkedHashMap<>();
    /** code -> { size in bytes, value } */
    private final Map<Integer, long[]> props = new HashMap<>();
    private final List<Socket> sockets = new ArrayList<>();
    private int nextHandle = 1;
    private int pictures = 0;
    private boolean capturing;
    private Socket eventSocket;

    private static class Entry {
        String filename, captureDate;
        int format, width, height;
        byte[] data, thumb;
    }

    /** Binds 127.0.0.1:15740 and fills the store; start() begins answering. */
    public PtpipCamera(int capacity) throws IOException {
        this.capacity = capacity;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        long[][] initial = { { BATTERY_LEVEL, 1, 100 }, { EXPOSURE_INDEX, 2, 400 }, { STILL_CAPTURE_MODE, 2, 1 },
                { TIMELAPSE_NUMBER, 2, 0 }, { TIMELAPSE_INTERVAL, 4, 5000 }, { SLEEP_DELAY, 2, 180 },
                { AUTO_POWER_OFF_DELAY, 1, 10 }, { SHUTTER_SPEED, 8, 60L << 32 | 1 } };
        for (long[] p : initial) {
            props.put((int) p[0], new long[] { p[1], p[2] });
        }
        for (int i = 0; i < 3; i++) {
            takePicture();
        }
    }

    public static void main(String[] args) throws Exception {
        PtpipCamera camera = new PtpipCamera(args.length > 0 ? Integer.parseInt(args[0]) : 100).start();
        System.out.println("PTP/IP camera stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    public PtpipCamera start() {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    synchronized (sockets) {
                        sockets.add(socket);
                    }
                    new Thread(() -> serve(socket), "PtpipCamera").start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "PtpipCameraAccept");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Stops listening and closes every connection. */
    public void stop() throws IOException {
        server.close();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    /** Drops the event connection, as when the link is lost. */
    public void dropEventConnection() throws IOException {
        Socket socket;
        synchronized (this) {
            socket = eventSocket;
            eventSocket = null;
        }
        if (socket != null) {
            socket.close();
        }
    }

    /** Puts an object of any format in the store, e.g. a file the camera did not make; returns its handle. */
    public synchronized int addObject(String filename, int format, byte[] data) throws IOException {
        Entry e = new Entry();
        e.filename = filename;
        e.format = format;
        e.data = data;
        e.captureDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
        if (format == JPEG) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            e.width = image.getWidth();
            e.height = image.getHeight();
            e.thumb = jpeg(image, THUMB_WIDTH, THUMB_HEIGHT);
        }
        store.put(nextHandle, e);
        return nextHandle++;
    }

    /** The stored bytes of an object, null when there is none. */
    public synchronized byte[] object(int handle) {
        Entry e = store.get(handle);
        return e == null ? null : e.data;
    }

    public synchronized long property(int code) {
        return props.get(code)[1];
    }

    /** Stores a new picture; 0 when the store is full. */
    private synchronized int takePicture() throws IOException {
        if (store.size() >= capacity) {
            return 0;
        }
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(COLOURS[pictures % COLOURS.length]));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.dispose();
        pictures++;
        return addObject(String.format("R%07d.JPG", 10000 + pictures), JPEG, jpeg(image, WIDTH, HEIGHT));
    }

    private static byte[] jpeg(BufferedImage image, int width, int height) throws IOException {
        BufferedImage scaled = image;
        if (image.getWidth() != width || image.getHeight() != height) {
            scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.drawImage(image, 0, 0, width, height, null);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        return out.toByteArray();
    }

    /** A connection's first packet says what it is: a command connection or an event connection. */
    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ByteBuffer p = receive(in);
            int type = p.getInt();
            // The connection number in Init_Event_Request is never read, and the last event
            // connection opened takes all events, unlike PTP/IP, where that number ties the event
            // connection to the command connection named in Init_Command_Ack.
            if (type == 3) { // Init_Event_Request
                send(out, 4, new byte[0]);
                synchronized (this) {
                    eventSocket = socket;
                }
                return;
            }
            if (type != 1) { // Init_Command_Request
                send(out, 5, buffer(4).putInt(1).array()); // Init_Fail, rejected
                socket.close();
                return;
            }
            byte[] name = "PtpipCamera\0".getBytes(StandardCharsets.UTF_16LE);
            send(out, 2, buffer(24 + name.length).putInt(1).putLong(0).putLong(STORAGE_ID).put(name).putInt(0x10000).array());
            boolean session = false;
            while (true) {
                p = receive(in);
                if (p.getInt() != 6) { // Operation_Request
                    continue;
                }
                int phase = p.getInt();
                int code = p.getShort() & 0xFFFF;
                int tid = p.getInt();
                int[] params = new int[5];
                for (int i = 0; p.remaining() >= 4; i++) {
                    params[i] = p.getInt();
                }
                ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
                for (int t = 0; phase == 2 && t != 12; ) { // Start_Data, Data..., End_Data
                    ByteBuffer d = receive(in);
                    t = d.getInt();
                    if (t == 10 || t == 12) {
                        d.getInt();
                        dataOut.write(d.array(), d.position(), d.remaining());
                    }
                }
                ByteArrayOutputStream dataIn = new ByteArrayOutputStream();
                int response;
                if (code == 0x1002) {
                    response = session ? 0x201E : 0x2001;
                    session = true;
                } else if (!session && code != 0x1001) {
                    response = 0x2003; // Session_Not_Open
                } else {
                    response = operate(code, tid, params, dataOut.toByteArray(), dataIn);
                }
                if (response == 0x2001 && dataIn.size() > 0) {
                    sendData(out, tid, dataIn.toByteArray());
                }
                send(out, 7, buffer(6).putShort((short) response).putInt(tid).array());
                if (code == 0x1003 && response == 0x2001) {
                    socket.close();
                    return;
                }
            }
        } catch (IOException e) {
            // connection gone
        }
    }

    /** Answers one operation from the store and properties; data for the initiator goes to dataIn. */
    private synchronized int operate(int code, int tid, int[] params, byte[] dataOut, ByteArrayOutputStream dataIn)
            throws IOException {
        Entry e = store.get(params[0]);
        switch (code) {
            case 0x1001: // GetDeviceInfo
                dataIn.write(buffer(8).putShort((short) 100).putInt(0).putShort((short) 0).array());
                writeString(dataIn, "");
                dataIn.write(buffer(2).putShort((short) 0).array());
                writeArray(dataIn, 0x1001, 0x1002, 0x1003, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B, 0x100E,
                        0x1015, 0x1016, 0x101C, 0x9101);
                writeArray(dataIn, 0x4002, 0x4006, 0x400A, 0x400D);
                writeArray(dataIn, BATTERY_LEVEL, EXPOSURE_INDEX, STILL_CAPTURE_MODE, TIMELAPSE_NUMBER,
                        TIMELAPSE_INTERVAL, SLEEP_DELAY, AUTO_POWER_OFF_DELAY, SHUTTER_SPEED);
                writeArray(dataIn, JPEG);
                writeArray(dataIn, JPEG);
                for (String s : new String[] { "Ricoh", "PTP/IP camera stand-in", VERSION, "00000001" }) {
                    writeString(dataIn, s);
                }
                return 0x2001;
            case 0x1003: // CloseSession
                return 0x2001;
            case 0x1007: // GetObjectHandles(storage, format, parent): -1 for all
                if (params[0] != -1 && params[0] != STORAGE_ID) {
                    return 0x2008;
                }
                // params[2], the parent, is never read, so every matching object is listed
                // whatever parent is asked for, unlike PTP, where a parent handle limits the list
                // to objects in that association.
                List<Integer> handles = new ArrayList<>();
                for (Map.Entry<Integer, Entry> o : store.entrySet()) {
                    if (params[1] == -1 || params[1] == 0 || params[1] == o.getValue().format) {
                        handles.add(o.getKey());
                    }
                }
                ByteBuffer list = buffer(4 + 4 * handles.size()).putInt(handles.size());
                for (int h : handles) {
                    list.putInt(h);
                }
                dataIn.write(list.array());
                return 0x2001;
            case 0x1008: // GetObjectInfo
                if (e == null) {
                    return 0x2009;
                }
                boolean jpeg = e.thumb != null;
                dataIn.write(buffer(52).putInt(STORAGE_ID).putShort((short) e.format).putShort((short) 0)
                        .putInt(e.data.length).putShort((short) (jpeg ? 0x3808 : 0)).putInt(jpeg ? e.thumb.length : 0)
                        .putInt(jpeg ? THUMB_WIDTH : 0).putInt(jpeg ? THUMB_HEIGHT : 0).putInt(e.width)
                        .putInt(e.height).putInt(jpeg ? 24 : 0).putInt(0).putShort((short) 0).putInt(0).putInt(0)
                        .array());
                for (String s : new String[] { e.filename, e.captureDate, e.captureDate, "" }) {
                    writeString(dataIn, s);
                }
                return 0x2001;
            case 0x1009: // GetObject
                if (e == null) {
                    return 0x2009;
                }
                dataIn.write(e.data);
                return 0x2001;
            case 0x100A: // GetThumb
                if (e == null) {
                    return 0x2009;
                }
                if (e.thumb == null) {
                    return 0x2010; // No_Thumbnail_Present
                }
                dataIn.write(e.thumb);
                return 0x2001;
            case 0x9101: // GetResizedImageObject(handle, width, height)
                if (e == null) {
                    return 0x2009;
                }
                if (e.format != JPEG) {
                    return 0x200B; // Invalid_ObjectFormatCode
                }
                dataIn.write(jpeg(ImageIO.read(new ByteArrayInputStream(e.data)), params[1], params[2]));
                return 0x2001;
            case 0x100B: // DeleteObject
                return store.remove(params[0]) == null ? 0x2009 : 0x2001;
            case 0x100E: // InitiateCapture
            case 0x101C: // InitiateOpenCapture: in time-lapse mode, the time-lapse number and interval
                if (capturing) {
                    return 0x2019; // Device_Busy
                }
                // The storage and format arguments of InitiateCapture are ignored here, unlike
                // PTP, where they choose where the picture is stored and its format. PTP's open
                // capture runs until TerminateOpenCapture, which this stub answers with
                // Operation_Not_Supported; here it ends by itself after one picture or after the
                // time-lapse number of them.
                boolean timelapse = code == 0x101C && property(STILL_CAPTURE_MODE) == 3;
                capture(tid, timelapse ? (int) property(TIMELAPSE_NUMBER) : 1, timelapse ? property(TIMELAPSE_INTERVAL) : 0);
                return 0x2001;
            case 0x1015: // GetDevicePropValue
            case 0x1016: // SetDevicePropValue
                long[] prop = props.get(params[0]);
                if (prop == null) {
                    return 0x200A; // DeviceProp_Not_Supported
                }
                ByteBuffer value = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                if (code == 0x1015) {
                    dataIn.write(value.putLong(prop[1]).array(), 0, (int) prop[0]);
                    return 0x2001;
                }
                long old = prop[1];
                prop[1] = value.put(dataOut, 0, Math.min(dataOut.length, (int) prop[0])).getLong(0);
                if (old != prop[1]) {
                    event(0x4006, 0xFFFFFFFF, params[0]); // DevicePropChanged
                }
                return 0x2001;
            default:
                return 0x2005; // Operation_Not_Supported
        }
    }

    /** Takes the pictures in the background: ObjectAdded for each, StoreFull if it fills, then CaptureComplete. */
    private void capture(int tid, int count, long interval) {
        capturing = true;
        new Thread(() -> {
            try {
                for (int i = 0; i < count; i++) {
                    if (i > 0) {
                        Thread.sleep(interval);
                    }
                    int handle = takePicture();
                    if (handle == 0) {
                        event(0x400A, tid, STORAGE_ID); // StoreFull
                        break;
                    }
                    event(0x4002, tid, handle); // ObjectAdded
                }
            } catch (IOException | InterruptedException e) {
                // capture aborted
            }
            synchronized (this) {
                capturing = false;
            }
            event(0x400D, tid); // CaptureComplete
        }, "PtpipCameraCapture").start();
    }

    private void event(int code, int tid, int... params) {
        ByteBuffer b = buffer(6 + 4 * params.length).putShort((short) code).putInt(tid);
        for (int param : params) {
            b.putInt(param);
        }
        synchronized (this) {
            try {
                if (eventSocket != null) {
                    send(eventSocket.getOutputStream(), 8, b.array());
                }
            } catch (IOException e) {
                eventSocket = null;
            }
        }
    }

    /** Start_Data, then the data in Data packets, the last one as End_Data. */
    private static void sendData(OutputStream out, int tid, byte[] data) throws IOException {
        send(out, 9, buffer(12).putInt(tid).putLong(data.length).array());
        for (int off = 0; off < data.length; off += CHUNK) {
            int n = Math.min(CHUNK, data.length - off);
            send(out, off + n == data.length ? 12 : 10, buffer(4 + n).putInt(tid).put(data, off, n).array());
        }
    }

    private static void writeString(ByteArrayOutputStream out, String s) throws IOException {
        out.write(s.isEmpty() ? 0 : s.length() + 1);
        if (!s.isEmpty()) {
            out.write((s + "\0").getBytes(StandardCharsets.UTF_16LE));
        }
    }

    private static void writeArray(ByteArrayOutputStream out, int... codes) throws IOException {
        ByteBuffer b = buffer(4 + 2 * codes.length).putInt(codes.length);
        for (int c : codes) {
            b.putShort((short) c);
        }
        out.write(b.array());
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void send(OutputStream out, int type, byte[] payload) throws IOException {
        out.write(buffer(8 + payload.length).putInt(8 + payload.length).putInt(type).put(payload).array());
        out.flush();
    }

    private static ByteBuffer receive(DataInputStream in) throws IOException {
        int length = Integer.reverseBytes(in.readInt());
        byte[] packet = new byte[length - 4];
        in.readFully(packet);
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
    }
}
