/*
 * Models one frame of a nibble-encoded serial protocol: a 2-byte command plus 0 to 15 data bytes.
 * The frame is encoded as SOF, LEN, every command and data byte split into high and low nibble
 * bytes, then a two-nibble XOR checksum. Most command constants have an ACK twin whose first byte
 * has bit 7 set, which isAck and getAck rely on. decode checks size and checksum before rebuilding
 * a Packet, while encode, getChecksum and toString all go through pack. Packets are Parcelable so
 * they can travel as intent extras.
 */
package it.zenralor.app.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Packet implements Parcelable, Cloneable {

	/**
	 * Start-of-frame byte, also used as the starting value of the checksum.
	 */
	public static final byte SOF = (byte) 0xA0;

	public static final byte PING[] = new byte[] { (byte) 0x00, (byte) 0x01 };
	public static final byte PING_ACK[] = new byte[] { (byte) 0x80, (byte) 0x01 };

	public static final byte CONNECT[] = new byte[] { (byte) 0x01, (byte) 0x07 };
	public static final byte CONNECT_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x07 };

	public static final byte DISCONNECT[] = new byte[] { (byte) 0x01,
			(byte) 0x08 };
	public static final byte DISCONNECT_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x08 };

	public static final byte RECONNECT[] = new byte[] { (byte) 0x01, (byte) 0x0E };
	public static final byte RECONNECT_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x0E };

	public static final byte SET_ID[] = new byte[] { (byte) 0x01, (byte) 0x0F };
	public static final byte SET_ID_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x0F };

	public static final byte ENTER_LEARNING_STATE[] = new byte[] { (byte) 0x01,
			(byte) 0x12 };
	public static final byte ENTER_LEARNING_STATE_ACK[] = new byte[] {
			(byte) 0x81, (byte) 0x12 };

	public static final byte ERROR[] = new byte[] { (byte) 0x00, (byte) 0x07 };

	public static final byte GET_STATE[] = new byte[] { (byte) 0x01, (byte) 0x00 };
	public static final byte GET_STATE_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x00 };

	public static final byte GET_ERROR[] = new byte[] { (byte) 0x01, (byte) 0x10 };
	public static final byte GET_ERROR_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x10 };
	public static final byte GET_ERROR_HISTORY[] = new byte[] { (byte) 0x01,
			(byte) 0x11 };
	public static final byte GET_ERROR_HISTORY_ACK[] = new byte[] {
			(byte) 0x81, (byte) 0x11 };

	public static final byte SEND_ERROR_HISTORY[] = new byte[] { (byte) 0x01,
			(byte) 0x14 };

	public static final byte SEND_ERROR_HISTORY_ACK[] = new byte[] {
			(byte) 0x81, (byte) 0x14 };

	public static final byte SEND_ERROR_HISTORY_END[] = new byte[] {
			(byte) 0x01, (byte) 0x15 };

	public static final byte SEND_ERROR_HISTORY_END_ACK[] =

	new byte[] { (byte) 0x81, (byte) 0x15 };

	public static final byte GET_PARAM[] = new byte[] { (byte) 0x01, (byte) 0x05 };
	public static final byte GET_PARAM_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x05 };

	public static final byte[] SET_PARAM = { (byte) 0x01, (byte) 0x06 };
	public static final byte[] SET_PARAM_ACK = { (byte) 0x81, (byte) 0x06 };
	public static final byte[] COMMIT_PARAMS = { (byte) 0x01, (byte) 0x09 };
	public static final byte COMMIT_PARAMS_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x09 };
	public static final byte GET_PARAMS[] = new byte[] { (byte) 0x01,
			(byte) 0x0A };
	public static final byte GET_PARAMS_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x0A };
	public static final byte SEND_PARAMS[] = new byte[] { (byte) 0x01,
			(byte) 0x0B };
	public static final byte SEND_PARAMS_END[] = new byte[] { (byte) 0x01,
			(byte) 0x0C };

	public static final byte SET_COMMANDS[] = new byte[] { (byte) 0x01,
			(byte) 0x03 };
	public static final byte SET_COMMANDS_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x03 };
	public static final byte DELETE_ERROR[] = new byte[] { (byte) 0x01,
			(byte) 0x16 };
	public static final byte DELETE_ERROR_ACK[] = new byte[] { (byte) 0x81,
			(byte) 0x16 };

	/**
	 * Parcelable factory; it delegates to the private Parcel constructor.
	 */
	public static final Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {

		@Override
		public Packet createFromParcel(Parcel in) {
			return new Packet(in);
		}

		@Override
		public Packet[] newArray(int size) {
			return new Packet[size];
		}
	};

	private byte[] command;
	private byte[] data;

	/**
	 * Constructs a Packet with specified parameter
	 * 
	 * @param command
	 *            A 2 byte array that contains the command to send
	 * @param data
	 *            The payload data
	 * @throws IllegalArgumentException
	 *             when malformed parameters
	 */
	public Packet(byte[] command, byte[] data) {
		if (command == null) {
			throw new IllegalArgumentException("Command cannot be null");
		} else {
			if (command.length != 2) {
				throw new IllegalArgumentException("command length must be 2");
			}
		}
		// A null data array means no payload, and more than 0x0F bytes is rejected, the same limit
		// pack enforces. Both arrays are stored by reference, so later changes by the caller show
		// through.
		if (((data == null || (data != null && data.length <= 0x0F)))) {

			this.command = command;
			this.data = data;

		} else
			throw new IllegalArgumentException("Malformed data");

	}

	/**
	 * Reads command then data, the order writeToParcel writes them, and skips the public
	 * constructor's checks. A null data array written to the parcel comes back as null.
	 */
	private Packet(Parcel in) {
		command = in.createByteArray();
		data = in.createByteArray();
	}

	/**
	 * Decodes a byte array that contains our bluetooth protocol format
	 * 
	 * @param packet
	 *            array containing our format
	 * @return A decoded packet if succeed, null otherwise
	 */
	public static Packet decode(byte[] packet) {
		// unpack returns null for a short frame, a wrong size or a bad checksum, and that null is
		// passed on to the caller.
		byte[][] temp = unpack(packet);
		if (temp == null) {
			return null;
		} else {
			return new Packet(temp[0], temp[1]);
		}
	}

	/**
	 * @param command
	 * @param data
	 * @return The byte[] to send to bluetooth device
	 */
	public static byte[] encode(byte[] command, byte[] data) {
		return pack(command, data);
	}

	/**
	 * 
	 * @param command
	 * @throws NullPointerException
	 * @return The byte[] to send to bluetooth device
	 */
	public static byte[] encode(Packet command) {
		return encode(command.command, command.data);
	}

	/**
	 * Instance method for encoding data inside this class
	 * 
	 * @return The byte[] to send to bluetooth device
	 */
	public byte[] encode() {
		return encode(command, data);
	}

	/**
	 * 
	 * @return A copy of command byte[]
	 */
	public byte[] getCommand() {
		return this.command.clone();
	}

	/**
	 * 
	 * @return A copy of data byte[]
	 */
	public byte[] getData() {
		return this.data != null ? this.data.clone() : null;
	}

	/**
	 * Checks if this packet is error one
	 * 
	 * @return true if this packet is error false otherwise
	 */
	public boolean isError() {
		// Only the command is compared; any data bytes are ignored.
		return Arrays.equals(command, ERROR);
	}

	/**
	 * Checks if this packet is an ACK packet
	 * 
	 * @return true if this packet is an ACK packet, false otherwise
	 */
	public boolean isAck() {
		// Tests bit 7 of the first command byte: 0x81 0x07 counts as an ACK, 0x01 0x07 does not,
		// and ERROR (0x00 0x07) does not either.
		return ((int) (command[0] & (byte) 0x80)) != 0;

	}

	/**
	 * Gets the ack for this packet
	 * 
	 * @return the ACK for this packet
	 */

	public Packet getAck() {
		// ACK and error packets return themselves. Any other packet gets a data-less reply with
		// bit 7 set, so GET_STATE (0x01 0x00) gives 0x81 0x00, equal to GET_STATE_ACK.
		if (isAck() || isError()) {
			return this;
		} else {
			byte[] tempCommand = this.command.clone();
			tempCommand[0] = (byte) (tempCommand[0] | 0x80);
			return new Packet(tempCommand, null);
		}

	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if ((object instanceof Packet)) {
			Packet temp = (Packet) object;
			return Arrays.equals(data, temp.data)
					&& Arrays.equals(command, temp.command);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same two arrays that equals compares, so equal packets get equal hashes.
		int result = Arrays.hashCode(command);
		result = 31 * result;
		result = 31 * result + Arrays.hashCode(data);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByteArray(command);
		out.writeByteArray(data);
	}

	@Override
	public Object clone() {

		// Deep copy: both arrays are cloned, unlike the public constructor, which keeps the
		// caller's references.
		return new Packet(this.command.clone(),
				this.data != null ? this.data.clone() : null);
	}

	public byte getLength() {
		return (byte) ((this.data != null) ? this.data.length : 0);
	}

	public byte getChecksum() {
		byte[] packet = encode();
		// Rejoins the last two encoded nibbles. Both are 0..15, so this gives back the chk byte
		// generateChecksum computed; for PING that is 0xA1.
		return (byte) ((packet[packet.length - 2] << 4) + packet[packet.length - 1]);

	}

	private static byte[] pack(byte[] command, byte[] data) {
		byte[] temp = null;
		// Bad input makes pack, and so every encode, return null instead of throwing.
		if (command != null && command.length == 2
				&& ((data == null || data.length <= 0x0F))) {
			// Eight framing bytes (SOF, LEN, four command nibbles, two checksum nibbles) plus two
			// per data byte, so 3 data bytes give 14.
			temp = new byte[8 + ((data != null) ? data.length * 2 : 0)];
			temp[0] = SOF; // SOF
			temp[1] = (byte) ((data != null) ? data.length : 0); // LEN

			// The & 0x0F after >>> drops the sign extension, so 0x81 becomes 0x08 then 0x01.
			temp[2] = (byte) ((command[0] >>> 4) & 0x0F); // CMDH H
			temp[3] = (byte) (command[0] & 0x0F); // CMDH L
			temp[4] = (byte) ((command[1] >>> 4) & 0x0F); // CMDL H
			temp[5] = (byte) (command[1] & 0x0F); // CMDL L

			if (data != null) {
				for (int i = 0; i < data.length; i++) {
					temp[i * 2 + 6] = (byte) ((data[i] >>> 4) & 0x0F);
					temp[i * 2 + 7] = (byte) (data[i] & 0x0F);
				}
			}
			// Fills the last two slots, still 0 after the loops above, with the checksum nibbles.
			generateChecksum(temp);
			temp.clone();
		}

		return temp;
	}

	private static byte[][] unpack(byte[] packet) {
		byte[][] temp = null;
		// Accepts only frames of at least 8 bytes whose checksum matches and whose size equals
		// LEN*2+8; for example, LEN 2 needs exactly 12 bytes.
		if (packet != null && packet.length >= 8 && controlChecksum(packet)
				&& packet.length == packet[1] * 2 + 8) {
			temp = new byte[2][];
			byte[] command = new byte[2];
			// Rebuilds each byte as high nibble shifted into the top four bits plus the low
			// nibble, so 0x08 and 0x01 give 0x81. This assumes every incoming nibble byte is in
			// 0..15.
			command[0] = (byte) (((packet[2] << 4) & 0xF0));
			command[0] += packet[3];
			command[1] = (byte) (((packet[4] << 4) & 0xF0));
			command[1] += packet[5];
			byte[] data = null;
			if (packet[1] != 0) {
				data = new byte[packet[1]];
				for (int i = 0; i < packet[1] * 2; i += 2) {
					data[i / 2] = (byte) ((packet[i + 6] << 4) & 0xF0);
					data[i / 2] += packet[i + 7];
				}
			}
			temp[0] = command;
			temp[1] = data;

		}
		return temp;
	}

	/**
	 * XOR seeded with SOF over indices 1 to the end. Odd indices (LEN and low nibbles) are used as
	 * they are and even indices (high nibbles) are shifted left 4 first. The result therefore
	 * equals SOF ^ LEN ^ every command and data byte. The two checksum slots are still 0 here, so
	 * including them changes nothing. For PING: A0 ^ 00 ^ 00 ^ 01 = A1.
	 */
	private static boolean generateChecksum(byte[] temp) {
		boolean succeeded = false;
		byte chk = SOF;
		if (temp != null) {
			for (int i = 1; i < temp.length; i++) {
				if (i % 2 == 0) {
					chk = (byte) (temp[i] << 4 ^ chk);
				} else {
					chk ^= temp[i];
				}
			}

			temp[temp.length - 2] = (byte) ((chk >>> 4) & 0x0F);
			temp[temp.length - 1] = (byte) (chk & 0x0F);
			succeeded = true;

		}
		return succeeded;
	}

	/**
	 * Same XOR as generateChecksum, but it stops before the last two bytes and compares them with
	 * the result. It needs at least 2 bytes; unpack only calls it with 8 or more.
	 */
	public static boolean controlChecksum(byte[] packet) {
		byte temp = SOF;
		byte tmp;
		for (int i = 1; i < packet.length - 2; i++) {
			if (i % 2 == 0) {
				tmp = (byte) (packet[i] << 4);
			} else {
				tmp = packet[i];
			}
			temp ^= tmp;
		}

		return ((temp >>> 4) & 0x0F) == packet[packet.length - 2]
				&& (temp & 0x0F) == packet[packet.length - 1];
	}

	@Override
	public String toString() {
		// Prints the encoded frame rather than the raw command, one two-digit hex value per nibble
		// byte; PING prints "A0 00 00 00 00 01 0A 01 ".
		byte[] temp = this.encode();
		StringBuilder sb = new StringBuilder();
		for (byte b : temp) {
			sb.append(String.format("%02X ", b));
		}
		return sb.toString();

	}
}
