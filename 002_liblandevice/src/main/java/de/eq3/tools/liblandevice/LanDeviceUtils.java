package de.eq3.tools.liblandevice;

import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;
import de.eq3.tools.liblandevice.utils.UdpOpcode;
import de.eq3.tools.liblandevice.utils.UdpRequest;
import de.eq3.tools.liblandevice.utils.UdpResponse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Calls the functions of one device by unicast and waits for its answer.
 */
public class LanDeviceUtils {
	/**
	 * The devices' UDP port
	 */
	private static final int PORT = 43439;
	/**
	 * The bytes of file data in one firmware block
	 */
	private static final int BLOCK_SIZE = 128;
	/**
	 * The socket for all requests
	 */
	private final DatagramSocket socket;
	/**
	 * The interfaces usable for multicast
	 */
	private final List<NetworkInfo> networkInfo;
	/**
	 * This side's random 24-bit id
	 */
	private final int senderId = new Random().nextInt() & 0xFFFFFF;
	/**
	 * Raised before each request
	 */
	private byte senderCounter;

	/**
	 * Create the utils with the time to wait for an answer, in milliseconds.
	 */
	public LanDeviceUtils(int timeout) throws IOException {
		socket = new DatagramSocket();
		socket.setSoTimeout(timeout);
		networkInfo = NetworkIPAddresses.getNetworkInformation();
	}

	/**
	 * Get the information of the interface with that name, null if there is none.
	 */
	public NetworkInfo getNetworkInterface(String name) {
		for (NetworkInfo info : networkInfo) {
			if (info.getNetworkInterfaceName().equals(name)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Identify the device again and refresh its version.
	 */
	public boolean identify(UdpDevice device) {
		UdpResponse response = request(device, UdpOpcode.Identify, null);
		if (response != null) {
			device.setVersion(ByteArrayUtils.readString(response.getPayload(), 0));
		}
		return response != null;
	}

	/**
	 * Read the device's configured IP settings.
	 */
	public boolean getIPConfiguration(UdpDevice device) {
		IPConfiguration config = readConfiguration(device, UdpOpcode.GetConfiguration);
		if (config != null) {
			device.setIpConfiguration(config);
		}
		return config != null;
	}

	/**
	 * Read the IP settings the device uses and note whether it answered.
	 */
	public boolean getRuntimeIPConfiguration(UdpDevice device) {
		IPConfiguration config = readConfiguration(device, UdpOpcode.GetRuntimeConfiguration);
		if (config != null) {
			device.setRuntimeIPConfiguration(config);
		}
		device.setReachableByUnicast(config != null);
		return config != null;
	}

	/**
	 * Read a configuration, null without answer.
	 */
	private IPConfiguration readConfiguration(UdpDevice device, UdpOpcode opcode) {
		UdpResponse response = request(device, opcode, null);
		try {
			return response == null ? null : new IPConfiguration(response.getPayload());
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Send new IP settings; the device keeps them if accepted.
	 */
	public boolean setIPConfiguration(UdpDevice device, IPConfiguration config) {
		boolean accepted = command(device, UdpOpcode.SetConfiguration, config.getBytes());
		if (accepted) {
			device.setIpConfiguration(config);
		}
		return accepted;
	}

	/**
	 * Give the device a new AES key; it is used from then on if accepted.
	 */
	public boolean keyExchange(UdpDevice device, byte[] newKey) {
		boolean accepted = command(device, UdpOpcode.KeyExchange, newKey);
		if (accepted) {
			device.setAesKey(newKey);
		}
		return accepted;
	}

	/**
	 * Start the device's bootloader.
	 */
	public boolean startBootloader(UdpDevice device) {
		return command(device, UdpOpcode.StartBootloader, new byte[0]);
	}

	/**
	 * Send the firmware file block by block, ended by an empty block; stops at the first refusal.
	 */
	public boolean firmwareUpdate(UdpDevice device, String firmwareFile) {
		byte[] image;
		try {
			image = Files.readAllBytes(Paths.get(firmwareFile));
		} catch (IOException e) {
			return false;
		}
		for (int block = 0;; block++) {
			int start = Math.min(block * BLOCK_SIZE, image.length);
			int length = Math.min(BLOCK_SIZE, image.length - start);
			byte[] payload = new byte[2 + length];
			payload[0] = (byte) (block >> 8);
			payload[1] = (byte) block;
			System.arraycopy(image, start, payload, 2, length);
			if (!command(device, UdpOpcode.FirmwareUpdate, payload)) {
				return false;
			}
			if (length == 0) {
				return true;
			}
		}
	}

	/**
	 * Reset the device to its factory settings.
	 */
	public boolean startFactoryReset(UdpDevice device) {
		return command(device, UdpOpcode.FactoryReset, new byte[0]);
	}

	/**
	 * Reboot the device.
	 */
	public boolean startReboot(UdpDevice device) {
		return command(device, UdpOpcode.Reboot, new byte[0]);
	}

	/**
	 * Send an encrypted command; after an answer the key counts as proved if it was accepted.
	 */
	private boolean command(UdpDevice device, UdpOpcode opcode, byte[] plain) {
		UdpResponse response = request(device, opcode, plain);
		if (response == null) {
			return false;
		}
		boolean accepted = response.getPayload().length > 0 && response.getPayload()[0] == 1;
		device.setAesKeyProved(accepted);
		return accepted;
	}

	/**
	 * Send a request, encrypted unless plain is null, and wait for its answer; null if none came.
	 */
	private synchronized UdpResponse request(UdpDevice device, UdpOpcode opcode, byte[] plain) {
		byte counter = ++senderCounter;
		try {
			byte[] payload = new byte[0];
			if (plain != null) {
				byte[] data = new byte[4 + plain.length];
				data[0] = (byte) (senderId >> 16);
				data[1] = (byte) (senderId >> 8);
				data[2] = (byte) senderId;
				data[3] = counter;
				System.arraycopy(plain, 0, data, 4, plain.length);
				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); //$NON-NLS-1$
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(device.getAesKey(), "AES")); //$NON-NLS-1$
				payload = cipher.doFinal(data);
			}
			byte[] bytes = new UdpRequest(senderId, counter, device.getType(), device.getSerialNumber(), opcode,
					payload).getBytes();
			socket.send(new DatagramPacket(bytes, bytes.length, device.getIdentifyAddress(), PORT));
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				socket.receive(packet);
				UdpResponse response = new UdpResponse(Arrays.copyOf(packet.getData(), packet.getLength()));
				if (response.getSenderId() == senderId && response.getSenderCounter() == counter) {
					return response;
				}
			}
		} catch (IOException | GeneralSecurityException e) {
			return null;
		}
	}
}
