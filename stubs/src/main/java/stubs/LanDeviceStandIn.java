/*
 * Stand-in for LAN devices, which are hardware that is not here. It answers their UDP protocol on
 * 127.0.0.1:43439 from a state of its own per device and sends nothing off this machine.
 */
package stubs;

import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpOpcode;
import de.eq3.tools.liblandevice.utils.UdpRequest;
import de.eq3.tools.liblandevice.utils.UdpResponse;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the requests of the devices given as TYPE/SERIAL/KEY/VERSION.
 */
public class LanDeviceStandIn implements Closeable {
	/**
	 * The devices, in argument order
	 */
	private final List<Device> devices = new ArrayList<>();
	/**
	 * The socket on 127.0.0.1:43439
	 */
	private final DatagramSocket socket;

	/**
	 * Start answering for the devices.
	 */
	public LanDeviceStandIn(String... specs) throws IOException {
		for (String spec : specs) {
			devices.add(new Device(spec.split("/"), devices.size()));
		}
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 43439));
		new Thread(this::serve).start();
	}

	/**
	 * Start the stand-in with one argument per device.
	 */
	public static void main(String[] args) throws IOException {
		new LanDeviceStandIn(args);
		System.out.println("Listening on 127.0.0.1:43439");
	}

	/**
	 * Stop answering.
	 */
	@Override
	public void close() {
		socket.close();
	}

	/**
	 * Get the last whole firmware image of the device at index, null if none.
	 */
	public byte[] getImage(int index) {
		return devices.get(index).image;
	}

	/**
	 * Answer requests until closed.
	 */
	private void serve() {
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			try {
				socket.receive(packet);
				UdpResponse request = new UdpResponse(Arrays.copyOf(packet.getData(), packet.getLength()));
				for (Device device : devices) {
					if (matches(request.getDeviceTypeId(), device.type) && matches(request.getSerialNumber(), device.serial)) {
						byte[] answer = new UdpRequest(request.getSenderId(), request.getSenderCounter(), device.type,
								device.serial, request.getOpcode(), device.handle(request)).getBytes();
						socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
					}
				}
			} catch (IOException | RuntimeException e) {
				if (!socket.isClosed()) {
					System.out.println("Bad datagram: " + e);
				}
			}
		}
	}

	/**
	 * true if the value matches the filter: "*" matches all, a trailing "*" a prefix.
	 */
	private static boolean matches(String filter, String value) {
		return filter.endsWith("*") ? value.startsWith(filter.substring(0, filter.length() - 1)) : filter.equals(value);
	}

	/**
	 * One device's state.
	 */
	private static final class Device {
		/**
		 * Type, serial number and version
		 */
		final String type, serial, version;
		/**
		 * The key it leaves the factory with
		 */
		final byte[] factoryKey;
		/**
		 * The position in the argument list
		 */
		final int position;
		/**
		 * The current key
		 */
		byte[] key;
		/**
		 * true while the factory key is in use
		 */
		boolean defaultCrypt;
		/**
		 * The configured IP settings
		 */
		IPConfiguration config;
		/**
		 * The blocks received in bootloader mode, null outside it
		 */
		ByteArrayOutputStream blocks;
		/**
		 * The index of the next firmware block
		 */
		int nextBlock;
		/**
		 * The last whole firmware image
		 */
		byte[] image;

		/**
		 * Create a device in its factory state.
		 */
		Device(String[] spec, int position) throws IOException {
			type = spec[0];
			serial = spec[1];
			factoryKey = ByteArrayUtils.getBytesFromHexString(spec[2]);
			version = spec[3];
			this.position = position;
			reset();
		}

		/**
		 * Restore the factory state.
		 */
		void reset() throws IOException {
			key = factoryKey;
			defaultCrypt = true;
			blocks = null;
			config = new IPConfiguration(new byte[] { 0, (byte) 192, (byte) 168, 0, (byte) (100 + position), -1, -1, -1,
					0, (byte) 192, (byte) 168, 0, 1, (byte) 192, (byte) 168, 0, 1 });
		}

		/**
		 * Handle a request, print it and return the answer's payload.
		 */
		byte[] handle(UdpResponse request) throws IOException {
			UdpOpcode opcode = request.getOpcode();
			String result = "";
			byte[] answer;
			if (opcode == UdpOpcode.Identify) {
				answer = Arrays.copyOf(version.getBytes("US-ASCII"), version.length() + 7);
				answer[version.length() + 2] = 1;
				answer[version.length() + 4] = 80;
			} else if (opcode == UdpOpcode.GetConfiguration || opcode == UdpOpcode.GetRuntimeConfiguration) {
				answer = new IPConfiguration(config.isDhcp(), defaultCrypt, config.getIpAddress(), config.getNetmask(),
						config.getGateway(), config.getDnsServer()).getBytes();
			} else {
				byte[] plain = decrypt(request);
				result = plain == null ? " refused: wrong key" : execute(opcode, plain);
				answer = new byte[] { (byte) (result.startsWith(" accepted") ? 1 : 0) };
			}
			System.out.println(serial + ": " + opcode + result);
			return answer;
		}

		/**
		 * Decrypt a command's payload, null if the key or header is wrong.
		 */
		byte[] decrypt(UdpResponse request) {
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
				byte[] data = cipher.doFinal(request.getPayload());
				boolean header = data.length >= 4 && ByteArrayUtils.readInt(data, 0, 3) == request.getSenderId()
						&& data[3] == request.getSenderCounter();
				return header ? Arrays.copyOfRange(data, 4, data.length) : null;
			} catch (GeneralSecurityException e) {
				return null;
			}
		}

		/**
		 * Carry out a command whose key is right and tell the result.
		 */
		String execute(UdpOpcode opcode, byte[] plain) throws IOException {
			switch (opcode) {
			case SetConfiguration:
				config = new IPConfiguration(plain);
				return " accepted: IP " + config.getIpAddress().getHostAddress() + (config.isDhcp() ? " DHCP" : "");
			case KeyExchange:
				if (plain.length != 16) {
					return " refused: key length";
				}
				key = plain;
				defaultCrypt = false;
				return " accepted: new key";
			case StartBootloader:
				blocks = new ByteArrayOutputStream();
				nextBlock = 0;
				return " accepted: bootloader mode";
			case FirmwareUpdate:
				if (blocks == null || ByteArrayUtils.readInt(plain, 0, 2) != nextBlock++) {
					return " refused: not in bootloader mode or block out of order";
				}
				if (plain.length > 2) {
					blocks.write(plain, 2, plain.length - 2);
					return " accepted: block " + (nextBlock - 1);
				}
				image = blocks.toByteArray();
				blocks = null;
				CRC32 crc = new CRC32();
				crc.update(image);
				return String.format(" accepted: image of %d bytes, CRC32 %08X", image.length, crc.getValue());
			case FactoryReset:
				reset();
				return " accepted: factory state";
			default:
				return " accepted: restarts";
			}
		}
	}
}
