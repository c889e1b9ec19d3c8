/*
 * Three-step task: Transport.execute calls these before, during and after background work.
 */
package bravevex.android.sdk.http;

public interface BackgroundTask<Result> {
    void onPreExecute();

    Result doInBackground();

    void onPostExecute(Result result);
}
