/*
 * Callback contract: a start notice, result delivery, and a Result getter.
 */
package bravevex.android.sdk.http;

public interface AsyncCallback<Result> 
{
    void onStart();
   
    void onResult(Result result);
    
    Result getResult();
}
