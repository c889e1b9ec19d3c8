/*
 * Hook that Transport's worker calls on its pool thread just before sending.
 */
package bravevex.android.sdk.http;

public interface ProcessCallback {
	void onPreSendRequest();
}
