package com.dradevan.p2p.common;

import java.io.Serializable;

/**
 * Version to store application version and handshake version. These are used to establish a compatible connection
 *
 * @param mayor Mayor part of the version
 * @param minor Minor part of the version
 * @param bugfix Bugfix part of the version
 * @param isBeta Whether the version is a beta version
 */
public record Version(long mayor, long minor, long bugfix, boolean isBeta) implements Serializable {

    // Constants

    /** Current application version */
    public static Version CURRENT_APPLICATION     = new Version(1, 3, 1, false);
    /** Current protocol version */
    public static Version CURRENT_PROTOCOL        = new Version(1, 2, 0, false);

    // Methods

    /**
     * Checks if the configured version matches the given version.
     *
     * @param other Other version which has to be matched
     * @param checkMayor Whether the Mayor version should be checked
     * @param checkMinor Whether the Minor version should be checked
     * @param checkBugfix Whether the Bugfix version should be checked
     *
     * @return Boolean: Whether the versions matches
     */
    public boolean matches(Version other, boolean checkMayor, boolean checkMinor, boolean checkBugfix) {
        // The beta flag is always compared, even with every check off: beta 1.2.0 never matches
        // 1.2.0.
        return other.isBeta == this.isBeta &&
            (!checkMayor || other.mayor == this.mayor) &&
            (!checkMinor || other.minor == this.minor) &&
            (!checkBugfix || other.bugfix == this.bugfix);
    }

    @Override
    public String toString() {
        // For example Version(1, 3, 1, false) gives "1.3.1" and the beta form gives "beta1.3.1",
        // with no separator after the prefix.
        return (this.isBeta ? "beta" : "") + this.mayor + "." + this.minor + "." + this.bugfix;
    }

}
