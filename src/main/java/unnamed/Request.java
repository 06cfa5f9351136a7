package unnamed;

import java.util.Hashtable;

public final class Request {

    public Url target;
    public Hashtable headers;
    public byte[] body;
    public String gateway;
    public ResponseCallback listener;
    public String tag;

    public Request(Url url, Hashtable headers, byte[] data, String name,
                   ResponseCallback callback, Object session, String tag) {
        this.target = url;
        this.headers = headers;
        this.body = data;
        this.gateway = name;
        this.listener = callback;
        this.tag = tag;
    }
}
