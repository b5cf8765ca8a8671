/*
 * Holds a version of up to three numbers, where -1 marks a part that is unset and acts as a
 * wildcard. Versions are built from ints or from dotted text with "*" parts. matches compares only
 * the parts set on both sides, greaterThan orders them, and the string forms print "*" for each
 * unset part.
 */
package com.allenex.orion;

public final class ProductVersion {
    /**
     * -1 means unset; every isXSet test is value >= 0, so any negative would read as unset.
     */
    private int major = -1;
    private int minor = -1;
    private int service = -1;

    public ProductVersion(int major, int minor, int service) throws OrionException {
        if (major < 0 || minor < 0 || service < 0)
            throw new OrionException("Invalid arguments");

        this.major = major;
        this.minor = minor;
        this.service = service;
    }

    public ProductVersion(int major, int minor) throws OrionException {
        if (major < 0 || minor < 0)
            throw new OrionException("Invalid arguments");

        this.major = major;
        this.minor = minor;
    }

    public ProductVersion(int major) throws OrionException {
        if (major < 0)
            throw new OrionException("Invalid arguments");

        this.major = major;
    }

    /**
     * All parts unset; prints as "*.*.*".
     */
    public ProductVersion() {
    }

    public boolean isMajorSet() {
        return this.getMajor() >= 0;
    }

    public boolean isMinorSet() {
        return this.getMinor() >= 0;
    }

    public boolean isServiceSet() {
        return this.getService() >= 0;
    }

    // The Grammer is like this:
    //    S = Major.Minor.Service | Major.Minor | Major
    //    where any number segment can be replaced by an *, an asterisk,
    //    wild-carding that part of the version number.
    public ProductVersion(String version) throws OrionException {
        if (version == null)
            throw new OrionException("Invalid arguments");

        // Trailing empty parts are dropped by split, so "5." gives one part. Text that is not a
        // number or "*" throws NumberFormatException from parseInt, not OrionException.
        String[] vn = version.split("\\.");

        switch (vn.length) {
            // Cases fall through on purpose: three parts set service and then minor, two parts set
            // only minor, and major is always parsed after the switch. Example: "5.*" leaves minor
            // at -1 and sets major to 5.
            case 3:
                if (!vn[2].equals("*")) {
                    this.service = Integer.parseInt(vn[2]);
                    // parseInt accepts a leading minus, so "-3" needs this check.
                    if (this.service < 0)
                        throw new OrionException("Invalid arguments");
                }
            case 2:
                if (!vn[1].equals("*")) {
                    this.minor = Integer.parseInt(vn[1]);
                    if (this.minor < 0)
                        throw new OrionException("Invalid arguments");
                }
            case 1:
                break;
            default:
                throw new OrionException("Invalid arguments");
        }

        if (!vn[0].equals("*")) {
            this.major = Integer.parseInt(vn[0]);
            if (this.major < 0)
                throw new OrionException("Invalid arguments");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ProductVersion))
            return false;

        ProductVersion o2 = (ProductVersion) obj;

        // Raw values are compared, so an unset part equals only another unset part: "5.*" equals
        // new ProductVersion(5), but not 5.0.
        return getMajor() == o2.getMajor()
                && getMinor() == o2.getMinor()
                && getService() == o2.getService();
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal versions hash alike.
        return (getMajor() * 31 + getMinor()) * 31 + getService();
    }

    /**
     * Example: 5.*.* matches 5.2.7, but 5.1 does not match 5.2.
     */
    public boolean matches(ProductVersion v2) {
        if (isMajorSet() && v2.isMajorSet()) {
            if (getMajor() != v2.getMajor())
                return false;
        }

        if (isMinorSet() && v2.isMinorSet()) {
            if (getMinor() != v2.getMinor())
                return false;
        }

        if (isServiceSet() && v2.isServiceSet()) {
            if (getService() != v2.getService())
                return false;
        }

        return true;
    }

    // Determine if version we are (V1) is greater than another version (V2)
    // So, for example 5.1.4 > 5.1.0
    // A number is only compared when it is set in both versions; otherwise the result is false.
    public boolean greaterThan(ProductVersion v2, boolean ignoreServiceNumber) {

        // An unset major on either side gives false at once.
        if (isMajorSet() && v2.isMajorSet()) {
            if (getMajor() > v2.getMajor())
                return true;

            if (getMajor() < v2.getMajor())
                return false;
        } else
            return false;

        if (isMinorSet() && v2.isMinorSet()) {
            if (getMinor() > v2.getMinor())
                return true;

            // Reached only with equal minors. When ignoreServiceNumber is true this gives false,
            // so 5.1.4 is then not greater than 5.1.0; otherwise the services decide, 5.1.4 over
            // 5.1.0 giving true and 5.1.4 against 5.1.4 giving false.
            if (!ignoreServiceNumber && getMinor() >= v2.getMinor()) {
                if (isServiceSet() && v2.isServiceSet()) {
                    if (getService() > v2.getService())
                        return true;

                } else
                    return false;
            } else
                return false;
        } else
            return false;

        // Reached only when both services are set and ours is not larger.
        return false;
    }

    // The version numbers are completely identified...no wild-cards.
    public boolean isAllNumbersSet() {

        return isMajorSet() && isMinorSet() && isServiceSet();
    }

    public String getMajorDotMinor() {
        // Example: major 5 with minor unset gives "5.*".
        return ((isMajorSet()) ? getMajor() : "*") +
                ((isMinorSet()) ? "." + getMinor() : ".*");
    }

    public String getMajorDotMinorDotService() {
        return getMajorDotMinor() +
                ((isServiceSet()) ? "." + getService() : ".*");
    }

    @Override
    public String toString() {
        // Always three parts, so new ProductVersion(5) prints "5.*.*".
        return getMajorDotMinorDotService();
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getService() {
        return service;
    }
}
