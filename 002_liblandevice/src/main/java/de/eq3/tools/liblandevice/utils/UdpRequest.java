package de.eq3.tools.liblandevice.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A datagram of the UDP protocol: sender id and counter, device type and serial number, opcode and payload.
 */
public class UdpRequest {
	/**
	 * The datagram's bytes
	 */
	private final byte[] bytes;

	/**
	 * Create a request without payload.
	 */
	public UdpRequest(int senderId, byte senderCounter, String deviceType, String serialNumber, UdpOpcode opcode) {
		this(senderId, senderCounter, deviceType, serialNumber, opcode, new byte[0]);
	}

	/**
	 * Create a request with payload.
	 */
	public UdpRequest(int senderId, byte senderCounter, String deviceType, String serialNumber, UdpOpcode opcode,
			byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write(int) keeps only the low 8 bits, so only the low 24 bits of senderId are sent, high
		// byte first: 0xABCDEF gives AB CD EF.
		out.write(senderId >> 16);
		out.write(senderId >> 8);
		out.write(senderId);
		out.write(senderCounter);
		writeString(out, deviceType);
		writeString(out, serialNumber);
		out.write(opcode.ordinal());
		out.write(payload, 0, payload.length);
		bytes = out.toByteArray();
	}

	/**
	 * Write a 0-terminated ASCII string.
	 */
	private static void writeString(ByteArrayOutputStream out, String text) {
		// Characters outside ASCII become '?'.
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		out.write(data, 0, data.length);
		out.write(0);
	}

	/**
	 * Get the datagram's bytes.
	 */
	public byte[] getBytes() {
		return bytes;
	}
}
