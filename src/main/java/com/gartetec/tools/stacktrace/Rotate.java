package com.gartetec.tools.stacktrace;

/**
 * Bit rotation for int, short and byte. Short and byte values are masked before widening so sign
 * bits do not enter the rotation.
 */
final class Rotate {

    /**
     * A constant to specify left rotation.
     */
    
    public static final int ROTATE_LEFT  = 1;

    /**
     * A constant to specify right rotation.
     */

    public static final int ROTATE_RIGHT = 2;

    /**
     * creates a bitmask of specified direction
     *
     * @param   bitstorotate  	how many bits should be added
     * @param	 direction  		constant ROTATE_LEFT or ROTATE_RIGHT (see above)
     * @return	the corresponding bitmask
     */

    private static int calcmask(int bitstorotate, int direction) {
        // No rotation needs no mask.
        if (bitstorotate == 0) {
            return 0;
        }
        // A long keeps 0x80000000 positive, so the shift does not fill in with the sign.
        long c = (0x80000000L);

        long mask;
        // Selects the low bitstorotate bits. For example, 3 gives 0x8 - 1 = 0x7.
        if (direction == ROTATE_RIGHT) {
            mask = c >> ((32 - bitstorotate) - 1);
            mask -= 1;
        } else {
            // Selects all but the top bitstorotate bits of 32. For example, 3 gives 0x1FFFFFFF.
            mask = c >> (bitstorotate - 1);
            mask -= 1;
        }
        return (int) mask;
    }

    /**
     * rotates a specified variable right.
     *
     * @param	value Variable which has to be rotated.
     * @param	bitstorotate How many bits the variable have to be rotated.
     * @param	sizet Size of the variable in bits (used for rotation behavior on MSB)
     * @return	the rotated variable as integer
     */

    private static int rotr(int value, int bitstorotate, int sizet) {
        // The low bits that fall off the bottom are moved to the top of the sizet-bit field. For
        // example, byte 0x01 by 1 gives 0x80.
        bitstorotate %= sizet;
        int mask = calcmask(bitstorotate, Rotate.ROTATE_RIGHT);
        int tmprslt = (value & mask);
        int target = (value >>> bitstorotate);
        tmprslt = tmprslt << (sizet - bitstorotate);
        target |= tmprslt;
        return target;
    }

    /**
     * rotates a specified variable left.
     *
     * @param	value Variable which has to be rotated.
     * @param	bitstorotate How many bits the variable have to be rotated.
     * @param	sizet Size of the variable in bits (used for rotation behavior on MSB)
     * @return	the rotated variable as integer
     */

    private static int rotl(int value, int bitstorotate, int sizet) {
        bitstorotate %= sizet;

        int mask = calcmask(bitstorotate, Rotate.ROTATE_LEFT);
        // Moves the mask down to the sizet-bit field. For a byte with 3 bits, 0x1FFFFFFF >> 24 =
        // 0x1F.
        mask = mask >> (32 - sizet); // bit shift for other data types than integer

        // These are the top bits that wrap to the bottom. Bits shifted past sizet are dropped by
        // the narrowing cast. For example, byte 0x81 by 1 gives 0x03.
        int tmprslt = (value & (~mask));

        int target = (value << bitstorotate);
        tmprslt = tmprslt >>> (sizet - bitstorotate);

        target |= tmprslt;
        return target;
    }

    /**
     * rotates a specified variable right.
     *
     * @param	value Variable which has to be rotated.
     * @param	bitstorotate How many bits the variable have to be rotated.
     * @return	the rotated variable as integer
     */

    public static int rotr(int value, int bitstorotate) {
        return rotr(value, bitstorotate, (4 * 8));
    }


    /**
     * rotates a specified variable right.
     *
     * @param	value Variable which has to be rotated.
     * @param	bitstorotate How many bits the variable have to be rotated.
     * @return	the rotated variable as short
     */

    public static short rotr(short value, int bitstorotate) {
        short result = (short) (rotr((0xFFFF & value), bitstorotate, (2 * 8)));
        return result;
    }

    /**
     * rotates a specified variable right.
     *
     * @param	value Variable which has to be rotated.
     * @param	bitstorotate How many bits the variable have to be rotated.
     * @return	the rotated variable as byte
     */

    public static byte rotr(byte value, int bitstorotate) {
        byte result = (byte) (rotr((0xFF & value), bitstorotate, (1 * 8)));
        return result;
    }

    /**
     * rotates a specified variable left.
     *
     * @param	value Variable which has to be rotated.
     * @param	bitstorotate How many bits the variable have to be rotated.
     * @return	the rotated variable as integer
     */

    public static int rotl(int value, int bitstorotate) {
        return rotl(value, bitstorotate, (4 * 8));
    }

    /**
     * rotates a specified variable left.
     *
     * @param	value Variable which has to be rotated.
     * @param	bitstorotate How many bits the variable have to be rotated.
     * @return	the rotated variable as short
     */

    public static short rotl(short value, int bitstorotate) {
        short result = (short) (rotl((0xFFFF & value), bitstorotate, (2 * 8)));
        return result;
    }

    /**
     * rotates a specified variable left.
     *
     * @param	value  		variable which has to be rotated.
     * @param	bitstorotate  	how many bits the variable have to be rotated.
     * @return	the rotated variable as byte
     */

    public static byte rotl(byte value, int bitstorotate) {
        byte result = (byte) (rotl((0xFF & value), bitstorotate, (1 * 8)));
        return result;
    }
}
