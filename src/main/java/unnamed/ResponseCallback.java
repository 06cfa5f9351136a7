/*
 * Callback for a Request that receives an event code, payload bytes, content type, stage and
 * message.
 */
package unnamed;

public interface ResponseCallback {

    void onResponse(Request request, int event,
                           byte[] data, String contentType, int stage,
                           String message);
}
