/*
 * Runs a background thread that takes queued requests in order and performs each as an HTTP GET or
 * POST through MIDP's Connector, reporting progress to the request's listener. Callers add or drop
 * requests with enqueue and dequeue, which wake the thread through the lock monitor; shutdown
 * clears running and wakes it so the loop can end. Each request passes through a connect step, a
 * send step and a receive step. A failure in any step closes whatever is open, reports progress -1
 * with error kind 1, 2 or 3 and a message, and moves on to the next request. On success the
 * listener gets progress 100 with the body bytes and the content type.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpWorkerThread extends Thread {
  /**
   * Pending requests, taken from index 0 so they run first in, first out; Vector methods lock the
   * vector itself, the same monitor run holds while it checks the size and removes the head, so an
   * enqueue cannot slip between those two steps.
   */
  private Vector queue = new Vector();
  /**
   * Cleared only by shutdown; checked at the top of the loop and again after each wait.
   */
  private boolean running = true;
    private boolean busy = false;
    /**
     * Open connection of the request in progress; every path that closes it sets it back to null,
     * so the next request starts from null.
     */
    private HttpConnection connection;
    /**
     * Monitor the worker waits on; enqueue, dequeue and shutdown all notify it.
     */
    private Object lock = new Object();

    public final void run() {
        while (running) {
            try {
                synchronized (lock) {
                    if (queue.size() <= 0) {
                        // The 60000 ms timeout wakes an idle worker once a minute even with no
                        // notify; the loop then finds the queue empty and waits again.
                        lock.wait(60000L);
                    }
                }

                // After a wake by shutdown the thread exits before taking another request, so
                // requests still queued are neither run nor reported.
                if (!running) {
                    return;
                }

                InputStream inputStream = null;
                OutputStream outputStream = null;

                Request currentRequest;
                synchronized (queue) {
                    if (queue.size() <= 0) {
                        // A wake from dequeue or from the timeout can find the queue empty;
                        // continue returns to the wait.
                        continue;
                    }

                    currentRequest = (Request) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                if (currentRequest == null) {
                    continue;
                }
                try {
                    if (currentRequest.listener != null) {
                        // Progress 0 marks the request as started, before any connection exists.
                        currentRequest.listener.onResponse(currentRequest, 0, null, null, 0, null);
                    }
                    String url;
                    // With a gateway the URL is the gateway plus the target's path, and the real
                    // host travels in the X-Online-Host header set in the send step; without one
                    // the target's full source string is opened.
                    if (currentRequest.gateway == null || currentRequest.gateway.length() <= 0) {
                        url = currentRequest.target.source;
                    } else {
                        url = new StringBuffer().append(currentRequest.gateway).append("/").append(currentRequest.target.path).toString();
                    }
                    // The open and the cast can throw; the catch below ends the request with error
                    // kind 1 and the loop takes the next one.
                    connection = (HttpConnection) Connector.open(url);
                    if (currentRequest.listener != null) {
                        currentRequest.listener.onResponse(currentRequest, 10, null, null, 0, null);
                    }
                } catch (Exception e) {
                    try {
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                    } catch (IOException ignored) {
                    }
                    busy = false;
                    if (currentRequest.listener != null) {
                        currentRequest.listener.onResponse(currentRequest, -1, null, null, 1,
                                new StringBuffer().append("创建连接出错:").append(e.toString()).toString());
                    }
                    continue;
                }
                try {
                    // All request properties are set here, before the output stream is opened or
                    // the response code is read, because MIDP's HttpConnection accepts them only
                    // in its setup state.
                    connection.setRequestProperty("Connection", "close");
                    // A non-null body, even an empty one, makes the request a POST; only a body of
                    // at least one byte is written below.
                    if (currentRequest.body != null) {
                        connection.setRequestMethod(HttpConnection.POST);
                        connection.setRequestProperty("Content-Type"
                                , "application/octet-stream, application/x-www-form-urlencoded");
                    } else {
                        connection.setRequestMethod(HttpConnection.GET);
                        connection.setRequestProperty("content-type", "application/octet-stream");
                    }
                    // The gateway receives the real target as host:port.
                    if (currentRequest.gateway != null && currentRequest.gateway.length() > 0) {
                        connection.setRequestProperty("X-Online-Host",
                                new StringBuffer().append(currentRequest.target.host)
                                        .append(":").append(currentRequest.target.port).toString());
                    }
                    String requestKey;
                    String requestValue;

                    // Caller headers are set after the defaults; keys and values are cast to
                    // String, so a non-String entry throws and is reported as a send error, kind
                    // 2.
                    if (currentRequest.headers != null) {
                        Enumeration keys = currentRequest.headers.keys();
                        while (keys.hasMoreElements()) {
                            requestKey = (String) keys.nextElement();
                            requestValue = (String) currentRequest.headers.get(requestKey);
                            connection.setRequestProperty(requestKey, requestValue);
                        }
                    }
                    if (currentRequest.body != null && currentRequest.body.length > 0) {
                        // The output stream stays open here and is closed only in the receive step
                        // or on failure.
                        outputStream = ((OutputConnection) connection).openDataOutputStream();
                        outputStream.write(currentRequest.body);
                    }
                    if (currentRequest.listener != null) {
                        // Progress 30: headers and body have been handed to the connection.
                        currentRequest.listener.onResponse(currentRequest, 30, null, null, 0, null);
                    }
                } catch (Exception e) {
                    try {
                        // On a send failure the output stream and the connection are closed before
                        // kind 2 is reported.
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                    } catch (IOException ignored) {
                    }
                    busy = false;
                    if (currentRequest.listener != null) {
                        currentRequest.listener.onResponse(currentRequest, -1, null, null, 2,
                                new StringBuffer().append("发送数据出错:").append(e.toString()).toString());
                    }
                    continue;
                }
                try {
                    // check response stream
                    int responseCode = connection.getResponseCode();
                    // Reading the response code above sends the request; only 200 counts as
                    // success, and any other status, redirects included, ends in kind 3 with the
                    // numeric status appended to the message.
                    if (responseCode == HttpConnection.HTTP_OK) {
                        String contentTypeHeader = connection.getHeaderField("Content-Type");
                        // A missing Content-Type becomes an empty string, so neither the WML test
                        // nor the listener sees null.
                        if (contentTypeHeader == null) {
                            contentTypeHeader = "";
                        }
                        // A WML content type is not read: streams and the connection are closed,
                        // the worker pauses 100 ms and reports progress 101 with no data.
                        if (contentTypeHeader.trim().indexOf("vnd.wap.wml") >= 0) {
                            if (outputStream != null) {
                                outputStream.close();
                                outputStream = null;
                            }
                            if (connection != null) {
                                connection.close();
                                connection = null;
                            }

                            Thread.sleep(100L);

                            if (currentRequest.listener != null) {
                                currentRequest.listener.onResponse(currentRequest, 101, null, null, 0, null);
                            }
                            continue;
                        } else {
                            if (currentRequest.listener != null) {
                                // Progress 50: status 200 received and the body is about to be
                                // read.
                                currentRequest.listener.onResponse(currentRequest, 50, null, null, 0, null);
                            }

                            inputStream = ((InputConnection) connection).openInputStream();
                            // The body is read through TextUtil.readBytes with 30720 as the size
                            // argument; every stream and the connection are closed before the
                            // listener gets progress 100 with the bytes and content type.
                            byte[] responseBuffer = TextUtil.readBytes(inputStream, 30720);

                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                            if (outputStream != null) {
                                outputStream.close();
                                outputStream = null;
                            }
                            if (connection != null) {
                                connection.close();
                                connection = null;
                            }
                            if (currentRequest.listener != null) {
                                currentRequest.listener.onResponse(currentRequest, 100, responseBuffer, contentTypeHeader, 0, null);
                            }
                            continue;
                        }
                    } else {
                        if (outputStream != null) {
                            outputStream.close();
                            outputStream = null;
                        }
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                        if (currentRequest.listener != null) {
                            currentRequest.listener.onResponse(currentRequest, -1, null, null, 3,
                                    new StringBuffer().append("接收数据出错:").append(responseCode).toString());
                        }
                    }
                } catch (Exception e) {
                    try {
                        // A failure while reading the status or body closes input, output and
                        // connection, then reports kind 3 with the exception text.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                    } catch (IOException ignored) {
                    }
                    if (currentRequest.listener != null) {
                        currentRequest.listener.onResponse(currentRequest, -1, null, null, 3,
                                new StringBuffer().append("接收数据出错:").append(e.toString()).toString());
                    }
                    busy = false;
                }
            } catch (Exception e) {
                // ignored: the worker goes on with the next request
            }
        }
    }

    /**
     * Appends at the tail and wakes the worker, so the request runs after every request queued
     * before it.
     */
    public final void enqueue(Request request) {
        queue.addElement(request);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Removes a request that has not been taken yet; one already removed from the queue by the
     * worker still runs to its end, and an absent request changes nothing.
     */
    public final void dequeue(Request request) {
        queue.removeElement(request);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * The loop ends after the current request finishes, since the worker checks running at the top
     * of each turn and after each wait.
     */
    public final void shutdown() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
