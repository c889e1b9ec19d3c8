package bravevex.android.sdk.download;

/**
 * Called once before the first write and after every chunk written.
 */
public interface CopyListener {
    /**
     * @return false - break write
     */
    boolean onBytesCopied(long totalBytesRead, long expectedLength);
}
