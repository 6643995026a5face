package de.eq3.tools.lanconfigurator;

import de.eq3.tools.liblandevice.DeviceFinder;
import de.eq3.tools.liblandevice.LanDeviceUtils;
import de.eq3.tools.liblandevice.NetworkInfo;
import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * The main frame of the LAN configurator. This frame shows the list of all HomeMatic KISS and CCUs
 * reachable from this system and provides functions for calling remote commands on the devices.
 */
public class MainFrame extends AbstractWindowListener implements Runnable {
	/**
	 * The minimum width of the window
	 */
	private static final int MIN_WIDTH = 640;
	/**
	 * The minimum height of the window
	 */
	private static final int MIN_HEIGHT = 400;
	/**
	 * true if a device update is in progress
	 */
	private boolean updateInProgress = false;
	/**
	 * The main window
	 */
	private JFrame frame;
	/**
	 * The table with the UDP devices
	 */
	private JTable table;
	/**
	 * The table model with the UDP devices
	 */
	private DeviceTableModel tableModel;
	/**
	 * The dialog for changing the crypto key
	 */
	private AesKeyDialog aesDialog;
	/**
	 * The dialog for changing the LAN setting
	 */
	private IPConfigurationDialog ipDialog;

	/**
	 * The button for refreshing the list of devices
	 */
	private JButton refreshButton;
	/**
	 * The button for changing IP settings
	 */
	private JButton changeIpSettingsButton;
	/**
	 * The button for changing encryption keys
	 */
	private JButton changeAesKeyButton;
	/**
	 * The button for updating the device firmware
	 */
	private JButton updateFirmwareButton;
	/**
	 * the button for resetting the configuration
	 */
	private JButton factoryResetButton;
	/**
	 * The button for rebooting the device
	 */
	private JButton rebootButton;
	/**
	 * The button for showing help when device is not reachable
	 */
	private JButton reachableHelpButton;
	/**
	 * The button for opening information dialog
	 */
	private JButton infoButton;
	/**
	 * The label showing current actions
	 */
	private JLabel statusLabel;
	/**
	 * The file chooser for selecting firmware files
	 */
	private JFileChooser fileChooser;
	/**
	 * The Utils class for the communication with the devices
	 */
	private LanDeviceUtils lanDeviceUtils;

	@Override
	public void run() {
		// create Utils class for calling device functions
		try {
			// Without the utils object no device function can work, so a failure here ends run()
			// before any frame exists. The error dialog then has a null parent.
			lanDeviceUtils = new LanDeviceUtils(3000);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(frame, ex.getMessage(),
					Messages.getString("Messages.ErrorHeader"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
			return;
		}
		// create file chooser for firmware upload
		fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new FirmwareFileFilter());
		// create root window
		frame = new JFrame(Messages.getString("MainFrame.Title")) { //$NON-NLS-1$
			private static final long serialVersionUID = 1L;

			/**
			 * Make sure frame stays visible and toFront is called from other classes
			 */
			@Override
			public void setVisible(boolean visible) {
				// Hiding, or showing a frame that is not yet visible, goes through the normal
				// path. A second show request on a visible frame skips super.setVisible and only
				// restores and raises the window.
				if (!visible || !isVisible()) {
					super.setVisible(visible);
				}
				if (visible) {
					int state = super.getExtendedState();
					// Clear only the ICONIFIED bit so that other state bits, such as maximized,
					// survive the restore.
					state &= ~Frame.ICONIFIED;
					super.setExtendedState(state);
					// Setting always-on-top briefly lifts the window above the others. Resetting
					// it right after the focus request returns the window to normal stacking.
					super.setAlwaysOnTop(true);
					super.toFront();
					super.requestFocus();
					super.setAlwaysOnTop(false);
				}
			}
			
			/**
			 * Show the frame, restore it if iconified and bring it to the front.
			 */
			@Override
			public void toFront() {
				// This repeats the restore-and-raise steps of setVisible, so other classes calling
				// toFront also get a visible, de-iconified window.
				super.setVisible(true);
				int state = super.getExtendedState();
				state &= ~Frame.ICONIFIED;
				super.setExtendedState(state);
				super.setAlwaysOnTop(true);
				super.toFront();
				super.requestFocus();
				super.setAlwaysOnTop(false);
			}
		};
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		try {
			URL path = getClass().getResource("resources/wireless_router_48.png"); //$NON-NLS-1$
			frame.setIconImage(ImageIO.read(path));
			// The frame starts iconified only if the icon loaded. The later setVisible(true)
			// clears the ICONIFIED bit again.
			frame.setState(Frame.ICONIFIED);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		Container pane = frame.getContentPane();
		pane.setLayout(new BorderLayout());
		
		// add listener if frame must be closed
		frame.addWindowListener(this);

		// create AES dialog
		aesDialog = new AesKeyDialog(frame, false);
		aesDialog.pack();
		// create IP dialog
		ipDialog = new IPConfigurationDialog(frame);
		ipDialog.pack();
		
		// create a table model for the HomeMatic KISSs and CCUs
		tableModel = new DeviceTableModel();
		table = new JTable(tableModel);
		JTableHeader header = table.getTableHeader();
		header.setBackground(new Color(0x89989b));
		header.setForeground(new Color(0xffffff));
		table.setCellSelectionEnabled(false);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(true);
		// Only whole single rows can be selected, since every action works on exactly one device.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Auto-resize is off so the preferred widths above are kept and the scroll pane scrolls
		// horizontally instead.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		// adjust cell widths
		TableColumnModel columnModel = table.getColumnModel();
		int tableWidth = 0;
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			columnModel.getColumn(i).setPreferredWidth(110);
			tableWidth += 110;
		}
		// widen the first column
		columnModel.getColumn(0).setPreferredWidth(150);
		// The width is the sum of the preferred widths, e.g. with four columns 4 * 110 + 40 = 480
		// pixels for the viewport.
		tableWidth += 40;
		// narrow the third column
		columnModel.getColumn(2).setPreferredWidth(90);
		table.setPreferredScrollableViewportSize(new Dimension(
				tableWidth, 200));
		
		// add a listener to buttons depending on the currently selected row
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateButtonState();
			}
		});
		
		JScrollPane scrollPane = new JScrollPane(table);
		pane.add(scrollPane, BorderLayout.CENTER);

		// the button at the north position
		JPanel toppanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbctop = new GridBagConstraints();
		toppanel.setBackground(new Color(0x192c6e));
		pane.add(toppanel, BorderLayout.NORTH);

		refreshButton = new JButton(Messages.getString("MainFrame.Button.Refresh"));
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		gbctop.fill = GridBagConstraints.BOTH;
		gbctop.anchor = GridBagConstraints.WEST;
		gbctop.gridx = 0;
		gbctop.gridy = 0;
		// The large right inset here and the left inset on the info button push the two top
		// buttons apart.
		gbctop.insets = new Insets(1, 1, 1, 170);
		toppanel.add(refreshButton, gbctop);

		infoButton = new ExtendedJButton(Messages
				.getString("MainFrame.Button.Info")); //$NON-NLS-1$

		infoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showInfo();
			}
		});
		gbctop.fill = GridBagConstraints.BOTH;
		gbctop.anchor = GridBagConstraints.EAST;
		gbctop.gridx = 1;
		gbctop.gridy = 0;
		gbctop.insets = new Insets(1, 170, 1, 1);
		toppanel.add(infoButton, gbctop);

		// all other buttons at south position
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		panel.setBackground(new Color(0x192c6e));
		pane.add(panel, BorderLayout.SOUTH);

		// the status line
		statusLabel = new JLabel();
		statusLabel.setForeground(new Color(0xffffff));
		statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// The status line spans all three button columns.
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(1, 1, 1, 1);
		panel.add(statusLabel, gbc);
		
		// first line
		changeIpSettingsButton = new ExtendedJButton(Messages
				.getString("MainFrame.Button.IPConfig")); //$NON-NLS-1$
		changeIpSettingsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeIPSettings();
			}
		});
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(1, 1, 1, 1);
		panel.add(changeIpSettingsButton, gbc);

		changeAesKeyButton = new ExtendedJButton(Messages
				.getString("MainFrame.Button.AesKey")); //$NON-NLS-1$
		changeAesKeyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeAesKey();
			}
		});
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.insets = new Insets(1, 1, 1, 1);
		panel.add(changeAesKeyButton, gbc);

		reachableHelpButton = new ExtendedJButton(Messages
				.getString("MainFrame.Button.ReachableHelp")); //$NON-NLS-1$
		reachableHelpButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showReachableHelp();
			}
		});
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.insets = new Insets(1, 1, 1, 1);
		panel.add(reachableHelpButton, gbc);
		
		// second line
		updateFirmwareButton = new ExtendedJButton(Messages
				.getString("MainFrame.Button.UpdateFirmware")); //$NON-NLS-1$
		updateFirmwareButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateFirmware();
			}
		});
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.insets = new Insets(1, 1, 1, 1);
		panel.add(updateFirmwareButton, gbc);

		factoryResetButton = new ExtendedJButton(Messages
				.getString("MainFrame.Button.Factoryreset")); //$NON-NLS-1$
		factoryResetButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				factoryReset();
			}
		});
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.insets = new Insets(1, 1, 1, 1);
		panel.add(factoryResetButton, gbc);

		rebootButton = new ExtendedJButton(Messages.getString("MainFrame.Button.Reboot")); //$NON-NLS-1$
		rebootButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reboot();
			}
		});
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 2;
		gbc.gridy = 2;
		gbc.insets = new Insets(1, 1, 1, 1);
		panel.add(rebootButton, gbc);

		// update button state
		updateButtonState();

		// determine screen size
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		// set minimum width of the frame
		frame.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
		
		// center frame to the middle of the screen
		frame.pack();
		Dimension size = frame.getSize();

		if (screenSize.width < size.width) {
			size.width = screenSize.width;
		}
		// 50 pixels of screen height are kept free, e.g. on a 1080 pixel screen a 1200 pixel frame
		// is cut to 1030 and placed at top 0.
		if (screenSize.height - 50 < size.height) {
			size.height = screenSize.height - 50;
		}

		int left = (screenSize.width - size.width) / 2;
		int top = (screenSize.height - 50 - size.height) / 2;
		// The top position is clamped at 0 so the title bar stays on screen.
		if (top < 0) {
			top = 0;
		}
		// set frame position and size and make visible
		frame.setLocation(left, top);
		frame.setSize(size);
		frame.setVisible(true);
	}

	/**
	 * Get the currently selected UDP device.
	 */
	private UdpDevice getSelectedDevice() {
		// getSelectedRow returns -1 when no row is selected. The callers treat a null device as
		// "no device selected".
		return tableModel.getDevice(table.getSelectedRow());
	}
	
	/**
	 * Update the button state depending on selected row and if an update is in progress.
	 */
	private void updateButtonState() {
		UdpDevice selectedDevice = getSelectedDevice();
		// While an update runs, every button is disabled whatever the selection. Refresh is
		// re-enabled only outside an update.
		if (updateInProgress) {
			changeIpSettingsButton.setEnabled(false);
			changeAesKeyButton.setEnabled(false);
			updateFirmwareButton.setEnabled(false);
			factoryResetButton.setEnabled(false);
			rebootButton.setEnabled(false);
			reachableHelpButton.setEnabled(false);
			refreshButton.setEnabled(false);
		} else {
			refreshButton.setEnabled(true);
			// Buttons are chosen by the prefix of the device type. The CCU2 type only allows IP
			// settings and help, FHZ2000 allows everything except key changes, and every other
			// type allows everything.
			if (selectedDevice != null && selectedDevice.getType().startsWith("eQ3-HM-CCU2")) { //$NON-NLS-1$
				changeIpSettingsButton.setEnabled(true);
				changeAesKeyButton.setEnabled(false);
				updateFirmwareButton.setEnabled(false);
				factoryResetButton.setEnabled(false);
				rebootButton.setEnabled(false);
				reachableHelpButton.setEnabled(true);
			} else if (selectedDevice != null && selectedDevice.getType().startsWith("eQ3-FHZ2000")) { //$NON-NLS-1$
				changeIpSettingsButton.setEnabled(true);
				changeAesKeyButton.setEnabled(false);
				updateFirmwareButton.setEnabled(true);
				factoryResetButton.setEnabled(true);
				rebootButton.setEnabled(true);
				reachableHelpButton.setEnabled(true);
			} else if (selectedDevice != null) {
				changeIpSettingsButton.setEnabled(true);
				changeAesKeyButton.setEnabled(true);
				updateFirmwareButton.setEnabled(true);
				factoryResetButton.setEnabled(true);
				rebootButton.setEnabled(true);
				reachableHelpButton.setEnabled(true);
			} else {
				changeIpSettingsButton.setEnabled(false);
				changeAesKeyButton.setEnabled(false);
				updateFirmwareButton.setEnabled(false);
				factoryResetButton.setEnabled(false);
				rebootButton.setEnabled(false);
				reachableHelpButton.setEnabled(false);
			}
		}
	}

	/**
	 * Handle a click of the "refresh" button.
	 */
	private void refresh() {
		statusLabel.setText(Messages.getString("MainFrame.Progress.Refresh")); //$NON-NLS-1$
		// The model is cleared before the search, so devices found by earlier refreshes
		// disappear even if this search fails.
		tableModel.clear();
		// Refresh is disabled until the task's done() re-enables it, which prevents overlapping
		// searches.
		refreshButton.setEnabled(false);
		
		RefreshTask task = new RefreshTask();
		task.execute();
	}
	
	/**
	 * A task for searching all devices on the LAN.
	 */
	private class RefreshTask extends SwingWorker<Void, Void> {
        @Override
        public Void doInBackground() {
        	try {
	            // The same value of 3000 is also passed to the LanDeviceUtils constructor.
	            for (UdpDevice device: DeviceFinder.listCubes(3000)) {
	            	// The runtime configuration is fetched for each device before it is added, so
	            	// the row has it when shown.
	            	lanDeviceUtils.getRuntimeIPConfiguration(device);
	            	SwingUtilities.invokeLater(() -> tableModel.addRow(device));
	            }
        	} catch (IOException ex) {
    			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, ex.getMessage(), 
    					Messages.getString("Messages.ErrorHeader"), JOptionPane.ERROR_MESSAGE)); //$NON-NLS-1$
            }
            return null;
        }
        
        @Override
        public void done() {
			// The first row is selected only when nothing is selected, so an existing selection is
			// kept across refreshes.
			if (table.getRowCount() > 0 && table.getSelectedRow() == -1) {
				table.setRowSelectionInterval(0, 0);
			}
    		// A single space, rather than an empty string, is shown, as in the task's done().
    		statusLabel.setText(" "); //$NON-NLS-1$
    		refreshButton.setEnabled(true);
        }
	}
	
	/**
	 * Handle a click on the "reachable help" button. Based on the currently selected
	 * device we give the user a hint that the device list might not contain all devices.
	 */
	private void showReachableHelp() {
		UdpDevice device = getSelectedDevice();
		String helpMessage = ""; //$NON-NLS-1$
		if (device != null) {
			// "ANY" as the interface name marks a device not tied to one interface, so a different
			// help text is shown for it.
			if (device.getNetworkInterface().equals("ANY")) { //$NON-NLS-1$
				// not reachable by multicast at all 
				helpMessage = Messages.getString("Messages.ReachableHelpBroadcast"); //$NON-NLS-1$
			} else {
				// reachable by multicast
				NetworkInfo netinfo = lanDeviceUtils.getNetworkInterface(device.getNetworkInterface());
				String name = netinfo.getNetworkInterfaceName();
				String ip = netinfo.getIP();
				try {
					// The display name from the system is preferred, and the name from the network
					// info is the fallback.
					NetworkInterface netint = NetworkInterface.getByName(device.getNetworkInterface());
					// keep the name from the network info if the interface is gone
					if (netint != null) {
						name = netint.getDisplayName();
					}
				} catch (SocketException e) {
					// keep the name from the network info
					e.printStackTrace();
				}
				if (device.isReachableByUnicast()) {
					// reachable by unicast
					helpMessage = String.format(Messages.getString("Messages.ReachableHelpMulticast.Ok"), name, ip); //$NON-NLS-1$
				} else {
					// neither reachable by unicast nor by broadcast
					helpMessage = String.format(Messages.getString("Messages.ReachableHelpMulticast.NotOk"), name, ip); //$NON-NLS-1$
				}
			}
		} else {
			helpMessage = Messages.getString("Messages.Error.NoDevice"); //$NON-NLS-1$
		}

		JOptionPane.showMessageDialog(frame, helpMessage,
					Messages.getString("Messages.ReachableHelpHeader"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
	}

	/**
	 * Handle a click on the "change ip settings" button.
	 */
	private void changeIPSettings() {
		UdpDevice device = getSelectedDevice();
		String errorMessage = ""; //$NON-NLS-1$
		// read current settings
		if (device != null) {
			// The configuration must be read before checkAesKey, which relies on its default-crypt
			// flag and writes it back to verify the key.
			if (lanDeviceUtils.getIPConfiguration(device)) {
				if (!checkAesKey(device)) {
					return;
				}
				// Parameter visibility is set before the configuration so the dialog shows only
				// the fields for this device type.
				ipDialog.setParameterVisibilityByDeviceType(device.getType());
				ipDialog.setIPConfiguration(device.getIpConfiguration());
				ipDialog.setLocationRelativeTo(frame);
				ipDialog.setVisible(true);
				IPConfiguration ipConfig = ipDialog.getNewIPConfiguration();
				// A null configuration means the dialog was cancelled, and nothing is sent to the
				// device.
				if (ipConfig == null) {
					return;
				}
				if (lanDeviceUtils.setIPConfiguration(device, ipConfig)) {
					JOptionPane.showMessageDialog(frame, Messages.getString("Messages.ChangeIPSettingsACK"), 
							Messages.getString("Messages.ChangeIPSettingsHeader"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
					return;
				}
				errorMessage = Messages.getString("Messages.ChangeIPSettingsNAK"); //$NON-NLS-1$
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig"); //$NON-NLS-1$
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice"); //$NON-NLS-1$
		}
		JOptionPane.showMessageDialog(frame, errorMessage,
				Messages.getString("Messages.ChangeIPSettingsHeader"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
	}

	/**
	 * Handle a click on the "change AES key" button.
	 */
	private void changeAesKey() {
		UdpDevice device = getSelectedDevice();
		String errorMessage = ""; //$NON-NLS-1$
		byte newKey[]; 
		// read current settings
		if (device != null) {
			if (lanDeviceUtils.getIPConfiguration(device)) {
				if (!checkAesKey(device)) {
					return;
				}
				// A separate dialog, created with true, is used to enter the new key. The shared
				// aesDialog field is put back to a false dialog afterwards, because checkAesKey
				// reuses that field to ask for the current key.
				aesDialog = new AesKeyDialog(frame, true);
				aesDialog.pack();
				aesDialog.setHintText(Messages.getString("AesDialog.NewKey")); //$NON-NLS-1$
				aesDialog.setLocationRelativeTo(frame);
				aesDialog.setVisible(true);
				String key = aesDialog.getCurrentAesKey();
				// remember the key format chosen in the dialog before it is replaced
				boolean hexKey = aesDialog.isHexKey();
				aesDialog = new AesKeyDialog(frame, false);
				aesDialog.pack();
				// Cancelling still leaves the field holding a fresh non-new-key dialog, because
				// the replacement happens before this check.
				if (key == null) {
					return;
				}
				if (hexKey) {
					newKey = ByteArrayUtils.getBytesFromHexString(key);
				} else {
					newKey = ByteArrayUtils.getBytesFromPassphrase(key);
				}
				if (lanDeviceUtils.keyExchange(device, newKey)) {
					JOptionPane.showMessageDialog(frame, Messages.getString("Messages.ChangeAesKeyACK"), 
							Messages.getString("Messages.ChangeAesKeyHeader"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
					return;
				}
				errorMessage = Messages.getString("Messages.ChangeAesKeyNAK"); //$NON-NLS-1$
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig"); //$NON-NLS-1$
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice"); //$NON-NLS-1$
		}
		JOptionPane.showMessageDialog(frame, errorMessage,
				Messages.getString("Messages.ChangeAesKeyHeader"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
	}
	
	/**
	 * Handle a click on the "update firmware" button.
	 */
	private void updateFirmware() {
		UdpDevice device = getSelectedDevice();
		String errorMessage = ""; //$NON-NLS-1$
		if (device != null) {
			// The file is chosen before the device is contacted, so cancelling the chooser sends
			// nothing to the device.
			int result = fileChooser.showOpenDialog(frame);
			if (result != JFileChooser.APPROVE_OPTION) {
				return;
			}
			if (lanDeviceUtils.getIPConfiguration(device)) {
				if (!checkAesKey(device)) {
					return;
				}
				if (lanDeviceUtils.startBootloader(device)) {
					// After the bootloader starts, the runtime address is read again and the table
					// is refreshed, since the device may now report different runtime values.
					if (lanDeviceUtils.getRuntimeIPConfiguration(device)) {
						tableModel.fireTableDataChanged();
						// since it makes no sense to run the firmware update if the device is not reachable,
						// we disallow it if the runtime ipv4 address is a 127.x.x.x loopback address
						if (!device.getRuntimeIPConfiguration().getIpAddress().isLoopbackAddress()) {
							// do firmware update in background
							statusLabel.setText(Messages.getString("MainFrame.Progress.FirmwareUpdate")); //$NON-NLS-1$
							// While this flag is set, updateButtonState disables every action and
							// the refresh button. Only the task's done() clears it.
							updateInProgress = true;
							updateButtonState();
							UpdateFirmwareTask task = new UpdateFirmwareTask(device, fileChooser.getSelectedFile().getPath());
							task.execute();
							return;
						}
					}
					// This message is reached both when the runtime configuration cannot be read
					// and when it is a loopback address.
					errorMessage = Messages.getString("Messages.Error.ReadRuntimeIp"); //$NON-NLS-1$
				} else {
					errorMessage = Messages.getString("Messages.Error.Bootloader"); //$NON-NLS-1$
				}
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig"); //$NON-NLS-1$
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice"); //$NON-NLS-1$
		}
		JOptionPane.showMessageDialog(frame, errorMessage,
				Messages.getString("Messages.FirmwareUpdateHeader"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
	}

	/**
	 * A task for updating the firmware.
	 */
	private class UpdateFirmwareTask extends SwingWorker<Void, Void> {
		/**
		 * The UDP device to update.
		 */
		private UdpDevice device;
		/**
		 * The path to the firmware file.
		 */
		private String firmwareFile;
		/**
		 * The result of the update operation.
		 */
		private boolean success;
		
		/**
		 * Create an update task.
		 * 
		 * @param device the UDP device
		 * @param firmwareFile the path to the firmware file
		 */
		public UpdateFirmwareTask(UdpDevice device, String firmwareFile) {
			this.device = device;
			this.firmwareFile = firmwareFile;
		}
		
        @Override
        protected Void doInBackground() throws Exception {
            // The result is stored in a field because done() runs after this method and reads it.
            success = lanDeviceUtils.firmwareUpdate(device, firmwareFile);
            return null;
        }
        
        @Override
        public void done() {
        	// reset status line and show the result
    		statusLabel.setText(" "); //$NON-NLS-1$
    		if (success) {
    			JOptionPane.showMessageDialog(frame, Messages.getString("Messages.FirmwareUpdateACK"), 
    					Messages.getString("Messages.FirmwareUpdateHeader"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
    		} else {
    			JOptionPane.showMessageDialog(frame, Messages.getString("Messages.FirmwareUpdateNAK"), 
    					Messages.getString("Messages.FirmwareUpdateHeader"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
    		}
    		// identify the device again and reread its runtime IP configuration
    		lanDeviceUtils.identify(device);
    		lanDeviceUtils.getRuntimeIPConfiguration(device);
			tableModel.fireTableDataChanged();
    		updateInProgress = false;
    		updateButtonState();
        }
	}

	/**
	 * Handle a click on the "factory reset" button.
	 */
	private void factoryReset() {
		UdpDevice device = getSelectedDevice();
		String errorMessage = ""; //$NON-NLS-1$
		if (device != null) {
			if (lanDeviceUtils.getIPConfiguration(device)) {
				if (!checkAesKey(device)) {
					return;
				}
				if (lanDeviceUtils.startFactoryReset(device)) {
					JOptionPane.showMessageDialog(frame, Messages.getString("Messages.FactoryresetACK"), 
							Messages.getString("Messages.FactoryresetHeader"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
					return;
				}
				errorMessage = Messages.getString("Messages.FactoryresetNAK"); //$NON-NLS-1$
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig"); //$NON-NLS-1$
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice"); //$NON-NLS-1$
		}
		JOptionPane.showMessageDialog(frame, errorMessage,
				Messages.getString("Messages.FactoryresetHeader"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
	}

	/**
	 * Handle a click on the "reboot" button.
	 */
	protected void reboot() {
		UdpDevice device = getSelectedDevice();
		String errorMessage = ""; //$NON-NLS-1$
		if (device != null) {
			if (lanDeviceUtils.getIPConfiguration(device)) {
				if (!checkAesKey(device)) {
					return;
				}
				if (lanDeviceUtils.startReboot(device)) {
					JOptionPane.showMessageDialog(frame, Messages.getString("Messages.RebootACK"), 
							Messages.getString("Messages.RebootHeader"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
					return;
				}
				errorMessage = Messages.getString("Messages.RebootNAK"); //$NON-NLS-1$
			} else {
				errorMessage = Messages.getString("Messages.Error.ReadCurrentConfig"); //$NON-NLS-1$
			}
		} else {
			errorMessage = Messages.getString("Messages.Error.NoDevice"); //$NON-NLS-1$
		}
		JOptionPane.showMessageDialog(frame, errorMessage,
				Messages.getString("Messages.RebootHeader"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
	}

	/**
	 * Handle a click on the "info" button and open the information dialog.
	 */
	private void showInfo() {
		InfoDialog infoDialog = new InfoDialog(frame);
		infoDialog.setLocationRelativeTo(frame);
		infoDialog.setVisible(true);
	}
	
	/**
	 * Get the AES key from the user, enter the key to the UDP device and evaluate the success result from the device.
	 * 
	 * @param device the UDP device
	 * 
	 * @return true if the key is valid for this device and false otherwise
	 */
	private boolean checkAesKey(UdpDevice device) {
		// If the current key is proved, no need to verify it. 
		if (device.isAesKeyProved()) {
			return true;
		}
		// else set it as hint
		aesDialog.setHintText(Messages.getString("AesDialog.CurrentKey")); //$NON-NLS-1$
		// check for default key
		IPConfiguration ipconfig = device.getIpConfiguration();
		// When the device reports the default crypt setting, the known key for its type is set and
		// accepted without asking the user or verifying it with the device. Types not listed fall
		// through to the prompt below.
		if (ipconfig.isDefaultCrypt()) {
			aesDialog.setHintText(Messages.getString("AesDialog.DefaultKey")); //$NON-NLS-1$
			if (device.getType().startsWith("eQ3-HM-CCU2")) { //$NON-NLS-1$
				device.setAesKey(ByteArrayUtils.getBytesFromHexString("F7BE19ABCC6E3293B9B6A419E270CBBE")); //$NON-NLS-1$
				return true;
			} else if (device.getType().startsWith("eQ3-SP2AP")) { //$NON-NLS-1$
				device.setAesKey(ByteArrayUtils.getBytesFromHexString("00CF3BA3E3CC6CC2887CA4115725F521")); //$NON-NLS-1$
				return true;
			} else if (device.getType().startsWith("eQ3-FHZ2000")) { //$NON-NLS-1$
				device.setAesKey(ByteArrayUtils.getBytesFromHexString("00CF3BA3E3CC6CC2887CA4115725F521")); //$NON-NLS-1$
				return true;
			}
		}
		// request the key from the user
		aesDialog.setLocationRelativeTo(frame);
		aesDialog.setVisible(true);
		String key = aesDialog.getCurrentAesKey();
		// exit if cancelled
		if (key == null) {
			// Returning false here makes the callers abort silently, without another message.
			return false;
		}
		// add the key to the device
		if (aesDialog.isHexKey()) {
			device.setAesKey(ByteArrayUtils.getBytesFromHexString(key));
		} else {
			// update the passphrase used to calculate the key
			device.setAesKey(key);
		}
		// The key is verified by writing the device's current IP configuration back with it.
		// Success means the device accepted the key.
		if (!checkAesKeyFromUser(device)) {
			JOptionPane.showMessageDialog(frame, Messages.getString("AesDialog.InvalidHeaderLong"), 
					Messages.getString("Messages.ChangeIPSettingsHeader"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
			return false;
		}
		return true;
	}
	
	/**
	 * Send an IP configuration packet do the UDP device and check the return value for valid keys.
	 * 
	 * @param device the UDP device
	 * 
	 * @return true if the key is valid and false otherwise 
	 */
	private boolean checkAesKeyFromUser(UdpDevice device) {
		// This call has a side effect: it sends the unchanged configuration to the device.
		return lanDeviceUtils.setIPConfiguration(device, device.getIpConfiguration());
	}

	/**
	 * Start the program on the Swing thread.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new MainFrame());
	}

	/**
	 * The first device search starts when the window opens rather than during construction.
	 */
	@Override
	public void windowOpened(WindowEvent e) {
		refresh();
	}
}
