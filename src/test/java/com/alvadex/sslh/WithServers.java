/*
 * One set of local servers per test class, started before its first test and closed after its
 * last, so every test shares them.
 */
package com.alvadex.sslh;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import servers.LocalServers;

// the local SSH server and HTTP proxy that a test class's settings point at
public abstract class WithServers {
    static LocalServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = new LocalServers();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        servers.close();
    }
}
