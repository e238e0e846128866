/*
 * Empty marker type that only code in this package can create.
 */
package com.li.fayrouze;

public final class SecondSingletonToken {
    private SecondSingletonToken() {
    }

    SecondSingletonToken(final byte unused) {
        this();
    }
}
