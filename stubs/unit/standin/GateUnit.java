/*
 * Stand-in for the gate control unit, a device this machine does not have. Each unit keeps its
 * own state (issued ids, unit code, setting values, gate state, current errors, error history,
 * learning mode) and answers the app over an RFCOMM socket whose far end it holds, framing every
 * packet with the app's own Packet.encode/decode, as the protocol in the app's Packet class.
 */
package standin;

import android.bluetooth.BluetoothSocket;

import it.zenralor.app.bluetooth.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class GateUnit {
    /** Gate states as the app's gate views number them. */
    public static final int STOPPED = 0, OPEN = 1, PEDESTRIAN = 2, CLOSED = 3;

    /** Command bits of SET_COMMANDS. */
    static final int STEP = 1, PED = 2, CLOSE = 4, OPEN_CMD = 8, STOP = 16;

    /** Quiet time after which a unit issues an id to a phone that sent none. */
    static final long ISSUE_ID_AFTER_MS = 1000;

    private static final Map<String, GateUnit> UNITS = new LinkedHashMap<String, GateUnit>();

    static {
        reset();
    }

    public final String address;
    public final String name;
    public final int code;
    public final boolean paired;
    private final int[] values;
    private final Map<Integer, Integer> pending = new HashMap<Integer, Integer>();
    private final List<Integer> ids = new ArrayList<Integer>();
    private final List<int[]> history = new ArrayList<int[]>();
    private final List<Packet> received = new ArrayList<Packet>();
    private final long bootTime = System.currentTimeMillis();
    private final Random random = new Random();
    private int state = CLOSED;
    private int errors;
    private boolean learning;
    private int ucid;
    private Thread session;
    private OutputStream link;
    /** A command the unit leaves unanswered, as if its reply were lost; null answers all. */
    public volatile byte[] unanswered;

    GateUnit(String address, String name, int code, boolean paired, int... values) {
        this.address = address;
        this.name = name;
        this.code = code;
        this.paired = paired;
        this.values = values;
        history.add(new int[] {2, clock() - 7200});
        history.add(new int[] {1 | 8, clock() - 600});
    }

    /** Puts back the two units as they leave the factory. */
    public static synchronized void reset() {
        for (GateUnit unit : UNITS.values()) {
            unit.dropLink();
        }
        UNITS.clear();
        add(new GateUnit("00:0E:A0:00:01:24", "WG24", 258, true, 1, 45, 70, 2, 30, 20, 3, 0));
        add(new GateUnit("00:0E:A0:00:04:00", "SL400", 515, false, 1, 20, 60, 1, 45, 20));
    }

    private static void add(GateUnit unit) {
        UNITS.put(unit.address, unit);
    }

    public static synchronized List<GateUnit> all() {
        return new ArrayList<GateUnit>(UNITS.values());
    }

    public static synchronized GateUnit at(String address) {
        return UNITS.get(address);
    }

    /** The unit's clock in seconds since it was powered on. */
    int clock() {
        return 100000 + (int) ((System.currentTimeMillis() - bootTime) / 1000);
    }

    public synchronized int value(int setting) {
        return values[setting];
    }

    public synchronized int state() {
        return state;
    }

    public synchronized boolean learning() {
        return learning;
    }

    public synchronized int issuedIds() {
        return ids.size();
    }

    /** How many packets with this command the unit has received. */
    public synchronized int received(byte[] command) {
        int count = 0;
        for (Packet p : received) {
            count += Arrays.equals(p.getCommand(), command) ? 1 : 0;
        }
        return count;
    }

    public synchronized int historySize() {
        return history.size();
    }

    /** Raises (or, with 0, clears) the current error bits; raised ones go into the history. */
    public synchronized void setErrors(int bits) {
        errors = bits;
        if (bits != 0) {
            history.add(new int[] {bits, clock()});
        }
    }

    /** Opens a link on the far end of the app's socket. */
    synchronized void link(final BluetoothSocket socket) {
        dropLink();
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        final InputStream in = shadow.getOutputStreamSink();
        final OutputStream out = shadow.getInputStreamFeeder();
        link = out;
        session = new Thread("unit " + name) {
            @Override
            public void run() {
                serve(socket, in, out);
            }
        };
        session.setDaemon(true);
        session.start();
    }

    /**
     * Drops the link: the unit's side of the socket goes dead, and the app's reads fail as on a
     * lost radio link.
     */
    public synchronized void dropLink() {
        if (session != null) {
            session.interrupt();
            session = null;
        }
    }

    /** The unit closes the link: the app reads to the end of its stream. */
    public synchronized void closeLink() throws IOException {
        link.close();
        dropLink();
    }

    /**
     * Serves one link until the app closes its socket or the link is dropped. The app writes
     * without flushing, so the unit polls for data rather than blocking on the pipe.
     */
    private void serve(BluetoothSocket socket, InputStream in, OutputStream out) {
        boolean authenticated = false;
        boolean opened = false;
        long quietSince = System.currentTimeMillis();
        try {
            while (true) {
                // read before the pipe: what the app wrote before it closed the socket is read first
                boolean connected = socket.isConnected();
                if (in.available() == 0) {
                    opened |= connected;
                    if (opened && !connected) {
                        return;
                    }
                    if (!authenticated && System.currentTimeMillis() - quietSince > ISSUE_ID_AFTER_MS) {
                        issueId(out);
                        quietSince = System.currentTimeMillis();
                    }
                    Thread.sleep(5);
                    continue;
                }
                Packet p = readPacket(in);
                quietSince = System.currentTimeMillis();
                if (p == null) {
                    return;
                }
                synchronized (this) {
                    received.add(p);
                }
                byte[] cmd = p.getCommand();
                if (p.isAck() || p.isError() || Arrays.equals(cmd, unanswered)) {
                    continue;
                }
                if (Arrays.equals(cmd, Packet.CONNECT) || Arrays.equals(cmd, Packet.RECONNECT)) {
                    authenticated = authenticate(p, out);
                } else if (Arrays.equals(cmd, Packet.DISCONNECT)) {
                    send(out, Packet.DISCONNECT_ACK);
                    return;
                } else if (authenticated) {
                    answer(p, out);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    private void issueId(OutputStream out) throws IOException {
        int id;
        synchronized (this) {
            id = random.nextInt();
            ids.add(id);
        }
        send(out, Packet.SET_ID, ByteBuffer.allocate(4).putInt(id).array());
    }

    private synchronized boolean authenticate(Packet p, OutputStream out) throws IOException {
        int id = ByteBuffer.wrap(p.getData()).getInt();
        if (Arrays.equals(p.getCommand(), Packet.CONNECT) && ids.contains(id)) {
            ucid = random.nextInt();
            send(out, Packet.CONNECT_ACK, ByteBuffer.allocate(4).putInt(ucid).array());
            return true;
        }
        if (Arrays.equals(p.getCommand(), Packet.RECONNECT) && id == ucid) {
            send(out, Packet.RECONNECT_ACK);
            return true;
        }
        send(out, Packet.ERROR, (byte) (Arrays.equals(p.getCommand(), Packet.CONNECT) ? 0xF0 : 0xFF));
        return false;
    }

    private synchronized void answer(Packet p, OutputStream out) throws IOException {
        byte[] cmd = p.getCommand();
        byte[] data = p.getData();
        if (Arrays.equals(cmd, Packet.PING)) {
            send(out, Packet.PING_ACK, (byte) (code >> 8), (byte) code);
        } else if (Arrays.equals(cmd, Packet.GET_STATE)) {
            send(out, Packet.GET_STATE_ACK, (byte) (state | (learning ? 0x80 : 0)));
        } else if (Arrays.equals(cmd, Packet.GET_ERROR)) {
            send(out, Packet.GET_ERROR_ACK, (byte) errors);
        } else if (Arrays.equals(cmd, Packet.GET_PARAMS)) {
            send(out, Packet.GET_PARAMS_ACK);
            ByteBuffer chunk = ByteBuffer.allocate(15);
            for (int i = 0, seq = 0; i < values.length; i += 7, seq++) {
                chunk.clear();
                chunk.put((byte) seq);
                for (int j = i; j < Math.min(i + 7, values.length); j++) {
                    chunk.putShort((short) values[j]);
                }
                send(out, Packet.SEND_PARAMS, Arrays.copyOf(chunk.array(), chunk.position()));
            }
            send(out, Packet.SEND_PARAMS_END);
        } else if (Arrays.equals(cmd, Packet.SET_PARAM)) {
            if (data[0] < 0 || data[0] >= values.length) {
                send(out, Packet.ERROR, (byte) 0x02);
            } else {
                pending.put((int) data[0], (int) (short) ((data[1] << 8) | (data[2] & 0xFF)));
                send(out, Packet.SET_PARAM_ACK);
            }
        } else if (Arrays.equals(cmd, Packet.COMMIT_PARAMS)) {
            for (Map.Entry<Integer, Integer> e : pending.entrySet()) {
                values[e.getKey()] = e.getValue();
            }
            pending.clear();
            send(out, Packet.COMMIT_PARAMS_ACK);
        } else if (Arrays.equals(cmd, Packet.GET_ERROR_HISTORY)) {
            send(out, Packet.GET_ERROR_HISTORY_ACK);
            ByteBuffer chunk = ByteBuffer.allocate(11);
            for (int i = 0, seq = 0; i < history.size(); i += 2, seq++) {
                chunk.clear();
                chunk.put((byte) seq);
                for (int j = i; j < Math.min(i + 2, history.size()); j++) {
                    chunk.put((byte) history.get(j)[0]).putInt(history.get(j)[1]);
                }
                send(out, Packet.SEND_ERROR_HISTORY, Arrays.copyOf(chunk.array(), chunk.position()));
            }
            send(out, Packet.SEND_ERROR_HISTORY_END, ByteBuffer.allocate(4).putInt(clock()).array());
        } else if (Arrays.equals(cmd, Packet.DELETE_ERROR)) {
            history.clear();
            send(out, Packet.DELETE_ERROR_ACK);
        } else if (Arrays.equals(cmd, Packet.ENTER_LEARNING_STATE)) {
            learning = true;
            send(out, Packet.ENTER_LEARNING_STATE_ACK);
        } else if (Arrays.equals(cmd, Packet.SET_COMMANDS)) {
            command(data[0]);
            send(out, Packet.SET_COMMANDS_ACK);
        }
    }

    /**
     * While learning, a step ends it with the gate closed (learnt) and a stop aborts it with the
     * gate stopped midway; other commands keep it learning. Otherwise each command moves the gate.
     */
    private void command(int bits) {
        if (learning) {
            if ((bits & (STEP | STOP)) != 0) {
                learning = false;
                state = (bits & STOP) != 0 ? STOPPED : CLOSED;
            }
        } else if ((bits & STOP) != 0) {
            state = STOPPED;
        } else if ((bits & OPEN_CMD) != 0) {
            state = OPEN;
        } else if ((bits & CLOSE) != 0) {
            state = CLOSED;
        } else if ((bits & PED) != 0) {
            state = PEDESTRIAN;
        } else if ((bits & STEP) != 0) {
            state = state == CLOSED ? OPEN : CLOSED;
        }
    }

    private static Packet readPacket(InputStream in) throws IOException {
        int sof;
        do {
            sof = in.read();
            if (sof < 0) {
                return null;
            }
        } while ((byte) sof != Packet.SOF);
        int len = in.read();
        if (len < 0) {
            return null;
        }
        byte[] frame = new byte[8 + len * 2];
        frame[0] = Packet.SOF;
        frame[1] = (byte) len;
        for (int i = 2; i < frame.length; i++) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            frame[i] = (byte) b;
        }
        return Packet.decode(frame);
    }

    private static void send(OutputStream out, byte[] command, byte... data) throws IOException {
        out.write(new Packet(command, data.length == 0 ? null : data).encode());
        out.flush();
    }
}
