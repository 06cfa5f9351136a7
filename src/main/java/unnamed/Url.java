/*
 * Splits an address string into scheme, host, port and path. The scheme defaults to http, and the
 * port defaults to 443 for https and 80 otherwise. toString returns the original text.
 */
package unnamed;

public final class Url {

    public String source;
    public String host;
    public String port;
    public String path;
    private String scheme;

    public Url() {
    }

    public Url(String source) {
        this.source = source;
        // Null or empty input leaves every parsed field null.
        if (source == null || source.length() <= 0) {
            return;
        }
        String addrPort = source;
        if (source.indexOf("://") != -1) {
            scheme = addrPort.substring(0, addrPort.indexOf("://"));
            addrPort = addrPort.substring((new StringBuffer()).append(
                    scheme).append("://").toString().length());
        } else {
            scheme = "http";
        }
        if (addrPort.indexOf(":") > 0 && (addrPort.indexOf("/") < 0 || addrPort.indexOf(":") < addrPort.indexOf("/"))) {
            host = addrPort.substring(0, addrPort.indexOf(":"));
            if (addrPort.indexOf("/") >= 0) {
                port = addrPort.substring(addrPort.indexOf(":") + 1,
                                                    addrPort.indexOf("/"));
            } else {
                port = addrPort.substring(addrPort.indexOf(":") + 1);
            }
        } else {
            if (addrPort.indexOf("/") >= 0) {
                host = addrPort.substring(0, addrPort.indexOf("/"));
            } else {
                host = addrPort;
            }
            port = "https".equals(scheme) ? "443" : "80";
        }
        // The path excludes its leading slash and is empty when there is no slash.
        if (addrPort.indexOf("/") < 0) {
            path = "";
        } else {
            path = addrPort.substring(addrPort.indexOf("/") + 1);
        }
    }

    public final String toString() {
        return source;
    }
}
