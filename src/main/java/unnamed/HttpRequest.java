/*
 * Builds the request address, or the POST body, for a form. buildUrl walks the params components
 * and turns each named Selectable into a URL-encoded name=value pair. It then either appends the
 * pairs to the address or packs them into body for POST. Values of dirty TextEditors, and modified
 * values when key is set, are first passed through Cipher.encrypt. An address of the form
 * name(target) gets the query added to the inner target and is then rewrapped.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class HttpRequest {

    /**
     * Raw address, possibly wrapped as name(target); buildUrl does not change it.
     */
    private String url;
    public String id;
    public String method;
    public Vector params;
    public String key;
    /**
     * Filled by buildUrl only for POST; stays null for other methods.
     */
    public byte[] body = null;

    public HttpRequest(String name, String url, String id, String value,
                        String method, Vector params, String key) {
        this.url = url;
        this.id = id;
        this.method = method;
        this.params = params;
        this.key = key;
    }

    public final String buildUrl() {
        try {
            // With no address or no parameters, the address is returned untouched and body stays
            // null.
            if (url == null || params == null || params.size() <= 0) {
                return url;
            } else {
                String queryString = "";
                String actionName = null;
                boolean wrapped = false;
                String target = url;
                // For "go(p?x=1)", actionName becomes "go" and the query is added to "p?x=1".
                if (url.endsWith(")") && url.indexOf("(") >= 0) {
                    wrapped = true;
                    actionName = url.substring(0, url.indexOf("("));
                    target = url.substring(url.indexOf("(") + 1, url.length() - 1);
                }

                for (int i = 0; i < params.size(); i++) {
                    Component c = (Component)params.elementAt(i);

                    if (c instanceof TextEditor) {
                        TextEditor tf = (TextEditor)c;

                        // A TextEditor whose limit is "nonull" must have a non-empty value. The
                        // exception reaches the outer catch and is rethrown, so the whole build
                        // fails.
                        if (tf.limit != null && tf.limit.equals("nonull") &&
                            (tf.getSelectedValue() == null ||
                             tf.getSelectedValue().length() <= 0)) {
                            throw new Exception("textfield not null.");
                        }
                    }

                    if (c instanceof Selectable) {
                        Selectable s = (Selectable)c;

                        // Components without a name or a value add nothing, not even a separator.
                        if (s.getName() != null && s.getSelectedValue() != null) {
                            try {
                                boolean dirty = false;

                                // Dirty text editors are scrambled with fixed literal key strings.
                                // Other modified values use Browser.encryptSn and
                                // Browser.defaultEncryptSn with this request's key, and unmodified
                                // values go out unchanged.
                                if (c instanceof TextEditor &&
                                    ((TextEditor)c).dirty) {
                                    dirty = true;
                                }

                                if (dirty) {
                                    String text = s.getSelectedValue();
                                    Cipher cipher = new Cipher(
                                            "20090101", "20090102",
                                            "20090103", text);
                                    String enc = cipher.encrypt();

                                    queryString = queryString + s.getName() +
                                                  "=" + TextUtil.urlEncode(enc, "UTF-8");
                                } else {
                                    if (s.isModified()) {
                                        String text = s.getSelectedValue();

                                        if (key != null) {
                                            Cipher cipher = new Cipher(
                                                    Browser.encryptSn,
                                                    Browser.defaultEncryptSn,
                                                    key,
                                                    text);
                                            String enc = cipher.encrypt();
                                            queryString =
                                                    queryString + s.getName() +
                                                    "=" + TextUtil.urlEncode(enc, "UTF-8");
                                        } else {
                                            queryString =
                                                    queryString + s.getName() +
                                                    "=" +
                                                    TextUtil.urlEncode(
                                                            s.getSelectedValue(), "UTF-8");
                                        }
                                    } else {
                                        queryString =
                                                queryString + s.getName() +
                                                "=" +
                                                TextUtil.urlEncode(s.getSelectedValue(),
                                                                   "UTF-8");
                                    }
                                }
                            } catch (Exception ex) {
                            }

                            // A failure inside the block above is swallowed and drops that pair.
                            // The separator is added unless this is the last parameter.
                            if (i != params.size() - 1) {
                                queryString = queryString + "&";
                            }
                        }
                    }
                }

                // POST keeps the address unchanged and sends the UTF-8 query as the body. The body
                // is TextUtil.encodeLength of the byte count plus one, then the byte 1, then the
                // query bytes; for a 5-byte query the length passed is 6.
                if (method != null && method.toLowerCase().equals("post")) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] bs = queryString.getBytes("UTF-8");
                    baos.write(TextUtil.encodeLength(bs.length + 1, true));
                    baos.write(1);
                    baos.write(bs);
                    body = baos.toByteArray();
                } else if (target.indexOf('?') > 0) {
                    target = target + "&" + queryString;
                } else {
                    target = target + "?" + queryString;
                }

                if (wrapped) {
                    target = actionName + "(" + target + ")";
                }

                return target;
            }
        } catch (Throwable t) {
            // Checked exceptions leave unchanged, without wrapping, through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    /**
     * Calls clear on each Selectable parameter; other components are left alone.
     */
    public final void resetFields() {
        if (params != null && params.size() > 0) {
            for (int i = 0; i < params.size(); i++) {
                Component c = (Component)params.elementAt(i);

                if (c instanceof Selectable) {
                    Selectable s = (Selectable)c;
                    s.clear();
                }
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
