package unnamed;

public interface ResponseCallback {

    void onResponse(Request request, int responseCode,
                           byte[] data, String contentType, int cookie,
                           String serverHeader);
}
