/*
 * Enumerates two orderings for choosing between cached data and the network.
 */
package bravevex.android.sdk.http;

public enum  CachePolicy
{
    CACHE_PRIOR,//缓存优先
    NETWORK_PRIOR;//网络优先
}
