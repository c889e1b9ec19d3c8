/*
 * Maps the single book kind to its integer code 1; valueOf(int) rejects every other code with
 * IllegalArgumentException.
 */
package bravevex.lonicera.data.bean;

public enum BookType {
    DEFAULT(1);

    public final int nativeInt;

    private BookType(int value) {
        this.nativeInt = value;
    }

    public static BookType valueOf(int nativeInt) {
        switch (nativeInt) {
            case 1:
                return DEFAULT;
            default:
                throw new IllegalArgumentException("unknown value:" + nativeInt);
        }
    }
}
