/*
 * Holds four consecutive int codes, 1000 through 1003, as public constants.
 */
package com.ut.device;

public class AidConstants {

    public static final int fkP = 1000;

    public static final int fkQ = 1001;

    public static final int fkR = 1002;

    public static final int fkS = 1003;

}
