package bravevex.lonicera.net;

/**
 * A request that sends the app's version code, a long, with its other parameters.
 */
public abstract class LongParamRequest<T> extends ApiRequest<T> {

    public abstract void setVersionCode(long versionCode);
}
