package de.eq3.tools.lanconfigurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.io.File;

import javax.swing.JTable;

import org.junit.Test;

/**
 * Tests the rules of the device table and the firmware file filter.
 */
public class TableAndFilterTest {
	/**
	 * A row outside the table has no device; the IP column is empty until read; an update keeps the selection.
	 */
	@Test
	public void deviceTable() throws Exception {
		DeviceTableModel model = new DeviceTableModel();
		UdpDevice device = new UdpDevice();
		model.addRow(device);
		assertSame(device, model.getDevice(0));
		assertNull(model.getDevice(-1));
		assertNull(model.getDevice(1));
		assertEquals("", model.getValueAt(0, 3));
		device.setRuntimeIPConfiguration(new IPConfiguration(new byte[] { 0, 10, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }));
		assertEquals("10.0.0.7", model.getValueAt(0, 3));
		JTable table = new JTable(model);
		table.setRowSelectionInterval(0, 0);
		model.fireTableDataChanged();
		assertEquals(0, table.getSelectedRow());
		model.clear();
		assertNull(model.getDevice(0));
	}

	/**
	 * The chooser offers directories and *.bin files only.
	 */
	@Test
	public void firmwareFilter() {
		FirmwareFileFilter filter = new FirmwareFileFilter();
		assertTrue(filter.accept(new File(".")));
		assertTrue(filter.accept(new File("image.BIN")));
		assertFalse(filter.accept(new File("image.hex")));
	}
}
