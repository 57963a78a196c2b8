/*
 * Receives a response string together with the API label it belongs to.
 */
package tms.tw.utils;

public interface HttpCallback {
    void getJsonResult(String API, String responseResult);
}
