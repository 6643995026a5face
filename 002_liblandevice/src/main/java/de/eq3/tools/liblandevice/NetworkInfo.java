package de.eq3.tools.liblandevice;

/**
 * A network interface's name and its IPv4 address.
 */
public class NetworkInfo {
	/**
	 * The interface's name
	 */
	private final String networkInterfaceName;
	/**
	 * The interface's IPv4 address
	 */
	private final String ip;

	/**
	 * Create the information of one interface.
	 */
	public NetworkInfo(String networkInterfaceName, String ip) {
		this.networkInterfaceName = networkInterfaceName;
		this.ip = ip;
	}

	/**
	 * Get the interface's name.
	 */
	public String getNetworkInterfaceName() {
		return networkInterfaceName;
	}

	/**
	 * Get the interface's IPv4 address.
	 */
	public String getIP() {
		return ip;
	}
}
