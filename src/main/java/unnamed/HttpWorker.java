/*
 * Runs one background thread that takes queued HTTP requests in submission order and performs each
 * one over a single shared connection field. Each request goes through three stages: opening the
 * connection, writing headers and body, and reading the response. Each stage has its own catch
 * block, which closes whatever is open, reports -1 with stage number 1, 2 or 3 to the request's
 * listener, and moves on to the next request. On success the listener gets codes 0, 10 and 30,
 * then either 101, or 50 followed by 100 with the response bytes. submit, remove and shutdown
 * change the queue or the running flag and notify the lock, so a waiting run loop wakes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/* ****************************************************************************
 * 设计说明：HttpWorker定义一个Http连接线程，由该线程负责处理Http连接请求。
 *          连接请求队列由该类管理。
 *
 * 功能要求：
 *
 * 1、定义一个成员变量queue，充当Http请求队列，
 *    该变量由本类管理。
 *
 * 2、负责一个线程用于处理Http请求队列中的请求。
 *
 * 3、抛出一些函数用于维护Http请求队列，如添加和删除等。
 * **************************************************************************** */
public final class HttpWorker extends Thread {
	/* 该类为http连接定义的目的 */
	private HttpConnection connection;

	/**
	 * Checked only at the top of each loop pass and right after the wait, so a request already
	 * taken from the queue is processed to the end before shutdown takes effect.
	 */
	private boolean running;

	private boolean connected;

	/* 队列列表 */
	private ObjectList queue = new ObjectList();

	/* 锁 */
	private Object lock;

	/**
	 * 构造函数
	 */
	public HttpWorker() {

		this.running = true;
		this.connected = false;
		// The lock is the worker itself, which is why run can call this.wait inside synchronized
		// (this.lock).
		this.lock = this;
	}

	/*
	 * 从请求队列中获取一个请求，然后处理。如果队列中无请求，则最多等待10秒钟。
	 */
	public final void run() {
		while (this.running == true) {
			// 等待一些时间，否则处于死锁状态
			synchronized (this.lock) {
				// Only an empty queue leads to a wait; submit and remove notify this lock, and the
				// timeout makes the loop recheck running and the queue even when no notify comes.
				if (this.queue.getSize() <= 0) {
					try {
						// 等待数据来到
						this.wait(1000 * 10); // 最多等待10秒钟
					} catch (Exception e) {
					}
				}
			}

			// 可能要退出
			if (this.running == false)
				break;

			// 如果无请求，可能是被唤醒
			if (this.queue.getSize() <= 0)
				continue;

			OutputStream os = null;
			InputStream is = null;
			// Taking index 0 gives first-in, first-out order; removeAt returns null rather than
			// throwing if the queue became empty after the size check.
			HttpRequest request = (HttpRequest) this.queue.removeAt(0);

			// 请求为空则跳过
			if (request == null)
				continue;

			byte[] postData = null;

			// 通知开始准备进行连接
			if (request.listener != null)
				request.listener.onHttpStatus(request, 0, null, null, 0, null);

			// 建立连接
			try {
				String urlContent;
				// With a gateway set, the request goes to gateway/path and the real host and port
				// are sent later in the X-Online-Host header; otherwise the full target URL is
				// opened directly.
				if (request.gateway != null && request.gateway.length() > 0) {
					/* 如果不是初始化连接，则追加服务器的地址 */
					urlContent = request.gateway + "/" + request.target.path;
				} else {
					urlContent = request.target.url;
				}

				// 探测该URL是否包含有问号
				if (urlContent.indexOf('?') <= 0) {
					// 直接在后面追加
					urlContent += "?sys-random="
							+ hsmlBrowser.getInstance().sessionRandom;
				} else {
					// 直接在后面追加
					urlContent += "&sys-random="
							+ hsmlBrowser.getInstance().sessionRandom;
				}

				// The query part is moved into the POST body. For URL h/p?a=1 with body x=2, the
				// connection opens h/p and posts x=2&a=1&sys-random=R. Without a body, the posted
				// bytes are just a=1&sys-random=R. So even a request with no body is normally
				// posted.
				if (urlContent.indexOf("?") > 0) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();

					String queryString = urlContent.substring(urlContent
							.indexOf("?") + 1);
					if (request.body != null && request.body.length > 0) {
						bos.write(request.body);
						queryString = "&" + queryString;
					}
					bos.write(queryString.getBytes("UTF-8"));

					postData = bos.toByteArray();
					urlContent = urlContent.substring(0, urlContent
							.indexOf('?'));
				} else {
					// Reached only when no '?' sits past index 0, in which case the body is sent
					// as is and a null body leads to a GET.
					postData = request.body;
				}

				this.connection = (HttpConnection) Connector.open(urlContent);

				// 连接建立成功，需要通知进行发送数据请求
				if (request.listener != null)
					request.listener.onHttpStatus(request, 10, null, null, 0, null);
			} catch (Exception e) {
				// 出现了错误
				try {
					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
					}
				} catch (IOException ignored) {
				}

				this.connected = false;
				// 连接失败,通知监听者出现了错误
				if (request.listener != null)
					request.listener.onHttpStatus(request, -1, null, null,
							1, "创建连接出错:"
									+ e.toString());
				// Skipping to the next request is required here, because the later stages
				// dereference connection, which is null after this cleanup.
				continue;
			}

			try {
				// 封装请求头信息
				this.connection.setRequestProperty("Connection", "close");

				// 有请求数据则采用POST请求
				if (postData != null) {
					this.connection.setRequestMethod(HttpConnection.POST);
					// The form content type matches the URL-encoded query string that was moved
					// into postData above.
					this.connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
				} else {
					this.connection.setRequestMethod(HttpConnection.GET);
				}

				// 如果不是初始化请求，这里尤其重要
				if (request.gateway != null && request.gateway.length() > 0)
					this.connection.setRequestProperty("X-Online-Host",
							request.target.host + ":" + request.target.port);

				// 循环设置
				if (request.headers != null) {
					Enumeration e = request.headers.keys();
					String key;

					// 循环设置所有请求头
					while (e.hasMoreElements()) {
						key = (String) e.nextElement();
						String value = (String) request.headers.get(key);
						// 增加一个属性
						this.connection.setRequestProperty(key, value);
					}
				}

				// 发送网关请求数据
				if (postData != null && postData.length > 0) {
					// An empty postData still makes the request a POST, but no output stream is
					// opened and nothing is written.
					os = this.connection.openDataOutputStream();
					os.write(postData);
				}

				// 发送数据成功，通知进行
				if (request.listener != null) {
					request.listener.onHttpStatus(request, 30, null, null, 0, null);
				}

			} catch (Exception e) {
				// os is local to this pass and is closed before the connection; IOExceptions while
				// closing are swallowed so the listener is still notified.
				try {
					if (os != null) {
						os.close();
					}

					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
					}
				} catch (IOException ignored) {
				}

				this.connected = false;

				// 连接失败,通知监听者出现了错误
				if (request.listener != null)
					request.listener.onHttpStatus(request, -1, null, null,
							2, "发送数据出错:"
									+ e.toString());
				continue;
			}

			try {

				// 判断响应是否成功
				int responseCode;
				// Only 200 counts as success; any other code is reported as -1 with stage 3 and
				// the numeric code as the message.
				if ((responseCode = this.connection.getResponseCode()) == HttpConnection.HTTP_OK) {
					// 读取数据
					String contentType = this.connection
							.getHeaderField("Content-Type");

					// 字段:X-hs-type1
					String transferType = this.connection
							.getHeaderField("X-hs-type1");

					// 根据X-hs-type1响应头设置传输模式
					if (transferType != null && transferType.equals("2")) {
						// transferMode is a static field on hsmlBrowser, so this header changes a
						// setting shared beyond this single request.
						hsmlBrowser.transferMode = 2;
					} else
						hsmlBrowser.transferMode = 1;

					if (contentType == null) {
						contentType = "";
					}

					// A response whose content type contains vnd.wap.wml is not read: the
					// connection is closed and, after a 100 ms pause, the listener gets 101 with
					// no data.
					if (contentType.trim().indexOf("vnd.wap.wml") >= 0) {
						// 现在接收Http返回数据阶段结束
						if (os != null) {
							os.close();
							os = null;
						}

						if (this.connection != null) {
							this.connection.close();
							this.connection = null;
						}
						// 休眠100毫秒
						Thread.sleep(100);

						// 通知放弃该响应
						if (request.listener != null)
							request.listener
									.onHttpStatus(
											request,
											101,
											null, null,
											0,
											null);
					} else {
						// 通知通信开始
						if (request.listener != null)
							request.listener.onHttpStatus(request, 50,
									null, null, 0,
									null);

						// 如果正常返回
						is = this.connection.openInputStream();
						// StringUtil.readBytes is given 30*1024 (30720) as its size argument; the
						// stream and connection are closed before the listener receives the bytes
						// with code 100.
						byte[] contents = StringUtil.readBytes(is, 30
								* 1024);
						if (is != null) {
							is.close();
							is = null;
						}
						// 现在接收Http返回数据阶段结束
						if (os != null) {
							os.close();
							os = null;
						}

						if (this.connection != null) {
							this.connection.close();
							this.connection = null;
						}

						// 获得数据.注意空资源的及时释放
						if (request.listener != null)
							request.listener.onHttpStatus(request, 100,
									contents, contentType,
									0, null);
					}
				} else {
					// 现在接收Http返回数据阶段结束
					if (os != null) {
						os.close();
						os = null;
					}

					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
					}

					// 通知接收数据出错
					if (request.listener != null)
						request.listener.onHttpStatus(request, -1, null, null,
								3, "接收数据出错:"
										+ responseCode);
				}
			} catch (Exception e) {
				// This cleanup covers any point in the read stage, so is, os and the connection
				// may each be open or already null here.
				try {
					if (is != null)
						is.close();

					if (os != null) {
						os.close();
					}

					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
					}
				} catch (IOException ignored) {
				}

				// 接收数据失败,通知监听者出现了错误
				if (request.listener != null)
					request.listener.onHttpStatus(request, -1, null, null,
							3, "接收数据出错:"
									+ e.toString());
			}
		}

	}

	/**
	 * 增加请求
	 * 
	 * @param request
	 *            请求
	 */
	public final void submit(HttpRequest request) {
		// 增加请求
		this.queue.add(request);

		// 唤醒等待中的线程
		synchronized (this.lock) {
			// notifyAll runs after the add and under the same lock that run waits on, so a thread
			// blocked in wait finds the queue non-empty when it wakes.
			this.lock.notifyAll();
		}
	}

	/**
	 * 删除请求
	 * 
	 * @param request
	 *            请求
	 */
	public final void remove(HttpRequest request) {
		// 从队列中删除请求
		this.queue.remove(request);

		// 唤醒等待中的线程
		synchronized (this.lock) {
			// Only requests still in the queue are affected; one that run has already removed
			// keeps going.
			this.lock.notifyAll();
		}
	}

	/**
	 * 停止处理线程
	 * 
	 */
	public final void shutdown() {

		// Clearing the flag before notifying lets the woken run loop see it at the check after the
		// wait and leave.
		this.running = false;

		// 唤醒等待中的线程
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}
}
