/*
 * Holds an IPv4 prefix as a 32-bit int and masks the host bits at construction, so equal prefixes
 * compare equal by address and length. parse turns dotted text into that int, mask builds the
 * network mask, and contains and getAddress work on the masked value.
 */
package core;

/**
 * An IPv4 prefix: a network address and the length of its fixed part.
 */
public class IpPrefix {
    /** The network address, host bits cleared. */
    public final int address;
    public final int prefixLength;

    public IpPrefix(String address, int prefixLength) {
        this(parse(address), prefixLength);
    }

    public IpPrefix(int address, int prefixLength) {
        if (prefixLength < 0 || prefixLength > 32)
            throw new IllegalArgumentException("Bad prefix length " + prefixLength);
        this.prefixLength = prefixLength;
        this.address = address & mask(prefixLength);
    }

    public static int mask(int prefixLength) {
        // Zero is a special case because Java shifts ints by the count mod 32, so -1 << 32 would
        // be -1, not 0; for length 24, -1 << 8 gives 255.255.255.0.
        return prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
    }

    public static int parse(String address) {
        // The -1 limit keeps empty trailing parts, so "1.2.3." has four parts and fails on the
        // empty one.
        String[] octets = address.split("\\.", -1);
        if (octets.length != 4)
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        int value = 0;
        for (String octet : octets) {
            int part = Integer.parseInt(octet);
            if (part < 0 || part > 255)
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            value = value << 8 | part;
        }
        return value;
    }

    /** True when every address of the other prefix lies in this one. */
    public boolean contains(IpPrefix other) {
        return other.prefixLength >= prefixLength && (other.address & mask(prefixLength)) == address;
    }

    public String getAddress() {
        return (address >>> 24) + "." + (address >>> 16 & 255) + "." + (address >>> 8 & 255) + "." + (address & 255);
    }

    @Override
    public String toString() {
        return getAddress() + "/" + prefixLength;
    }
}
