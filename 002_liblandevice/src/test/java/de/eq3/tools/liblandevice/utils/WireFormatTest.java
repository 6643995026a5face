package de.eq3.tools.liblandevice.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

/**
 * Tests the keys and the wire format that every job rests on.
 */
public class WireFormatTest {
	/**
	 * A hex key gives its 16 bytes; a passphrase its MD5 digest.
	 */
	@Test
	public void keys() {
		// The mixed case is deliberate: the lowercase "ff" must read as 0xFF.
		byte[] hex = ByteArrayUtils.getBytesFromHexString("00CF3BA3E3CC6CC2887CA4115725F5ff");
		assertEquals(16, hex.length);
		assertEquals((byte) 0xCF, hex[1]);
		assertEquals((byte) 0xFF, hex[15]);
		// MD5("abc") = 900150983cd24fb0d6963f7d28e17f72
		assertArrayEquals(ByteArrayUtils.getBytesFromHexString("900150983cd24fb0d6963f7d28e17f72"),
				ByteArrayUtils.getBytesFromPassphrase("abc"));
	}

	/**
	 * A request's bytes read back as a response give every field again.
	 */
	@Test
	public void requestReadBack() {
		// A negative counter, a 0 inside the payload and an id filling all 24 bits check sign
		// handling, and that only the strings end at a 0.
		byte[] bytes = new UdpRequest(0xABCDEF, (byte) -3, "eQ3-*", "KEQ1", UdpOpcode.Reboot, new byte[] { 7, 0, 9 })
				.getBytes();
		UdpResponse response = new UdpResponse(bytes);
		assertEquals(0xABCDEF, response.getSenderId());
		assertEquals((byte) -3, response.getSenderCounter());
		assertEquals("eQ3-*", response.getDeviceTypeId());
		assertEquals("KEQ1", response.getSerialNumber());
		assertEquals(UdpOpcode.Reboot, response.getOpcode());
		assertArrayEquals(new byte[] { 7, 0, 9 }, response.getPayload());
	}

	/**
	 * A configuration turned to bytes and back keeps its flags and addresses.
	 */
	@Test
	public void ipConfigurationRoundTrip() throws Exception {
		IPConfiguration config = new IPConfiguration(true, false, InetAddress.getByName("10.1.2.3"),
				InetAddress.getByName("255.255.0.0"), InetAddress.getByName("10.1.0.1"), InetAddress.getByName("10.1.0.2"));
		IPConfiguration back = new IPConfiguration(config.getBytes());
		assertTrue(back.isDhcp());
		assertFalse(back.isDefaultCrypt());
		assertEquals(config.getIpAddress(), back.getIpAddress());
		assertEquals(config.getNetmask(), back.getNetmask());
		assertEquals(config.getGateway(), back.getGateway());
		assertEquals(config.getDnsServer(), back.getDnsServer());
		// A first byte of 2 alone must set the default-crypt flag, with every address zero.
		assertTrue(new IPConfiguration(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }).isDefaultCrypt());
	}
}
