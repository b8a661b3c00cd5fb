/*
 * Packs a four-part version number into a single int, one byte per part with major in the top
 * byte, and defines one named constant per listed release plus a current one. Every constant is
 * built at class load by the same private packing method, so all share one encoding. Because more
 * significant parts sit in higher bytes, plain int comparison of two constants orders them by
 * major, then minor, dot and subdot, as long as major stays below 128 and the sign bit stays
 * clear, which holds for every value here.
 */
package com.telvator.bfglib;

public class bfgLibPrefix {

    /**
     * Integer that identifies the bfglib version. Version = {@code BFGLIB_VERSION_MAKER(major, minor, dot, subdot)}
     * @hide
     */
    private static int BFGLIB_VERSION_MAKER(int major, int minor, int dot, int subdot) {
        // Each part is masked to its low 8 bits before shifting, so a part above 255 cannot spill
        // into its neighbour; 256 becomes 0. Example for 6, 9, 2, 1: 6<<24 is 100663296, 9<<16 is
        // 589824, 2<<8 is 512, plus 1, giving 101253633 (0x06090201).
        return (((major & 0xFF) << 24) | ((minor & 0xFF) << 16) |
                ((dot & 0xFF) <<  8) | (subdot & 0xFF));
    }
    
    /**
     * Listed newest first, but only the numeric value sets ordering, so the position of a
     * declaration in this list has no effect on comparisons.
     */
    final public static int BFGLIB_VERSION_6_9_2_1 = BFGLIB_VERSION_MAKER(6, 9, 2, 1);
    final public static int BFGLIB_VERSION_6_9_2_0 = BFGLIB_VERSION_MAKER(6, 9, 2, 0);
    final public static int BFGLIB_VERSION_6_9_1_0 = BFGLIB_VERSION_MAKER(6, 9, 1, 0);
    final public static int BFGLIB_VERSION_6_9_0_0 = BFGLIB_VERSION_MAKER(6, 9, 0, 0);
    final public static int BFGLIB_VERSION_6_8_0_0 = BFGLIB_VERSION_MAKER(6, 8, 0, 0);
    final public static int BFGLIB_VERSION_6_7_1_0 = BFGLIB_VERSION_MAKER(6, 7, 1, 0);
    final public static int BFGLIB_VERSION_6_7_0_0 = BFGLIB_VERSION_MAKER(6, 7, 0, 0);
    final public static int BFGLIB_VERSION_6_5_0_0 = BFGLIB_VERSION_MAKER(6, 5, 0, 0);
    final public static int BFGLIB_VERSION_6_4_0_0 = BFGLIB_VERSION_MAKER(6, 4, 0, 0);
    final public static int BFGLIB_VERSION_6_3_1_0 = BFGLIB_VERSION_MAKER(6, 3, 1, 0);
    final public static int BFGLIB_VERSION_6_3_0_0 = BFGLIB_VERSION_MAKER(6, 3, 0, 0);
    final public static int BFGLIB_VERSION_6_2_0_5 = BFGLIB_VERSION_MAKER(6, 2, 0, 5);
    final public static int BFGLIB_VERSION_6_2_0_4 = BFGLIB_VERSION_MAKER(6, 2, 0, 4);
    final public static int BFGLIB_VERSION_6_2_0_3 = BFGLIB_VERSION_MAKER(6, 2, 0, 3);
    final public static int BFGLIB_VERSION_6_2_0_2 = BFGLIB_VERSION_MAKER(6, 2, 0, 2);
    final public static int BFGLIB_VERSION_6_2_0_1 = BFGLIB_VERSION_MAKER(6, 2, 0, 1);
    final public static int BFGLIB_VERSION_6_2_0_0 = BFGLIB_VERSION_MAKER(6, 2, 0, 0);
    final public static int BFGLIB_VERSION_6_1_0_3 = BFGLIB_VERSION_MAKER(6, 1, 0, 3);
    final public static int BFGLIB_VERSION_6_1_0_2 = BFGLIB_VERSION_MAKER(6, 1, 0, 2);
    final public static int BFGLIB_VERSION_6_1_0_1 = BFGLIB_VERSION_MAKER(6, 1, 0, 1);
    final public static int BFGLIB_VERSION_6_1_0_0 = BFGLIB_VERSION_MAKER(6, 1, 0, 0);
    final public static int BFGLIB_VERSION_6_0_5_0 = BFGLIB_VERSION_MAKER(6, 0, 5, 0);
    final public static int BFGLIB_VERSION_6_0_4_0 = BFGLIB_VERSION_MAKER(6, 0, 4, 0);
    final public static int BFGLIB_VERSION_6_0_3_0 = BFGLIB_VERSION_MAKER(6, 0, 3, 0);
    final public static int BFGLIB_VERSION_6_0_2_0 = BFGLIB_VERSION_MAKER(6, 0, 2, 0);
    final public static int BFGLIB_VERSION_6_0_1_0 = BFGLIB_VERSION_MAKER(6, 0, 1, 0);
    final public static int BFGLIB_VERSION_6_0_0_0 = BFGLIB_VERSION_MAKER(6, 0, 0, 0);
    final public static int BFGLIB_VERSION_5_6_0_5 = BFGLIB_VERSION_MAKER(5, 6, 0, 5);
    final public static int BFGLIB_VERSION_5_6_0_4 = BFGLIB_VERSION_MAKER(5, 6, 0, 4);
    final public static int BFGLIB_VERSION_5_6_0_3 = BFGLIB_VERSION_MAKER(5, 6, 0, 3);
    final public static int BFGLIB_VERSION_5_6_0_2 = BFGLIB_VERSION_MAKER(5, 6, 0, 2);
    final public static int BFGLIB_VERSION_5_6_0_1 = BFGLIB_VERSION_MAKER(5, 6, 0, 1);
    final public static int BFGLIB_VERSION_5_6_0_0 = BFGLIB_VERSION_MAKER(5, 6, 0, 0);
    final public static int BFGLIB_VERSION_5_5_0_0 = BFGLIB_VERSION_MAKER(5, 5, 0, 0);
    final public static int BFGLIB_VERSION_5_4_0_0 = BFGLIB_VERSION_MAKER(5, 4, 0, 0);
    final public static int BFGLIB_VERSION_5_3_0_0 = BFGLIB_VERSION_MAKER(5, 3, 0, 0);
    final public static int BFGLIB_VERSION_5_2_1_0 = BFGLIB_VERSION_MAKER(5, 2, 1, 0);
    final public static int BFGLIB_VERSION_5_2_0_0 = BFGLIB_VERSION_MAKER(5, 2, 0, 0);
    final public static int BFGLIB_VERSION_5_1_0_1 = BFGLIB_VERSION_MAKER(5, 1, 0, 1);
    final public static int BFGLIB_VERSION_5_1_0_0 = BFGLIB_VERSION_MAKER(5, 1, 0, 0);
    final public static int BFGLIB_VERSION_5_0_0_0 = BFGLIB_VERSION_MAKER(5, 0, 0, 0);
    final public static int BFGLIB_VERSION_4_1_0_0 = BFGLIB_VERSION_MAKER(4, 1, 0, 0);
    final public static int BFGLIB_VERSION_4_0_0_0 = BFGLIB_VERSION_MAKER(4, 0, 0, 0);
    final public static int BFGLIB_VERSION_3_1_0_0 = BFGLIB_VERSION_MAKER(3, 1, 0, 0);
    final public static int BFGLIB_VERSION_3_0_0_0 = BFGLIB_VERSION_MAKER(3, 0, 0, 0);
    final public static int BFGLIB_VERSION_2_1_0_1 = BFGLIB_VERSION_MAKER(2, 1, 0, 1);
    final public static int BFGLIB_VERSION_2_2_1_0 = BFGLIB_VERSION_MAKER(2, 2, 1, 0);
    
    final public static int BFGLIB_VERSION_CURRENT = BFGLIB_VERSION_6_9_2_1;

}
