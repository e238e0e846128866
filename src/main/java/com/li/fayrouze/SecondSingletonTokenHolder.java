/*
 * Creates a SecondSingletonToken once, when this class initializes, and shares it.
 */
package com.li.fayrouze;

/*package*/ final class SecondSingletonTokenHolder {
    public static final SecondSingletonToken token = new SecondSingletonToken((byte) 0);
}
