/*
 * Finds devices on the local network over UDP. It sends one Identify request to port 43439, either
 * to the broadcast address or to a multicast group on a chosen interface, then collects matching
 * replies into UdpDevice records until the wait time runs out. listCubes builds a fresh finder for
 * the broadcast pass and another for each network interface, calling sendHello before receive on
 * each one. Each finder owns one socket, which receive closes, so a finder serves exactly one
 * request and reply cycle. Replies are matched to the request through the shared senderId and
 * senderCounter.
 */
package de.eq3.tools.liblandevice;

import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.UdpDevice;
import de.eq3.tools.liblandevice.utils.UdpOpcode;
import de.eq3.tools.liblandevice.utils.UdpRequest;
import de.eq3.tools.liblandevice.utils.UdpResponse;
import de.eq3.tools.liblandevice.utils.UdpServiceProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Instances exist only inside listCubes, since the constructor is private.
 */
public class DeviceFinder {

    private static final String DEFAULT_ADDRESS = "224.0.0.1";
    private static final String BROADCAST_ADDRESS = "255.255.255.255";
    private static final int DEFAULT_PORT = 43439;
    private static final int RESEND_COUNT = 0;
    private static final int RESEND_WAIT_TIME = 50; //ms

    /**
     * Time to live for outgoing multicast packets, so the hello can cross up to 5 router hops.
     */
    private static final int TTL = 5;

    private final InetAddress groupAddress;
    private final InetAddress broadcastAddress;

    private final MulticastSocket socket;

    private Set<UdpDevice> devices;

    private final int waitTime;

    /**
     * A finder keeps "ANY" when it is not tied to an interface. sendHello uses this to pick
     * broadcast, and the value is copied into every device found.
     */
    private String networkInterfaceName = "ANY";

    private int senderId;
    private byte senderCounter;

    private DeviceFinder(int waitTime) throws IOException {

        // The setting liblandevice.address, when set, takes the place of both addresses.
        String address = System.getProperty("liblandevice.address");
        groupAddress = InetAddress.getByName(address != null ? address : DEFAULT_ADDRESS);
        broadcastAddress = InetAddress.getByName(address != null ? address : BROADCAST_ADDRESS);

        socket = new MulticastSocket();
        socket.setBroadcast(true);
        socket.setTimeToLive(TTL);

        devices = new HashSet<>();

        this.waitTime = waitTime;

        Random generator = new Random();
        // The random id is masked to 24 bits. For example, nextInt giving -1 (0xFFFFFFFF) becomes
        // 16777215.
        senderId = generator.nextInt() & 0xFFFFFF;
        senderCounter = 0;
    }

    public void sendHello() throws IOException {
        // The counter is pre-incremented, so the first hello carries 1.
        // receiveDeviceConnectionInfo accepts only replies that echo this value and the senderId.
        UdpRequest helloRequest = new UdpRequest(senderId, ++senderCounter, "eQ3-*", "*", UdpOpcode.Identify);

        // Broadcast finders keep the "ANY" literal, while interface finders take the interface's
        // name from listCubes and send to the multicast group.
        if (networkInterfaceName == "ANY") {
            send(helloRequest.getBytes(), broadcastAddress);
        } else {
            send(helloRequest.getBytes(), groupAddress);
        }
    }

    public void receive() throws IOException {
        boolean repeat = true;

        try {
            for (int iterate = 0; iterate < 4; iterate++) {

                if (repeat) {

                    long startTime = System.currentTimeMillis();
                    long currentTime = System.currentTimeMillis();

                    while (currentTime - startTime < waitTime) {
                        try {
                            // Each receive blocks for at most 800 ms, so on a quiet network the
                            // waitTime check still runs again.
                            socket.setSoTimeout(800);

                            receiveDeviceConnectionInfo();
                            currentTime = System.currentTimeMillis();
                        } catch (SocketTimeoutException e) {
                            repeat = true;
                        }
                    }
                    repeat = false;
                }
            }
        } finally {
            // The socket is closed even when receiving fails, which is why a finder cannot be
            // reused.
            socket.close();
        }

    }

    private void changeInterface(NetworkInterface netint) {
        SocketAddress socketAddress = new InetSocketAddress(groupAddress, DEFAULT_PORT);

        try {
            // Joins the group on this interface and sends outgoing multicast through it. A failure
            // is only printed, so the hello is still sent.
            socket.joinGroup(socketAddress, netint);
            socket.setNetworkInterface(netint);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void receiveDeviceConnectionInfo() throws IOException {
        try {
            // Replies longer than 256 bytes are cut to that length.
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            socket.receive(packet);

            UdpResponse response = new UdpResponse(packet.getData());

            // Skips replies meant for another request or another sender, such as those answering a
            // different finder.
            if (response.getSenderId() != senderId || response.getSenderCounter() != senderCounter) {
                return;
            }

            // answers still carrying wildcards in serial number or device type are skipped
            if (response.getSerialNumber().contains("*") || response.getDeviceTypeId().contains("*")) {
                return;
            }

            UdpDevice device = new UdpDevice();
            device.setNetworkInterface(networkInterfaceName);
            device.setSerialNumber(response.getSerialNumber());
            device.setType(response.getDeviceTypeId());

            int index = 0;

            byte[] payload = response.getPayload();
            String version = ByteArrayUtils.readString(payload, index);
            device.setVersion(version);
            // Moves past the version string and one byte more. For example, version "1.0" puts the
            // service list at index 4.
            index += version.length() + 1;

            List<UdpServiceProtocol> serviceProtocols = new ArrayList<>();
            // Each service entry is 4 bytes: a 2-byte protocol id, then a 2-byte port. With
            // entries at 4 and 8, the ids are read at 4 and 8 and the ports at 6 and 10. An id of
            // 0 ends the list.
            for (int i = index; i < payload.length; i += 4) {
                int protocolId = ByteArrayUtils.readInt(payload, i, 2);
                if (protocolId == 0) {
                    break;
                }
                int protocolPort = ByteArrayUtils.readInt(payload, i + 2, 2);

                serviceProtocols.add(new UdpServiceProtocol(protocolId, protocolPort));
            }
            device.setServiceProtocols(serviceProtocols);

            device.setIdentifyAddress(packet.getAddress());


            // Because devices is a HashSet, repeated replies collapse only if UdpDevice equality
            // treats them as equal.
            devices.add(device);


        } catch (SocketTimeoutException e) {
        }
    }

    /**
     * Returns the available EQ3 cubes in the current network (the one of the current host)
     *
     * @param waitTime Time to wait for all the UDP packets to come in, in milliseconds.
     */
    public static Set<UdpDevice> listCubes(int waitTime) throws IOException {
        return listCubes(waitTime, true, true);
    }

    public static Set<UdpDevice> listCubes(int waitTime, boolean broadcast, boolean multicast) throws IOException {

        // Results from the broadcast pass and every interface pass are merged here, with
        // duplicates handled by set equality.
        Set<UdpDevice> deviceList = new HashSet<>();

        if (broadcast) {
            DeviceFinder broadcastFinder = new DeviceFinder(waitTime);

            broadcastFinder.sendHello();
            broadcastFinder.receive();

            if (broadcastFinder.devices.size() > 0) {
                for (UdpDevice deviceInfo : broadcastFinder.devices) {
                    deviceList.add(deviceInfo);
                }
            }
        }

        if (multicast) {
            List<NetworkInfo> networkInfo = NetworkIPAddresses.getNetworkInformation();

            for (NetworkInfo netInfo : networkInfo) {
                // Each interface gets its own finder and socket, so replies on one interface are
                // never mixed with another's request ids.
                NetworkInterface netint = NetworkInterface.getByName(netInfo.getNetworkInterfaceName());

                DeviceFinder finder = new DeviceFinder(waitTime);

                finder.networkInterfaceName = netint.getName();

                finder.changeInterface(netint);

                finder.sendHello();
                finder.receive();

                if (finder.devices.size() > 0) {
                    for (UdpDevice deviceInfo : finder.devices) {
                        deviceList.add(deviceInfo);
                    }
                }
            }

            return deviceList;
        }

        return deviceList;
    }


    private void send(byte[] data, InetAddress destination) {
        DatagramPacket packet = new DatagramPacket(data, data.length, destination, DEFAULT_PORT);
        send(packet);
    }

    private void send(DatagramPacket packet) {
        try {
            socket.send(packet);
            // The packet is sent once, then resent RESEND_COUNT more times with RESEND_WAIT_TIME
            // ms between sends. Errors are printed and not thrown.
            for (int i = 0; i < RESEND_COUNT; i++) {
                try {
                    Thread.sleep(RESEND_WAIT_TIME);
                } catch (Exception e) {
                }
                socket.send(packet);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
