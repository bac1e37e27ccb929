package routing;

import core.IpPrefix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Include and exclude rules for address prefixes; the most specific rule that covers an address
 * decides whether it is routed.
 */
public class RoutingConfig {

    /**
     * A prefix with its include or exclude decision; the IpPrefix constructor masks the address
     * again.
     */
    public static class RouteEntry extends IpPrefix {
        public final boolean include;

        public RouteEntry(IpPrefix prefix, boolean include) {
            super(prefix.address, prefix.prefixLength);
            this.include = include;
        }
    }

    public final List<RouteEntry> rules = new ArrayList<>();

    public void reset() {
        rules.clear();
    }

    /** Adds a rule; a later rule for the same prefix replaces an earlier one. */
    public void addRule(IpPrefix prefix, boolean include) {
        // Rules are only appended, so duplicates stay in the list and the last one wins in
        // collect.
        rules.add(new RouteEntry(prefix, include));
    }

    /** The fewest prefixes that cover exactly the included addresses, as a Vector. */
    public Collection<RouteEntry> getRoutes() {
        Vector<RouteEntry> routes = new Vector<>();
        // The root starts excluded, so addresses under no include rule are not routed.
        collect(new IpPrefix(0, 0), false, routes);
        return routes;
    }

    /**
     * Adds the routes inside prefix, where include is the decision of the rules above it, and
     * returns whether the whole prefix is included. Two included halves are merged into one route.
     */
    private boolean collect(IpPrefix prefix, boolean include, Vector<RouteEntry> routes) {
        boolean nested = false;
        for (RouteEntry rule : rules) {
            // A rule on exactly this prefix overrides the inherited decision, and later rules
            // override earlier ones.
            if (rule.prefixLength == prefix.prefixLength && rule.address == prefix.address)
                include = rule.include;
            else if (prefix.contains(rule))
                nested = true;
        }
        // With no rule inside, the whole prefix shares one decision and the recursion stops; at
        // length 32 no other prefix can lie strictly inside, so it always stops there.
        if (!nested) {
            if (include) routes.add(new RouteEntry(prefix, true));
            return include;
        }
        int size = routes.size();
        int length = prefix.prefixLength + 1;
        boolean lower = collect(new IpPrefix(prefix.address, length), include, routes);
        boolean upper = collect(new IpPrefix(prefix.address | 1 << (32 - length), length), include, routes);
        if (lower && upper) {
            routes.setSize(size);
            routes.add(new RouteEntry(prefix, true));
        }
        return lower && upper;
    }
}
