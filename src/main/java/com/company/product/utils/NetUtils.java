package com.company.product.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Objects;

public final class NetUtils {

    private static final String LOOPBACK_IP = "127.0.0.1";

    private NetUtils() {
    }

    /** The first non-loopback IPv4 address of an active interface, or 127.0.0.1. */
    public static LocalIp getLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return new LocalIp(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            // no interfaces to read: fall back to loopback
        }
        return new LocalIp(LOOPBACK_IP);
    }

    /** True if the host is this machine: a loopback name or address, or an address of a local interface. */
    public static boolean isLocalHost(String host) {
        if (Objects.isNull(host) || host.isEmpty()) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || Objects.nonNull(NetworkInterface.getByInetAddress(address));
        } catch (UnknownHostException | SocketException ex) {
            return false;
        }
    }

    public static final class LocalIp {
        private final String ip;

        public LocalIp(String ip) {
            this.ip = ip;
        }

        public String getIp() {
            return ip;
        }
    }
}
