package unnamed;

import java.util.Hashtable;

public final class Request {

    public Url url;
    public Hashtable headers;
    public byte[] data;
    public String name;
    public ResponseCallback callback;
    public String tag;

    public Request(Url url, Hashtable headers, byte[] data, String name,
                   ResponseCallback callback, Object session, String tag) {
        this.url = url;
        this.headers = headers;
        this.data = data;
        this.name = name;
        this.callback = callback;
        this.tag = tag;
    }
}
