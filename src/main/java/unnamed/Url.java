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
        if (source == null || source.length() <= 0) {
            return;
        }
        String url = source;
        Url parsedUrl = this;
        String addrPort = url;
        if (url.indexOf("://") != -1) {
            parsedUrl.scheme = addrPort.substring(0, addrPort.indexOf("://"));
            addrPort = addrPort.substring((new StringBuffer()).append(
                    parsedUrl.scheme).append("://").toString().length());
        } else {
            parsedUrl.scheme = "http";
        }
        if (addrPort.indexOf(":") > 0 && (addrPort.indexOf("/") < 0 || addrPort.indexOf(":") < addrPort.indexOf("/"))) {
            parsedUrl.host = addrPort.substring(0, addrPort.indexOf(":"));
            if (addrPort.indexOf("/") >= 0) {
                parsedUrl.port = addrPort.substring(addrPort.indexOf(":") + 1,
                                                    addrPort.indexOf("/"));
            } else {
                parsedUrl.port = addrPort.substring(addrPort.indexOf(":") + 1);
            }
        } else {
            if (addrPort.indexOf("/") >= 0) {
                parsedUrl.host = addrPort.substring(0, addrPort.indexOf("/"));
            } else {
                parsedUrl.host = addrPort;
            }
            parsedUrl.port = "https".equals(parsedUrl.scheme) ? "443" : "80";
        }
        if (addrPort.indexOf("/") < 0) {
            parsedUrl.path = "";
        } else {
            parsedUrl.path = addrPort.substring(addrPort.indexOf("/") + 1);
        }
    }

    public final String toString() {
        return source;
    }
}
