/*
 * Empty marker type that only code in this package can create.
 */
package com.li.fayrouze;

public final class SingletonToken {
    private SingletonToken() {
    }

    SingletonToken(final byte unused) {
        this();
    }
}
