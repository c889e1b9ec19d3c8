package bravevex.android.sdk.http;

/**
 * Defines the caching strategy
 */
public enum CacheStrategy {
    /**
     * first find in the cache, if failed, then from the network.
     */
    CACHE_PRIOR,
    /**
     * first find from the network, if failed, then from the cache.
     */
    NETWORK_PRIOR,
}
