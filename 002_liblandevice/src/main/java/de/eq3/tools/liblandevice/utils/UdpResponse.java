package de.eq3.tools.liblandevice.utils;

import java.util.Arrays;

/**
 * A received datagram of the UDP protocol, parsed.
 */
public class UdpResponse {
	/**
	 * The asking side's id
	 */
	private final int senderId;
	/**
	 * The asking side's counter
	 */
	private final byte senderCounter;
	/**
	 * The device type
	 */
	private final String deviceTypeId;
	/**
	 * The serial number
	 */
	private final String serialNumber;
	/**
	 * The operation
	 */
	private final UdpOpcode opcode;
	/**
	 * The bytes after the opcode
	 */
	private final byte[] payload;

	/**
	 * Parse a datagram.
	 */
	public UdpResponse(byte[] data) {
		senderId = ByteArrayUtils.readInt(data, 0, 3);
		senderCounter = data[3];
		deviceTypeId = ByteArrayUtils.readString(data, 4);
		serialNumber = ByteArrayUtils.readString(data, 5 + deviceTypeId.length());
		// Each string is followed by one 0 byte, hence the +1s: type "eQ3-*" and serial "KEQ1" put
		// the opcode at 6 + 5 + 4 = 15.
		int index = 6 + deviceTypeId.length() + serialNumber.length();
		// The byte is signed, so values of 0x80 and above, or past the last opcode, throw
		// ArrayIndexOutOfBoundsException.
		opcode = UdpOpcode.values()[data[index]];
		// This is empty when the opcode is the last byte.
		payload = Arrays.copyOfRange(data, index + 1, data.length);
	}

	/**
	 * Get the asking side's id.
	 */
	public int getSenderId() {
		return senderId;
	}

	/**
	 * Get the asking side's counter.
	 */
	public byte getSenderCounter() {
		return senderCounter;
	}

	/**
	 * Get the device type.
	 */
	public String getDeviceTypeId() {
		return deviceTypeId;
	}

	/**
	 * Get the serial number.
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Get the operation.
	 */
	public UdpOpcode getOpcode() {
		return opcode;
	}

	/**
	 * Get the bytes after the opcode.
	 */
	public byte[] getPayload() {
		return payload;
	}
}
