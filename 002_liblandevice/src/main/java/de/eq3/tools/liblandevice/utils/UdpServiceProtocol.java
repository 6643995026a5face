package de.eq3.tools.liblandevice.utils;

/**
 * A service that a device offers: protocol id and port.
 */
public class UdpServiceProtocol {
	/**
	 * The protocol id
	 */
	private final int protocolId;
	/**
	 * The port of the service
	 */
	private final int port;

	/**
	 * Create a service entry.
	 */
	public UdpServiceProtocol(int protocolId, int port) {
		this.protocolId = protocolId;
		this.port = port;
	}
}
