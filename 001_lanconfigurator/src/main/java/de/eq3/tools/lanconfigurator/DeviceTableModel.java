package de.eq3.tools.lanconfigurator;

import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The table of the devices found: type, serial number, version and runtime IP address.
 */
public class DeviceTableModel extends AbstractTableModel {
	/**
	 * The serial version
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The message keys of the column names
	 */
	private static final String[] COLUMNS = { "DeviceTable.Type", "DeviceTable.SerialNumber", //$NON-NLS-1$ //$NON-NLS-2$
			"DeviceTable.Version", "DeviceTable.RuntimeIp" }; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The devices, one a row
	 */
	private final List<UdpDevice> devices = new ArrayList<>();

	/**
	 * Add a device as the last row.
	 */
	public void addRow(UdpDevice device) {
		devices.add(device);
		fireTableRowsInserted(devices.size() - 1, devices.size() - 1);
	}

	/**
	 * Remove all rows.
	 */
	public void clear() {
		devices.clear();
		super.fireTableDataChanged();
	}

	/**
	 * Tell the table that the rows' values changed; its selection stays.
	 */
	@Override
	public void fireTableDataChanged() {
		fireTableRowsUpdated(0, devices.size() - 1);
	}

	/**
	 * Get the device of a row, null for a row outside the table.
	 */
	public UdpDevice getDevice(int row) {
		return row >= 0 && row < devices.size() ? devices.get(row) : null;
	}

	@Override
	public int getRowCount() {
		return devices.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return Messages.getString(COLUMNS[column]);
	}

	@Override
	public Object getValueAt(int row, int column) {
		UdpDevice device = devices.get(row);
		switch (column) {
		case 0:
			return device.getType();
		case 1:
			return device.getSerialNumber();
		case 2:
			return device.getVersion();
		default:
			IPConfiguration runtime = device.getRuntimeIPConfiguration();
			return runtime == null ? "" : runtime.getIpAddress().getHostAddress(); //$NON-NLS-1$
		}
	}
}
