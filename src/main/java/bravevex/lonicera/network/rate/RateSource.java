package bravevex.lonicera.network.rate;

/**
 * Where the rates of a region come from: the app's server serves every region, for any base
 * currency that is known.
 */
public class RateSource {
    private final RateHistoryProvider provider = new RateHistoryProvider();

    public static RateSource create(String region, String baseCode) {
        return baseCode == null ? null : new RateSource();
    }

    public RateHistoryProvider getProvider() {
        return provider;
    }
}
