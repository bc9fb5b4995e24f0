/*
 * Holds one permission name as a constant that other code can reference.
 */
package com.ZaldaNor.Amneka;

public final class Manifest {
    public static final class permission {
        public static final String INBILLING="com.tmoney.vending.INBILLING";
    }
}
