// Stand-in for the maker's com.nakivo.proxy.connection.ProxyEndpointInfo: only the members this project calls, written from its callers.
package com.nakivo.proxy.connection;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A TR service endpoint; thumbprint is the digest of the certificate the endpoint must present. */
@AllArgsConstructor
public class ProxyEndpointInfo {
    private final String host;
    private final int port;
    private final String user;
    @Getter
    private final byte[] thumbprint;
    private final String password;
    private final boolean direct;
}
