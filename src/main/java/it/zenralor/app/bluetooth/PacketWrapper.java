/*
 * Holds a Packet together with a needsAck flag; both are fixed at construction and only read
 * afterwards.
 */
package it.zenralor.app.bluetooth;

public class PacketWrapper {

	private Packet mPacket;
	private boolean needsAck;

	public PacketWrapper(Packet p, boolean ack) {
		mPacket = p;
		needsAck = ack;
	}

	public Packet getPacket() {
		return mPacket;
	}

	public boolean needsAck() {
		return needsAck;
	}

}
