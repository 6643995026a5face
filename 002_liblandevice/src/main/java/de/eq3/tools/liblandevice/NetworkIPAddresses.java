package de.eq3.tools.liblandevice;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the network interfaces that a multicast search can use.
 */
public final class NetworkIPAddresses {
	/**
	 * No instances.
	 */
	private NetworkIPAddresses() {
	}

	/**
	 * List every interface that is up, not loopback, supports multicast and has an IPv4 address.
	 */
	public static List<NetworkInfo> getNetworkInformation() throws SocketException {
		List<NetworkInfo> networkInfo = new ArrayList<>();
		for (NetworkInterface netint : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (netint.isUp() && !netint.isLoopback() && netint.supportsMulticast()) {
				for (InetAddress address : Collections.list(netint.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						networkInfo.add(new NetworkInfo(netint.getName(), address.getHostAddress()));
						break;
					}
				}
			}
		}
		return networkInfo;
	}
}
