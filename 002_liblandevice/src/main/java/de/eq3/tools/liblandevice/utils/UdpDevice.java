package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;
import java.util.List;

/**
 * A device found on the LAN and what is known of it.
 */
public class UdpDevice {
	/**
	 * The name of the interface it was found on, "ANY" for broadcast
	 */
	private String networkInterface;
	/**
	 * The serial number
	 */
	private String serialNumber;
	/**
	 * The device type
	 */
	private String type;
	/**
	 * The firmware version
	 */
	private String version;
	/**
	 * The services the device offers
	 */
	private List<UdpServiceProtocol> serviceProtocols;
	/**
	 * The address the device answered from
	 */
	private InetAddress identifyAddress;
	/**
	 * The configured IP settings
	 */
	private IPConfiguration ipConfiguration;
	/**
	 * The IP settings in use
	 */
	private IPConfiguration runtimeIPConfiguration;
	/**
	 * true if the device answered a unicast request
	 */
	private boolean reachableByUnicast;
	/**
	 * The AES key for the encrypted commands
	 */
	private byte[] aesKey;
	/**
	 * true if the device accepted the last command under the key
	 */
	private boolean aesKeyProved;

	/**
	 * Get the name of the interface it was found on.
	 */
	public String getNetworkInterface() {
		return networkInterface;
	}

	/**
	 * Set the name of the interface it was found on.
	 */
	public void setNetworkInterface(String networkInterface) {
		this.networkInterface = networkInterface;
	}

	/**
	 * Get the serial number.
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Set the serial number.
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * Get the device type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Set the device type.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Get the firmware version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Set the firmware version.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Set the services the device offers.
	 */
	public void setServiceProtocols(List<UdpServiceProtocol> serviceProtocols) {
		this.serviceProtocols = serviceProtocols;
	}

	/**
	 * Get the address the device answered from.
	 */
	public InetAddress getIdentifyAddress() {
		return identifyAddress;
	}

	/**
	 * Set the address the device answered from.
	 */
	public void setIdentifyAddress(InetAddress identifyAddress) {
		this.identifyAddress = identifyAddress;
	}

	/**
	 * Get the configured IP settings.
	 */
	public IPConfiguration getIpConfiguration() {
		return ipConfiguration;
	}

	/**
	 * Set the configured IP settings.
	 */
	public void setIpConfiguration(IPConfiguration ipConfiguration) {
		this.ipConfiguration = ipConfiguration;
	}

	/**
	 * Get the IP settings in use.
	 */
	public IPConfiguration getRuntimeIPConfiguration() {
		return runtimeIPConfiguration;
	}

	/**
	 * Set the IP settings in use.
	 */
	public void setRuntimeIPConfiguration(IPConfiguration runtimeIPConfiguration) {
		this.runtimeIPConfiguration = runtimeIPConfiguration;
	}

	/**
	 * true if the device answered a unicast request.
	 */
	public boolean isReachableByUnicast() {
		return reachableByUnicast;
	}

	/**
	 * Set whether the device answered a unicast request.
	 */
	public void setReachableByUnicast(boolean reachableByUnicast) {
		this.reachableByUnicast = reachableByUnicast;
	}

	/**
	 * Get the AES key.
	 */
	public byte[] getAesKey() {
		// Returns the stored array itself, so a caller that changes its bytes changes this
		// device's key.
		return aesKey;
	}

	/**
	 * Set the AES key.
	 */
	public void setAesKey(byte[] aesKey) {
		// Keeps the reference it is given. Because of the String overload, setAesKey(null) does
		// not compile without a cast.
		this.aesKey = aesKey;
	}

	/**
	 * Set the AES key made from a passphrase.
	 */
	public void setAesKey(String passphrase) {
		// Per WireFormatTest, the key is the passphrase's 16-byte MD5 digest: "abc" gives
		// 900150983cd24fb0d6963f7d28e17f72.
		aesKey = ByteArrayUtils.getBytesFromPassphrase(passphrase);
	}

	/**
	 * true if the device accepted the last command under the key.
	 */
	public boolean isAesKeyProved() {
		return aesKeyProved;
	}

	/**
	 * Set whether the device accepted the last command under the key.
	 */
	public void setAesKeyProved(boolean aesKeyProved) {
		// Neither setAesKey touches this flag, so after a key change it keeps its old value until
		// it is set here.
		this.aesKeyProved = aesKeyProved;
	}
}
