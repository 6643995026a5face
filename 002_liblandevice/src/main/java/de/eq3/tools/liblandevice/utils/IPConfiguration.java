package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * The IP settings of a device: flags, then IP address, netmask, gateway and DNS server.
 */
public class IPConfiguration {
	/**
	 * Flag bit: DHCP on
	 */
	private static final int DHCP = 1;
	/**
	 * Flag bit: the device still uses its factory key
	 */
	private static final int DEFAULT_CRYPT = 2;
	/**
	 * true if the device takes its addresses by DHCP
	 */
	private final boolean dhcp;
	/**
	 * true if the device still uses its factory key
	 */
	private final boolean defaultCrypt;
	/**
	 * IP address, netmask, gateway and DNS server
	 */
	private final InetAddress[] addresses;

	/**
	 * Create a configuration from its values.
	 */
	public IPConfiguration(boolean dhcp, boolean defaultCrypt, InetAddress ipAddress, InetAddress netmask,
			InetAddress gateway, InetAddress dnsServer) {
		this.dhcp = dhcp;
		this.defaultCrypt = defaultCrypt;
		addresses = new InetAddress[] { ipAddress, netmask, gateway, dnsServer };
	}

	/**
	 * Parse a configuration payload.
	 */
	public IPConfiguration(byte[] data) throws UnknownHostException {
		dhcp = (data[0] & DHCP) != 0;
		defaultCrypt = (data[0] & DEFAULT_CRYPT) != 0;
		addresses = new InetAddress[4];
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = InetAddress.getByAddress(Arrays.copyOfRange(data, 1 + 4 * i, 5 + 4 * i));
		}
	}

	/**
	 * Get the configuration payload.
	 */
	public byte[] getBytes() {
		byte[] data = new byte[17];
		data[0] = (byte) ((dhcp ? DHCP : 0) | (defaultCrypt ? DEFAULT_CRYPT : 0));
		for (int i = 0; i < addresses.length; i++) {
			System.arraycopy(addresses[i].getAddress(), 0, data, 1 + 4 * i, 4);
		}
		return data;
	}

	/**
	 * true if the device takes its addresses by DHCP.
	 */
	public boolean isDhcp() {
		return dhcp;
	}

	/**
	 * true if the device still uses its factory key.
	 */
	public boolean isDefaultCrypt() {
		return defaultCrypt;
	}

	/**
	 * Get the IP address.
	 */
	public InetAddress getIpAddress() {
		return addresses[0];
	}

	/**
	 * Get the netmask.
	 */
	public InetAddress getNetmask() {
		return addresses[1];
	}

	/**
	 * Get the gateway.
	 */
	public InetAddress getGateway() {
		return addresses[2];
	}

	/**
	 * Get the DNS server.
	 */
	public InetAddress getDnsServer() {
		return addresses[3];
	}
}
