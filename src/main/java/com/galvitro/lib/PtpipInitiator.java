package com.galvitro.lib;

import com.galvitro.lib.ptpip.entity.BatteryLevel;
import com.galvitro.lib.ptpip.entity.DeviceInfo;
import com.galvitro.lib.ptpip.entity.ObjectHandles;
import com.galvitro.lib.ptpip.entity.ObjectInfo;
import com.galvitro.lib.ptpip.entity.PtpObject;
import com.galvitro.lib.ptpip.eventlistener.DataReceivedListener;
import com.galvitro.lib.ptpip.eventlistener.PtpipEventListener;
import com.galvitro.lib.ptpip.settingvalue.ISOSpeed;
import com.galvitro.lib.ptpip.settingvalue.ShutterSpeed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.SocketFactory;

/**
 * PTP/IP initiator: one session with the camera on TCP port 15740, over a command/data
 * connection for operations and an event connection whose events go to the listener set with
 * setPtpipEventListener. Integers on the wire are little-endian. Operations are serialized, so
 * one instance may be used from several threads.
 */
public class PtpipInitiator {
    private static final int PORT = 15740;
    private static final int PROTOCOL_VERSION = 0x00010000;
    private static final String FRIENDLY_NAME = "galvitro\0";
    private static final int SESSION_ID = 1;

    // PTP/IP packet types
    private static final int INIT_COMMAND_REQUEST = 1;
    private static final int INIT_COMMAND_ACK = 2;
    private static final int INIT_EVENT_REQUEST = 3;
    private static final int INIT_EVENT_ACK = 4;
    private static final int INIT_FAIL = 5;
    private static final int OPERATION_REQUEST = 6;
    private static final int OPERATION_RESPONSE = 7;
    private static final int EVENT = 8;
    private static final int START_DATA = 9;
    private static final int DATA = 10;
    private static final int END_DATA = 12;
    // Data phase info of an operation request
    private static final int NO_DATA_OR_DATA_IN = 1;
    private static final int DATA_OUT = 2;

    // PTP operations; GET_RESIZED_IMAGE_OBJECT (handle, width, height) is the camera's own.
    private static final int GET_DEVICE_INFO = 0x1001;
    private static final int OPEN_SESSION = 0x1002;
    private static final int CLOSE_SESSION = 0x1003;
    private static final int GET_OBJECT_HANDLES = 0x1007;
    private static final int GET_OBJECT_INFO = 0x1008;
    private static final int GET_OBJECT = 0x1009;
    private static final int GET_THUMB = 0x100A;
    private static final int DELETE_OBJECT = 0x100B;
    private static final int INITIATE_CAPTURE = 0x100E;
    private static final int GET_DEVICE_PROP_VALUE = 0x1015;
    private static final int SET_DEVICE_PROP_VALUE = 0x1016;
    private static final int INITIATE_OPEN_CAPTURE = 0x101C;
    private static final int GET_RESIZED_IMAGE_OBJECT = 0x9101;
    private static final int RESPONSE_OK = 0x2001;

    // PTP events
    private static final int EVENT_OBJECT_ADDED = 0x4002;
    private static final int EVENT_DEVICE_PROP_CHANGED = 0x4006;
    private static final int EVENT_STORE_FULL = 0x400A;
    private static final int EVENT_CAPTURE_COMPLETE = 0x400D;

    // PTP device properties, then the camera's own (UINT16 seconds, UINT8 minutes, see ShutterSpeed)
    private static final int BATTERY_LEVEL = 0x5001;
    private static final int EXPOSURE_INDEX = 0x500F;
    private static final int STILL_CAPTURE_MODE = 0x5013;
    private static final int TIMELAPSE_NUMBER = 0x501A;
    private static final int TIMELAPSE_INTERVAL = 0x501B;
    private static final int SLEEP_DELAY = 0xD001;
    private static final int AUTO_POWER_OFF_DELAY = 0xD002;
    private static final int SHUTTER_SPEED = 0xD00F;

    private static volatile PtpipEventListener eventListener = new PtpipEventListener();
    private static volatile PtpipInitiator current;

    private Socket commandSocket;
    private Socket eventSocket;
    private DataInputStream commandIn;
    private OutputStream commandOut;
    private int transactionId = 0;
    private volatile boolean closing = false;

    /**
     * Opens the command and event connections to the camera at ip and a session on them. This
     * becomes the session that close() ends.
     *
     * @throws IOException       the camera can't be reached
     * @throws ThetaException    the camera refuses the connection or the session
     */
    public PtpipInitiator(final SocketFactory socketFactory, final String ip) throws IOException, ThetaException {
        try {
            commandSocket = connect(socketFactory, ip);
            commandIn = new DataInputStream(commandSocket.getInputStream());
            commandOut = commandSocket.getOutputStream();
            byte[] name = FRIENDLY_NAME.getBytes(StandardCharsets.UTF_16LE);
            UUID guid = UUID.randomUUID();
            send(commandOut, INIT_COMMAND_REQUEST, buffer(20 + name.length)
                    .putLong(guid.getMostSignificantBits()).putLong(guid.getLeastSignificantBits())
                    .put(name).putInt(PROTOCOL_VERSION).array());
            int connectionNumber = expect(receive(commandIn), INIT_COMMAND_ACK).getInt();

            eventSocket = connect(socketFactory, ip);
            DataInputStream eventIn = new DataInputStream(eventSocket.getInputStream());
            send(eventSocket.getOutputStream(), INIT_EVENT_REQUEST, buffer(4).putInt(connectionNumber).array());
            expect(receive(eventIn), INIT_EVENT_ACK);
            Thread events = new Thread(() -> listenEvents(eventIn), "PtpipEvents");
            events.setDaemon(true);
            events.start();

            transaction(OPEN_SESSION, null, null, SESSION_ID);
        } catch (Exception e) {
            closeSockets();
            throw e;
        }
        current = this;
    }

    /**
     * Sets the listener that hears the camera's events, for the current and later sessions.
     */
    public static void setPtpipEventListener(final PtpipEventListener listener) {
        eventListener = listener;
    }

    /**
     * Ends the current session and closes its connections. Does nothing when there is none.
     *
     * @throws ThetaException CloseSession failed (the connections are closed anyway)
     */
    public static void close() throws ThetaException {
        PtpipInitiator session = current;
        if (session == null) {
            return;
        }
        current = null;
        session.closing = true;
        try {
            session.transaction(CLOSE_SESSION, null, null);
        } finally {
            session.closeSockets();
        }
    }

    public DeviceInfo getDeviceInfo() throws ThetaException {
        return new DeviceInfo(transaction(GET_DEVICE_INFO, null, null));
    }

    public BatteryLevel getBatteryLevel() throws ThetaException {
        return new BatteryLevel((int) getDeviceProp(BATTERY_LEVEL));
    }

    /**
     * @param storageId    storage to list, -1 for all
     * @param objectFormat format to list, -1 (or 0) for all
     * @param parent       association to list, -1 for the root (all of a flat store)
     */
    public ObjectHandles getObjectHandles(final int storageId, final int objectFormat, final int parent) throws ThetaException {
        return new ObjectHandles(transaction(GET_OBJECT_HANDLES, null, null, storageId, objectFormat, parent));
    }

    public ObjectInfo getObjectInfo(final int objectHandle) throws ThetaException {
        return new ObjectInfo(transaction(GET_OBJECT_INFO, null, null, objectHandle));
    }

    public byte[] getObject(final int objectHandle) throws ThetaException {
        return transaction(GET_OBJECT, null, null, objectHandle);
    }

    public PtpObject getThumb(final int objectHandle) throws ThetaException {
        return new PtpObject(transaction(GET_THUMB, null, null, objectHandle));
    }

    /**
     * Has the camera scale the image to width x height and send it as a JPEG.
     */
    public PtpObject getResizedImageObject(final int objectHandle, final int width, final int height,
            final DataReceivedListener listener) throws ThetaException {
        return new PtpObject(transaction(GET_RESIZED_IMAGE_OBJECT, null, listener, objectHandle, width, height));
    }

    public void deleteObject(final int objectHandle, final int objectFormat) throws ThetaException {
        transaction(DELETE_OBJECT, null, null, objectHandle, objectFormat);
    }

    /**
     * Takes one picture into the default store. ObjectAdded, then CaptureComplete follow as events.
     */
    public void initiateCapture() throws ThetaException {
        transaction(INITIATE_CAPTURE, null, null, 0, 0);
    }

    /**
     * Starts a capture by the still capture mode set (in time-lapse mode: the time-lapse number of
     * pictures, the time-lapse interval apart), with events as in initiateCapture.
     */
    public void initiateOpenCapture() throws ThetaException {
        transaction(INITIATE_OPEN_CAPTURE, null, null, 0, 0);
    }

    /**
     * @param interval milliseconds between time-lapse pictures
     */
    public void setTimeLapseInterval(final int interval) throws ThetaException {
        setDeviceProp(TIMELAPSE_INTERVAL, interval, 4);
    }

    public void setTimeLapseNumber(final int number) throws ThetaException {
        setDeviceProp(TIMELAPSE_NUMBER, number, 2);
    }

    /**
     * @param mode PTP still capture mode: 1 normal, 2 burst, 3 time-lapse
     */
    public void setStillCaptureMode(final short mode) throws ThetaException {
        setDeviceProp(STILL_CAPTURE_MODE, mode, 2);
    }

    /**
     * @param delay seconds until the camera sleeps, 0 for never
     */
    public void setSleepDelay(final short delay) throws ThetaException {
        setDeviceProp(SLEEP_DELAY, delay, 2);
    }

    public int getSleepDelay() throws ThetaException {
        return (int) getDeviceProp(SLEEP_DELAY);
    }

    /**
     * @param delay minutes until the camera powers off, 0 for never
     */
    public void setAutoPowerOffDelay(final int delay) throws ThetaException {
        setDeviceProp(AUTO_POWER_OFF_DELAY, delay, 1);
    }

    public int getAutoPowerOffDelay() throws ThetaException {
        return (int) getDeviceProp(AUTO_POWER_OFF_DELAY);
    }

    public void setExposureIndex(final ISOSpeed isoSpeed) throws ThetaException {
        setDeviceProp(EXPOSURE_INDEX, isoSpeed.getValue(), 2);
    }

    public void setShutterSpeed(final ShutterSpeed shutterSpeed) throws ThetaException {
        setDeviceProp(SHUTTER_SPEED, shutterSpeed.getValue(), 8);
    }

    private long getDeviceProp(final int code) throws ThetaException {
        byte[] data = transaction(GET_DEVICE_PROP_VALUE, null, null, code);
        long value = 0;
        for (int i = data.length - 1; i >= 0; i--) {
            value = value << 8 | (data[i] & 0xFF);
        }
        return value;
    }

    private void setDeviceProp(final int code, final long value, final int size) throws ThetaException {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (value >>> 8 * i);
        }
        transaction(SET_DEVICE_PROP_VALUE, data, null, code);
    }

    /**
     * Runs one operation: the request, the data phase out (dataOut) or in (returned, empty when
     * there is none), and the response.
     *
     * @throws ThetaException the response is not OK, or the connection failed
     */
    private synchronized byte[] transaction(final int code, final byte[] dataOut, final DataReceivedListener listener,
            final int... params) throws ThetaException {
        int tid = transactionId++;
        try {
            ByteBuffer request = buffer(10 + 4 * params.length)
                    .putInt(dataOut == null ? NO_DATA_OR_DATA_IN : DATA_OUT).putShort((short) code).putInt(tid);
            for (int param : params) {
                request.putInt(param);
            }
            send(commandOut, OPERATION_REQUEST, request.array());
            if (dataOut != null) {
                send(commandOut, START_DATA, buffer(12).putInt(tid).putLong(dataOut.length).array());
                send(commandOut, END_DATA, buffer(4 + dataOut.length).putInt(tid).put(dataOut).array());
            }
            ByteArrayOutputStream dataIn = new ByteArrayOutputStream();
            while (true) {
                ByteBuffer packet = receive(commandIn);
                int type = packet.getInt();
                if (type == OPERATION_RESPONSE) {
                    int response = packet.getShort() & 0xFFFF;
                    if (response != RESPONSE_OK) {
                        throw new ThetaException(String.format("operation 0x%04X: response 0x%04X", code, response));
                    }
                    return dataIn.toByteArray();
                }
                if (type == DATA || type == END_DATA) {
                    packet.getInt(); // transaction id
                    dataIn.write(packet.array(), packet.position(), packet.remaining());
                    if (listener != null) {
                        listener.onDataPacketReceived(packet.remaining());
                    }
                }
            }
        } catch (IOException e) {
            throw new ThetaException(String.format("operation 0x%04X: %s", code, e));
        }
    }

    /**
     * Hands each event to the listener until the event connection ends; an end not caused by
     * close() is reported as onEventListenerInterrupted.
     */
    private void listenEvents(final DataInputStream in) {
        try {
            while (true) {
                ByteBuffer packet = receive(in);
                if (packet.getInt() != EVENT) {
                    continue;
                }
                int code = packet.getShort() & 0xFFFF;
                int tid = packet.getInt();
                int param = packet.remaining() >= 4 ? packet.getInt() : 0;
                PtpipEventListener listener = eventListener;
                switch (code) {
                    case EVENT_OBJECT_ADDED: listener.onObjectAdded(param); break;
                    case EVENT_CAPTURE_COMPLETE: listener.onCaptureComplete(tid); break;
                    case EVENT_DEVICE_PROP_CHANGED: listener.onDevicePropChanged(param); break;
                    case EVENT_STORE_FULL: listener.onStoreFull(param); break;
                    default: break;
                }
            }
        } catch (IOException e) {
            if (!closing) {
                eventListener.onEventListenerInterrupted();
            }
        }
    }

    private void closeSockets() {
        closing = true;
        for (Socket socket : new Socket[] { commandSocket, eventSocket }) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // already unusable
            }
        }
    }

    /**
     * Takes an unconnected socket from the factory (a network's factory binds it to that network)
     * and connects it to the camera.
     */
    private static Socket connect(final SocketFactory socketFactory, final String ip) throws IOException {
        Socket socket = socketFactory.createSocket();
        try {
            socket.connect(new InetSocketAddress(ip, PORT));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    private static ByteBuffer buffer(final int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void send(final OutputStream out, final int type, final byte[] payload) throws IOException {
        out.write(buffer(8 + payload.length).putInt(8 + payload.length).putInt(type).put(payload).array());
        out.flush();
    }

    /**
     * Reads one packet and returns it from its type on: getInt() gives the type, then the payload.
     */
    private static ByteBuffer receive(final DataInputStream in) throws IOException {
        int length = Integer.reverseBytes(in.readInt());
        byte[] packet = new byte[length - 4];
        in.readFully(packet);
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Checks that the packet is of the wanted type; an Init_Fail or anything else becomes a
     * ThetaException.
     */
    private static ByteBuffer expect(final ByteBuffer packet, final int type) throws ThetaException {
        int got = packet.getInt();
        if (got == INIT_FAIL) {
            throw new ThetaException("camera refused the connection, reason " + packet.getInt());
        }
        if (got != type) {
            throw new ThetaException("unexpected PTP/IP packet type " + got);
        }
        return packet;
    }
}
