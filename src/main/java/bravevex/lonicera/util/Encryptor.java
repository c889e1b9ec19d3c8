/*
 * Stateful XOR stream cipher matched by Decryptor: each byte is XORed with the low 8 bits of
 * checksum + position + blockCount, then the state advances. Because checksum sums the output
 * bytes, a Decryptor fed the same ciphertext in order rebuilds the same key sequence; state spans
 * calls, so a stream may be split across calls at any points.
 */
package bravevex.lonicera.util;

/**
 * 加密器
 */
public class Encryptor {
    private volatile long checksum = 0;
    private volatile long position = 0;
    private volatile long blockCount = 0;

    public synchronized byte[] encrypt(byte[] source, int offset, int count) {
        if (source == null) {
            return null;
        }
        
        if (source.length <= 0) {
        	return new byte[source.length];
        }

        if (offset < 0 || count > (source.length - offset) || count < 0) {
            throw new IllegalArgumentException("Bad arguments");
        }

        byte[] temp = new byte[count];
        for (int sourceIndex = offset, destIndex = 0
                ; sourceIndex < (offset + count) && destIndex < count
                ; sourceIndex++, destIndex++) {
            byte b = source[sourceIndex];
            temp[destIndex] = (byte) (b ^ (checksum + position + blockCount));
            checksum += temp[destIndex];
            position++;
            if (position % 10 == 0) {
                blockCount++;
            }
        }

        return temp;
    }

}
