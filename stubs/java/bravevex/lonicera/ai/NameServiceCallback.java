/*
 * Callback of the category name service stand-in (CategoryNameService): the prefixes by name, a
 * failed request, or an answer that the service is unavailable.
 */
package bravevex.lonicera.ai;

import java.util.Map;

public interface NameServiceCallback {
    void onSuccess(Map map);

    void onError(Throwable e);

    void onFailure(String message);
}
