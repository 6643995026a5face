package de.eq3.tools.lanconfigurator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.tools.liblandevice.DeviceFinder;
import de.eq3.tools.liblandevice.LanDeviceUtils;
import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.LanDeviceStandIn;

/**
 * One test per job, through DeviceFinder and LanDeviceUtils as MainFrame joins them, against the stand-in.
 */
public class DeviceJobsTest {
	/**
	 * The factory key of the eQ3-FHZ2000 types, as MainFrame.checkAesKey has it
	 */
	private static final String FHZ_KEY = "00CF3BA3E3CC6CC2887CA4115725F521";
	/**
	 * The passphrase whose MD5 is the other device's factory key
	 */
	private static final String PASSPHRASE = "lanconfig";
	/**
	 * A new key
	 */
	private static final byte[] NEW_KEY = ByteArrayUtils.getBytesFromHexString("000102030405060708090A0B0C0D0E0F");
	/**
	 * Temporary firmware files
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The device stand-in
	 */
	private LanDeviceStandIn standIn;
	/**
	 * The utils under test
	 */
	private LanDeviceUtils utils;

	/**
	 * Start the stand-in with two devices in their factory state.
	 */
	@Before
	public void start() throws IOException {
		standIn = new LanDeviceStandIn("eQ3-FHZ2000/FEQ0000001/" + FHZ_KEY + "/1.0.0",
				"eQ3-TEST/TEQ0000002/57e26fe5e44a7f243af3fe2a15f91fc2/2.1.0");
		utils = new LanDeviceUtils(500);
	}

	/**
	 * Stop the stand-in.
	 */
	@After
	public void stop() {
		standIn.close();
	}

	/**
	 * Find a device as the refresh does and read its configuration as every button does.
	 */
	private UdpDevice find(String serial) throws IOException {
		for (UdpDevice device : DeviceFinder.listCubes(300)) {
			if (device.getSerialNumber().equals(serial)) {
				assertTrue(utils.getIPConfiguration(device));
				return device;
			}
		}
		throw new AssertionError(serial + " not found");
	}

	/**
	 * The search finds both devices, and their runtime configuration is read.
	 */
	@Test
	public void search() throws IOException {
		Map<String, UdpDevice> found = new HashMap<>();
		for (UdpDevice device : DeviceFinder.listCubes(300)) {
			assertTrue(utils.getRuntimeIPConfiguration(device));
			assertTrue(device.isReachableByUnicast());
			found.put(device.getSerialNumber(), device);
		}
		assertEquals(2, found.size());
		assertEquals("eQ3-FHZ2000", found.get("FEQ0000001").getType());
		assertEquals("1.0.0", found.get("FEQ0000001").getVersion());
		assertEquals("eQ3-TEST", found.get("TEQ0000002").getType());
		assertEquals("2.1.0", found.get("TEQ0000002").getVersion());
		assertEquals("192.168.0.101",
				found.get("TEQ0000002").getRuntimeIPConfiguration().getIpAddress().getHostAddress());
	}

	/**
	 * New IP settings are refused under a wrong key and change nothing; under the right key they are kept.
	 */
	@Test
	public void ipSettings() throws IOException {
		UdpDevice device = find("TEQ0000002");
		IPConfiguration old = device.getIpConfiguration();
		IPConfiguration changed = new IPConfiguration(true, old.isDefaultCrypt(), InetAddress.getByName("192.168.0.50"),
				old.getNetmask(), old.getGateway(), old.getDnsServer());
		device.setAesKey("wrong");
		assertFalse(utils.setIPConfiguration(device, changed));
		assertFalse(device.isAesKeyProved());
		assertTrue(utils.getIPConfiguration(device));
		assertEquals(old.getIpAddress(), device.getIpConfiguration().getIpAddress());
		device.setAesKey(PASSPHRASE);
		assertTrue(utils.setIPConfiguration(device, changed));
		assertTrue(utils.getIPConfiguration(device));
		assertEquals("192.168.0.50", device.getIpConfiguration().getIpAddress().getHostAddress());
		assertTrue(device.getIpConfiguration().isDhcp());
	}

	/**
	 * After a key exchange only the new key is accepted.
	 */
	@Test
	public void aesKey() throws IOException {
		UdpDevice device = find("TEQ0000002");
		device.setAesKey(PASSPHRASE);
		assertTrue(utils.keyExchange(device, NEW_KEY));
		assertTrue(utils.startReboot(device));
		assertTrue(utils.getIPConfiguration(device));
		assertFalse(device.getIpConfiguration().isDefaultCrypt());
		device.setAesKey(PASSPHRASE);
		assertFalse(utils.startReboot(device));
	}

	/**
	 * The firmware is refused outside bootloader mode; after it the stand-in holds the file's bytes.
	 */
	@Test
	public void firmwareUpdate() throws IOException {
		UdpDevice device = find("FEQ0000001");
		device.setAesKey(ByteArrayUtils.getBytesFromHexString(FHZ_KEY));
		byte[] image = new byte[300];
		new Random(1).nextBytes(image);
		File file = folder.newFile("firmware.bin");
		Files.write(file.toPath(), image);
		assertFalse(utils.firmwareUpdate(device, file.getPath()));
		assertTrue(utils.startBootloader(device));
		assertTrue(utils.firmwareUpdate(device, file.getPath()));
		assertArrayEquals(image, standIn.getImage(0));
	}

	/**
	 * A factory reset brings back the factory key and default crypt.
	 */
	@Test
	public void factoryReset() throws IOException {
		UdpDevice device = find("TEQ0000002");
		device.setAesKey(PASSPHRASE);
		assertTrue(utils.keyExchange(device, NEW_KEY));
		assertTrue(utils.startFactoryReset(device));
		assertTrue(utils.getIPConfiguration(device));
		assertTrue(device.getIpConfiguration().isDefaultCrypt());
		device.setAesKey(PASSPHRASE);
		assertTrue(utils.startReboot(device));
	}

	/**
	 * A reboot is accepted under the right key only.
	 */
	@Test
	public void reboot() throws IOException {
		UdpDevice device = find("FEQ0000001");
		device.setAesKey("wrong");
		assertFalse(utils.startReboot(device));
		device.setAesKey(ByteArrayUtils.getBytesFromHexString(FHZ_KEY));
		assertTrue(utils.startReboot(device));
		assertTrue(device.isAesKeyProved());
	}

	/**
	 * A device that does not answer gives false after the timeout.
	 */
	@Test
	public void noAnswer() throws IOException {
		UdpDevice device = new UdpDevice();
		device.setType("eQ3-TEST");
		device.setSerialNumber("NOBODY");
		device.setIdentifyAddress(InetAddress.getByName("127.0.0.1"));
		long start = System.currentTimeMillis();
		assertFalse(utils.getRuntimeIPConfiguration(device));
		assertTrue(System.currentTimeMillis() - start >= 450);
		assertFalse(device.isReachableByUnicast());
	}
}
