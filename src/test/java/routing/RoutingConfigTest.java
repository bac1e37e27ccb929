/*
 * Checks how RoutingConfig turns include and exclude prefix rules into the routes it gives out,
 * and how RouteEntry.contains compares prefixes.
 */
package routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.IpPrefix;

import org.junit.Test;

public class RoutingConfigTest {

    /**
     * Builds a config after reset from rules written as "+" or "-" followed by address/length,
     * where "+" adds an include and "-" an exclude.
     */
    static RoutingConfig config(String... rules) {
        RoutingConfig config = new RoutingConfig();
        config.reset();
        for (String rule : rules) {
            String[] parts = rule.substring(1).split("/");
            config.addRule(new IpPrefix(parts[0], Integer.parseInt(parts[1])), rule.charAt(0) == '+');
        }
        return config;
    }

    static boolean routed(RoutingConfig config, String address) {
        // An address counts as routed when some route contains it as a /32 entry.
        RoutingConfig.RouteEntry host = new RoutingConfig.RouteEntry(new IpPrefix(address, 32), true);
        return config.getRoutes().stream().anyMatch(route -> route.contains(host));
    }

    @Test
    public void excludeInsideIncludeGivesFewestPrefixes() {
        assertEquals("[0.0.0.0/5, 8.0.0.0/7, 11.0.0.0/8, 12.0.0.0/6, 16.0.0.0/4, 32.0.0.0/3, 64.0.0.0/2, 128.0.0.0/1]",
                config("+0.0.0.0/0", "-10.0.0.0/8").getRoutes().toString());
    }

    @Test
    public void mostSpecificRuleDecides() {
        RoutingConfig config = config("+0.0.0.0/0", "-10.0.0.0/8", "+10.1.0.0/16", "-10.1.2.0/24", "+10.1.2.7/32");
        assertTrue(routed(config, "9.255.255.255"));
        assertFalse(routed(config, "10.0.0.1"));
        assertTrue(routed(config, "10.1.0.1"));
        assertFalse(routed(config, "10.1.2.6"));
        assertTrue(routed(config, "10.1.2.7"));
        assertTrue(routed(config, "11.0.0.0"));
        // an include inside an include adds no prefix
        assertEquals("[10.0.0.0/8]", config("+10.0.0.0/8", "+10.1.0.0/16").getRoutes().toString());
        // a later rule for the same prefix replaces the earlier
        assertEquals("[]", config("+0.0.0.0/0", "-0.0.0.0/0").getRoutes().toString());
    }

    @Test
    public void containsOnlyPrefixesWithin() {
        RoutingConfig.RouteEntry multicast = new RoutingConfig.RouteEntry(new IpPrefix("224.0.0.0", 3), true);
        assertTrue(multicast.contains(new RoutingConfig.RouteEntry(new IpPrefix("239.1.2.3", 32), true)));
        assertTrue(multicast.contains(multicast));
        assertFalse(multicast.contains(new RoutingConfig.RouteEntry(new IpPrefix("192.0.0.0", 2), true)));
        assertFalse(multicast.contains(new RoutingConfig.RouteEntry(new IpPrefix("223.255.255.255", 32), true)));
        assertEquals("224.0.0.0", multicast.getAddress());
    }
}
