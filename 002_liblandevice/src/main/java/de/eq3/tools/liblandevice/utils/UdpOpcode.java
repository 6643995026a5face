package de.eq3.tools.liblandevice.utils;

/**
 * The operations of the UDP protocol; the ordinal is the byte on the wire.
 */
public enum UdpOpcode {
	/**
	 * Add new opcodes only at the end; moving one changes its wire byte and the lookup in
	 * UdpResponse.
	 */
	Identify, GetConfiguration, GetRuntimeConfiguration, SetConfiguration, KeyExchange, StartBootloader,
	FirmwareUpdate, FactoryReset, Reboot
}
