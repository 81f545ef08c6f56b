/*
 * Runs a background thread that takes request objects from the shared list d.c one at a time,
 * sends each as GET or POST through an Apache HttpClient and reports the outcome to the listener.
 * The constructor starts the thread itself, and run loops until d.a is false or the thread is
 * interrupted. A new client is built for every request by a(Context, NetworkInfo). It sets
 * 15-second timeouts and uses a proxy only on mobile networks whose APN name contains wap. The
 * previous client's connection manager is shut down once the new client exists.
 */
package com.amap.api.navi.b;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.text.TextUtils;

import com.amap.api.navi.j;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * @brief http请求线程，从请求队列中获取需要发送的请求，通过各种不同回馈接口来更新状态
 *
 */
public class c extends Thread {

	/**
	 * 回馈接口 收到的内容、链接状态等都通过该监听回馈给调用者
	 */
	private j listener;

	/**
	 * 链接
	 */
	HttpClient b;

	/**
	 * 当前http请求
	 */
	a a;

	/**
	 * 上下文
	 */
	Context context;

	/**
	 * Refreshed from the active network before every request and passed to a(Context,
	 * NetworkInfo); null until the first request.
	 */
	NetworkInfo networkInfo;

	/**
	 * 
	 * @param listener
	 *            回馈接口
	 */
	c(Context context, j listener) {
		networkInfo = null;
		// The thread starts after the listener and context fields below are assigned.
		this.listener = listener;
		this.context = context;
		start();
	}

	/**
	 * 线程入口
	 */
	@Override
	public void run() {
		while (true) {
			// A false d.a is only seen here, between requests; an interrupt during the wait below
			// ends the thread through the InterruptedException return instead.
			if (!d.a || isInterrupted())
				break;

			// 取出对列中请求
			synchronized (d.c) {
				// Waits on d.c's own monitor in 20 ms slices, so a new entry is found within 20 ms
				// even without a notify. Holding the lock means no other thread synchronizing on
				// d.c can take the entry between the empty check and remove(0).
				while (d.c.isEmpty()) {
					try {
						d.c.wait(20);
					} catch (InterruptedException ie) {
						e.a(ie);
						return;
					}
				}

				a = d.c.remove(0);
			}

			// 获取网络状态并创建连接
			try {
				ConnectivityManager connMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				networkInfo = connMgr.getActiveNetworkInfo();
				// The new client is built before the old one is shut down. If building throws, for
				// example because there is no active network and networkInfo is null, b keeps the
				// previous client and that client sends this request.
				HttpClient old = b;
				b = a(context, networkInfo);
				if (old != null) {
					old.getConnectionManager().shutdown();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			// 建立 http 请求，GET 请求不附加请求头和请求体
			HttpUriRequest req = null;
			try {
				// A nonzero a.b selects a bare GET on a.a; headers and the body a.f apply to POST
				// only.
				if (a.b != 0) {
					HttpGet get = new HttpGet(a.a);
					req = get;
				} else {
					HttpPost post = new HttpPost(a.a);
					req = post;
					if (a.d == 1) {
						if (a.c != null) {
							// For type 1, only the first two newline-separated lines of a.c are
							// used, and only when both exist. Each line is split at every colon
							// and the first two pieces are kept, so the lines "Cookie: a=1" and
							// "Auth: x:y" give Cookie=" a=1" and Auth=" x", leading space
							// included.
							String[] headres = a.c.split("\n");
							if (headres != null && headres.length > 1) {
								String[] key = headres[0].split(":");
								if (key != null && key.length > 1) {
									req.addHeader(key[0], key[1]);
								}
								String[] key2 = headres[1].split(":");
								if (key2 != null && key2.length > 1) {
									req.addHeader(key2[0], key2[1]);
								}
							}
						}
					}
					// Types 20 and 21 send the same fixed header set and differ only in X-INFO,
					// built from false for 20 and from a.c for 21.
					if (a.d == 20) {
						req.addHeader("Content-Type", "application/x-www-form-urlencoded");
						req.addHeader("Accept-Encoding", "gzip");
						req.addHeader("Connection", "Keep-Alive");
						req.addHeader("User-Agent",  "AMAP SDK Android NAVI 1.1.0");
						req.addHeader("X-INFO", com.amap.api.navi.a.c.a(context).a(false));
						req.addHeader("ia", "1");
						req.addHeader("ec", "1");
						req.addHeader("key", com.amap.api.navi.a.c.g());
					}
					if (a.d == 21) {
						req.addHeader("Content-Type", "application/x-www-form-urlencoded");
						req.addHeader("Accept-Encoding", "gzip");
						req.addHeader("Connection", "Keep-Alive");
						req.addHeader("User-Agent", "AMAP SDK Android NAVI 1.1.0");
						req.addHeader("X-INFO",
								com.amap.api.navi.a.c.a(context).a(a.c));
						req.addHeader("ia", "1");
						req.addHeader("ec", "1");
						req.addHeader("key", com.amap.api.navi.a.c.g());
					}
					// Runs for every POST type, so each POST carries a.f as its body.
					ByteArrayEntity bae = new ByteArrayEntity(a.f);
					((HttpPost) req).setEntity(bae);
				}
			} catch (Throwable t) {
				t.printStackTrace();
				e.a(t);
			}

			// 发送请求
			try {
				HttpResponse response = b.execute(req);
				// For type 21 the response is neither checked nor read, and the listener hears
				// nothing unless an exception is thrown.
				if (a.d == 21) {
					// 该类型请求不处理返回数据
				} else {
					// Any status other than 200 reports code 2 without reading the body.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						if (listener != null)
							this.listener.a(a.d, a.e, 2);
					} else {
						byte[] responseBytes = EntityUtils.toByteArray(response
								.getEntity());
						// If the thread was interrupted while the body was read, the data and
						// status are dropped. Otherwise the bytes are delivered first and status 1
						// follows.
						if (!isInterrupted()) {
							if (listener != null) {
								this.listener.a(a.d, a.e,
										responseBytes, responseBytes.length);
								this.listener.a(a.d, a.e, 1);
							}
						}
					}
				}
			} catch (ClientProtocolException ex) {
				// Protocol, I/O and any other failure are all reported alike, as code 2 with the
				// request's d and e.
				ex.printStackTrace();
				if (listener != null)
					this.listener.a(a.d, a.e, 2);
			} catch (IOException ex) {
				ex.printStackTrace();
				if (listener != null)
					this.listener.a(a.d, a.e, 2);
			} catch (Throwable t) {
				t.printStackTrace();
				if (listener != null)
					this.listener.a(a.d, a.e, 2);
			}
		}
	}

	/**
	 * A proxy is set only on mobile networks whose preferred APN, or the network's extra info when
	 * APNs can't be read, contains wap. The system default proxy host is preferred, a fixed host
	 * is the fallback, and the port is always 80. In every other case port stays -1, so a(String,
	 * int) rejects the proxy and connections go direct.
	 */
	public HttpClient a(Context context, NetworkInfo netInfo) throws Exception {

		int port = -1;
	    String proxyHost = null;

	    HttpParams params = new BasicHttpParams();
	    if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

	        Cursor cursor = null;
	        final String WAP_PROXY_ADDRESS = "10.0.0.172";
	        final String CTWAP_PROXY_ADDRESS = "10.0.0.200";
	        Uri uri = Uri.parse("content://telephony/carriers/preferapn");
	        ContentResolver resolver = context.getContentResolver();
	        try {
	            cursor = resolver.query(uri, null, null, null, null);
	            if (cursor != null && cursor.moveToFirst()) {
	                String apn = cursor.getString(cursor.getColumnIndex("apn"));
	                if (apn != null) {
						apn = apn.toLowerCase(Locale.US);
					}

	                // ctwap is tested first because any name containing ctwap also contains wap.
	                if (apn != null && apn.contains("ctwap")) {
						proxyHost = a();
						// a() returns the text "null" when no default proxy exists, so that
						// literal is treated like an empty host.
						if (TextUtils.isEmpty(proxyHost) || proxyHost.equals("null")) {
							proxyHost = null;
						}
						boolean isHasPort = proxyHost != null;
						if (!isHasPort){
							proxyHost = CTWAP_PROXY_ADDRESS;
						}
						port = 80;

	                } else {
						if (apn != null && apn.contains("wap")) {
							proxyHost = a();
							if (TextUtils.isEmpty(proxyHost) || proxyHost.equals("null")) {
								proxyHost = null;
							}
							boolean isHasPort = proxyHost != null;
							if (!isHasPort){
								proxyHost = WAP_PROXY_ADDRESS;
							}
							port = 80;
						}

					}
	            }
	        } catch (SecurityException localSecurityException) {
	            // 无权读取APN时，改为检查网络附加信息
	            String extraInfo = netInfo.getExtraInfo();
	            // Here proxyHost keeps a()'s value even when neither substring matches, but port
	            // then stays -1, so no proxy is applied.
	            if (extraInfo != null) {
	                extraInfo = extraInfo.toLowerCase(Locale.US);
	                boolean isHasPort;
	                proxyHost = a();

	                if (extraInfo.indexOf("ctwap") != -1) {
	                	isHasPort = proxyHost != null && !TextUtils.isEmpty(proxyHost) && !proxyHost.equals("null");
	                	if(!isHasPort){
	                		proxyHost = CTWAP_PROXY_ADDRESS;
	                	}

	                    port = 80;
	                } else if (extraInfo.indexOf("wap") != -1) {
	                	isHasPort = proxyHost != null && !TextUtils.isEmpty(proxyHost) && !proxyHost.equals("null");
	                	if (!isHasPort) {
							proxyHost = WAP_PROXY_ADDRESS;
						}
	                    port = 80;
	                }
	            }
	        } catch (Throwable t) {
	        	// Other failures are handed to e.a and not rethrown, so a client is still built.
	        	e.a(t);
	        } finally {
	        	// Runs on every path, including both catch branches.
	        	if( cursor != null ) {
	        		cursor.close();
	        	}
	        }
	    }

	    if (a(proxyHost, port)) {
	    	HttpHost proxy = new HttpHost(proxyHost, port, "http");
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

	    // 15000 ms each for connecting, for socket reads and for waiting on a pooled connection.
	    a(params, 15000);

		// Without Expect: 100-continue, a POST body is sent right after its headers, without
		// waiting for an interim response.
		HttpProtocolParams.setUseExpectContinue(params, false);

	    SchemeRegistry registry = new SchemeRegistry();
	    PlainSocketFactory socketFactory = PlainSocketFactory.getSocketFactory();
	    // Only plain http on port 80 is registered; no https scheme is set up.
	    registry.register(new Scheme("http", socketFactory, 80));
	   
	    ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
	    
	    return new DefaultHttpClient(manager, params);
	}
	/**
	 * Never returns null: a missing default host, or a failing lookup, yields the text "null",
	 * which the callers compare against.
	 */
	private static String a() {
		String proxyHost = null;
		try {
			proxyHost = Proxy.getDefaultHost();
		} catch (Throwable t) {
			// ignore
		}
		if (proxyHost == null) {
			proxyHost = "null";
		}
		return proxyHost;
	}
	 private static boolean a(String proxyHost, int proxyPort) {
	        return proxyHost != null && proxyHost.length() > 0 && proxyPort != -1;
	    }
	private void a(HttpParams params, int timeout) {
		params.setIntParameter("http.connection.timeout", timeout);
		params.setIntParameter("http.socket.timeout", timeout);
		params.setLongParameter("http.conn-manager.timeout", timeout);
	}
}
