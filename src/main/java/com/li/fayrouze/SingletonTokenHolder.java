/*
 * Creates a SingletonToken once, when this class initializes, and shares it.
 */
package com.li.fayrouze;

/*package*/ final class SingletonTokenHolder {
    public static final SingletonToken token = new SingletonToken((byte) 0);
}
