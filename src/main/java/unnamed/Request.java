/*
 * Holds one outgoing request: the parsed target, a header table, body bytes, a gateway string, the
 * callback for responses and a caller tag.
 */
package unnamed;

import java.util.Hashtable;

public final class Request {

    public Url target;
    public Hashtable headers;
    public byte[] body;
    public String gateway;
    public ResponseCallback listener;
    public String tag;

    public Request(Url url, Hashtable headers, byte[] body, String gateway,
                   ResponseCallback callback, Object session, String tag) {
        this.target = url;
        this.headers = headers;
        this.body = body;
        this.gateway = gateway;
        this.listener = callback;
        this.tag = tag;
    }
}
