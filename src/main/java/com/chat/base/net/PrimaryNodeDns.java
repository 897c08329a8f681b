package com.chat.base.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

/**
 * System DNS for the primary node's host names, IPv4 answers first (many mobile networks reach
 * the node over IPv4 only).
 */
public enum PrimaryNodeDns implements Dns {
    INSTANCE;

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> result = new ArrayList<>(Dns.SYSTEM.lookup(hostname));
        result.sort((a, b) -> Boolean.compare(!(a instanceof Inet4Address), !(b instanceof Inet4Address)));
        return result;
    }
}
