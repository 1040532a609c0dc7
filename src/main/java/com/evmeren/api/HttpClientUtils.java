/*
 * Sends HTTP GET and POST requests through one pooled connection manager that the static block
 * configures once, and wraps or unwraps message bodies with AES or RSA. Each send method follows
 * the same path. enableSSL installs the custom https socket factory when the URL is https. A new
 * HttpClient is built on the shared pool, and addRequestHeader applies the default and caller
 * headers. The method is then executed, and a 200 response is read as UTF-8 text or as bytes. Any
 * other status is logged and yields null. Socket timeouts are logged and every exception is
 * rethrown. The finally blocks release the connection back to the pool whenever a method was
 * created.
 */
package com.evmeren.api;

import com.evmeren.api.security.AESUtil;
import com.evmeren.api.security.RSAUtils;
import com.evmeren.api.ssl.MySecureProtocolSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.util.IdleConnectionTimeoutThread;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {

	private static final Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);
	public static final String CONTENT_TYPE_KEY = "Content-Type";
	public static final String ACCEPT_ENCODING_KEY = "Accept-encoding";
	private static final String CONTENT_TYPE_DEFAULT = "text/plain;charset=UTF-8";
	private static final String ENCODING_DEFAULT = "UTF-8";
	/**
	 * The timeouts are in milliseconds: 3 s to open a socket, and 5 s of silence while reading
	 * before a SocketTimeoutException.
	 */
	private static final int CONNECTION_TIMEOUT = 3 * 1000;
	private static final int READ_TIMEOUT = 5 * 1000;
	/**
	 * The pool limits are read only once, by the static block, so assigning these public fields
	 * later does not change the manager that is already configured.
	 */
	public static int MAX_CONN_PRE_HOST = 50;
	public static int MAX_CONN = 200;

	/**
	 * One connection pool is shared by every call; each send method wraps it in a new HttpClient,
	 * so connections are reused across clients and threads.
	 */
	private static final HttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();

	static {
		// Parameters set here become the defaults for every request on the pool; per-method
		// settings, such as the socket timeout in sendPost, override them.
		HttpConnectionManagerParams params = httpConnectionManager.getParams();
		params.setConnectionTimeout(CONNECTION_TIMEOUT);
		params.setSoTimeout(READ_TIMEOUT);
		params.setDefaultMaxConnectionsPerHost(MAX_CONN_PRE_HOST);
		params.setMaxTotalConnections(MAX_CONN);
		params.setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, ENCODING_DEFAULT);
		params.setParameter(CONTENT_TYPE_KEY, CONTENT_TYPE_DEFAULT);
		params.setParameter(ACCEPT_ENCODING_KEY, ENCODING_DEFAULT);
		// HttpClient重复请求处理策略（默认值为重试3次，建议使用默认值），指定特定异常不会重试，例如SSLHandShakeException
		// 2是重试次数，false是否重试处理非幂等（比如数据库的更新是一个非幂等操作，跟操作的次数有关系，多次的话可能会出错）方法
		DefaultHttpMethodRetryHandler retryHandler = new DefaultHttpMethodRetryHandler(2, false);
		params.setParameter(HttpMethodParams.RETRY_HANDLER, retryHandler);

		// 关闭空闲连接
		IdleConnectionTimeoutThread idleConnectionTimeout = new IdleConnectionTimeoutThread();
		idleConnectionTimeout.addConnectionManager(httpConnectionManager);
		idleConnectionTimeout.setTimeoutInterval(5 * 1000);// 设置5秒执行一次关闭空闲连接
		idleConnectionTimeout.setConnectionTimeout(30 * 1000);// 设置30秒需要关闭的连接
		// The thread starts as soon as the class is loaded and keeps watching the shared pool for
		// the life of the process.
		idleConnectionTimeout.start();
	}

	/**
	 * 发送post请求
	 * 
	 * @param url
	 * @param requestBody json格式
	 * @param headers 请求头
	 * @return
	 * @throws Exception
	 */
	public static String sendPost(String url, String requestBody, Map<String, String> headers) throws Exception {
		// A timeout of 0 keeps the pool's 5 s read timeout.
		return sendPost(url, requestBody, headers, 0);
	}

	/**
	 * 
	 * @param url
	 * @param requestBody json格式
	 * @param headers 请求头
	 * @param timeout 本次请求的读超时时长，单位秒，不影响其他请求；连接超时仍为默认值
	 * @return
	 * @throws Exception
	 */
	public static String sendPost(String url, String requestBody, Map<String, String> headers, int timeout) throws Exception {
		logger.debug("请求地址：{}", url);
		logger.debug("请求报文：{}", requestBody);
		String responseBody = null;
		PostMethod method = null;
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			enableSSL(url);
			HttpClient client = new HttpClient(httpConnectionManager);
			method = new PostMethod(url);
			// Only a positive timeout changes anything, and only for this method; for example,
			// timeout 10 sets a 10000 ms read timeout while the 3 s connect timeout stays.
			if (timeout > 0) {
				method.getParams().setSoTimeout(timeout * 1000);
			}
			// 添加请求头
			addRequestHeader(method, headers);
			// A null, empty or whitespace-only body sends no entity at all; otherwise the string
			// is encoded as UTF-8 bytes.
			if (StringUtils.isNotBlank(requestBody)) {
				InputStream input = new ByteArrayInputStream(requestBody.getBytes(ENCODING_DEFAULT));
				method.setRequestEntity(new InputStreamRequestEntity(input));
			}

			int statusCode = client.executeMethod(method);
			logger.debug("状态码：{}", statusCode);
			// Any status other than 200, including other 2xx codes, leaves responseBody null, so a
			// null return means a non-200 status while an empty 200 body gives an empty string.
			if (HttpStatus.SC_OK == statusCode) {
				inputStream = method.getResponseBodyAsStream();
				outputStream = new ByteArrayOutputStream();
				// The response stream is copied in 4 KB chunks until read returns -1, then decoded
				// as UTF-8 whatever charset the response declares.
				byte[] b = new byte[4096];
				int len = 0;
				while ((len = inputStream.read(b)) != -1) {
					outputStream.write(b, 0, len);
				}
				responseBody = new String(outputStream.toByteArray(), ENCODING_DEFAULT);
			} else {
				logger.error("状态码：{}", statusCode);
			}
		} catch (Exception e) {
			// Timeouts are only logged here; every exception, timeout or not, is rethrown to the
			// caller.
			HttpClientUtils.handleSocketTimeoutException(e, url);
			throw e;
		} finally {
			// Streams are closed before the connection is released; releaseConnection has to run
			// on every path, or the pool of 50 per host and 200 in total would run dry.
			closeOutputStream(outputStream);
			closeInputStream(inputStream);
			if (method != null) {
				method.releaseConnection();
			}
		}
		logger.debug("响应报文：{}", responseBody);
		return responseBody;
	}

	/**
	 * 
	 * @param url
	 * @param inputStream
	 * @param headers 请求头
	 * @return
	 * @throws Exception
	 */
	public static String sendPostInputStream(String url, InputStream inputStream, Map<String, String> headers) throws Exception {
		logger.debug("请求地址：{}", url);
		String responseBody = null;
		PostMethod method = null;
		try {
			enableSSL(url);
			HttpClient client = new HttpClient(httpConnectionManager);
			method = new PostMethod(url);
			// 添加请求头
			addRequestHeader(method, headers);
			// The caller's stream becomes the request body and is not closed by this method.
			method.setRequestEntity(new InputStreamRequestEntity(inputStream));

			int statusCode = client.executeMethod(method);

			if (HttpStatus.SC_OK == statusCode) {
				// getResponseBody buffers the whole response in memory before it is decoded as
				// UTF-8.
				byte[] bys = method.getResponseBody();
				responseBody = new String(bys, ENCODING_DEFAULT);
			} else {
				logger.error("状态码：{}", statusCode);
			}
		} catch (Exception e) {
			HttpClientUtils.handleSocketTimeoutException(e, url);
			throw e;
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		logger.debug("响应报文：{}", responseBody);
		return responseBody;
	}

	/**
	 * 
	 * @param url
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	public static String sendPostInputStream(String url, InputStream inputStream) throws Exception {
		return sendPostInputStream(url, inputStream, null);
	}

	/**
	 * 添加请求头
	 * 
	 * @param method
	 * @param headers
	 */
	private static void addRequestHeader(HttpMethodBase method, Map<String, String> headers) {
		Map<String, String> requestHeaders = new HashMap<String, String>();
		// The defaults go in first, so caller headers with exactly the same key replace them
		// through putAll; a null or empty map leaves only the defaults.
		requestHeaders.put(CONTENT_TYPE_KEY, CONTENT_TYPE_DEFAULT);
		requestHeaders.put(ACCEPT_ENCODING_KEY, ENCODING_DEFAULT);
		if (headers != null && !headers.isEmpty()) {
			requestHeaders.putAll(headers);
		}
		for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
			method.setRequestHeader(entry.getKey(), entry.getValue());
		}
		logger.debug("请求头：{}", requestHeaders);
	}

	/**
	 * 
	 * @param url
	 * @param requestBody json格式
	 * @return
	 * @throws Exception
	 */
	public static String sendPost(String url, String requestBody) throws Exception {
		return sendPost(url, requestBody, null);
	}

	/**
	 * 发送get请求
	 * 
	 * @param url
	 * @param headers 请求头
	 * @return
	 * @throws Exception
	 */
	public static String sendGet(String url, Map<String, String> headers) throws Exception {
		return sendGet(url, headers, 0);
	}

	/**
	 * 
	 * @param url
	 * @param headers 请求头
	 * @param timeout 本次请求的读超时时长，单位秒，不影响其他请求；连接超时仍为默认值
	 * @return
	 * @throws Exception
	 */
	public static String sendGet(String url, Map<String, String> headers, int timeout) throws Exception {
		logger.info("请求地址：{}", url);
		String responseBody = null;
		GetMethod method = null;
		try {
			enableSSL(url);
			HttpClient client = new HttpClient(httpConnectionManager);
			method = new GetMethod(url);
			if (timeout > 0) {
				method.getParams().setSoTimeout(timeout * 1000);
			}
			// 添加请求头
			addRequestHeader(method, headers);
			int statusCode = client.executeMethod(method);
			logger.debug("状态码：{}", statusCode);
			if (HttpStatus.SC_OK == statusCode) {
				byte[] bys = method.getResponseBody();
				responseBody = new String(bys, ENCODING_DEFAULT);
			} else {
				logger.error("状态码：{}", statusCode);
			}
		} catch (Exception e) {
			HttpClientUtils.handleSocketTimeoutException(e, url);
			throw e;
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		logger.info("响应报文：{}", responseBody);
		return responseBody;
	}

	/**
	 * 
	 * @param url
	 * @param headers 请求头
	 * @return
	 * @throws Exception
	 */
	public static byte[] sendGetAsByte(String url, Map<String, String> headers) throws Exception {
		logger.info("请求地址：{}", url);
		byte[] bys = null;
		GetMethod method = null;
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			enableSSL(url);
			HttpClient client = new HttpClient(httpConnectionManager);
			method = new GetMethod(url);
			// 添加请求头
			addRequestHeader(method, headers);
			int statusCode = client.executeMethod(method);
			logger.debug("状态码：{}", statusCode);
			// The raw body bytes are returned undecoded; null means a non-200 status.
			if (HttpStatus.SC_OK == statusCode) {
				inputStream = method.getResponseBodyAsStream();
				outputStream = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int len = 0;
				while ((len = inputStream.read(b)) != -1) {
					outputStream.write(b, 0, len);
				}
				bys = outputStream.toByteArray();
			} else {
				logger.error("状态码：{}", statusCode);
			}
		} catch (Exception e) {
			HttpClientUtils.handleSocketTimeoutException(e, url);
			throw e;
		} finally {
			closeOutputStream(outputStream);
			closeInputStream(inputStream);
			if (method != null) {
				method.releaseConnection();
			}
		}

		return bys;
	}

	/**
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static byte[] sendGetAsByte(String url) throws Exception {
		return sendGetAsByte(url, null);
	}

	/**
	 * 发送get请求
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static String sendGet(String url) throws Exception {
		return sendGet(url, null);
	}

	/**
	 * Only logs; each caller rethrows the exception itself.
	 */
	private static void handleSocketTimeoutException(Exception e, String url) {
		if (e instanceof SocketTimeoutException) {
			logger.error("读写超时：{}", url);
		}
	}

	private static void enableSSL(String url) {
		if (url.startsWith("https://")) {
			String hostAndPort = StringUtils.substringBetween(url, "https://", "/");
			// 地址不带路径时取https://之后的全部内容
			if (hostAndPort == null) {
				hostAndPort = StringUtils.substringAfter(url, "https://");
			}
			Protocol.unregisterProtocol("https");
			// A non-numeric port after the colon makes Integer.valueOf throw
			// NumberFormatException, which the calling send method rethrows.
			String[] array = hostAndPort.split(":");
			int port = 443;
			if (array.length == 2) {
				port = Integer.valueOf(array[1]);
			}
			ProtocolSocketFactory fcty = new MySecureProtocolSocketFactory();
			Protocol.registerProtocol("https", new Protocol("https", fcty, port));
		}
	}

	/**
	 * Close errors are ignored, so the finally block goes on to release the connection.
	 */
	private static void closeOutputStream(OutputStream outputStream) {
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
		} catch (Exception e) {
		}
	}

	private static void closeInputStream(InputStream inputStream) {
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends a form POST: the key-value map goes out as URL-encoded name-value pairs, with a
	 * per-request read timeout that works the same way as in sendPost.
	 */
	public static String sendPostKV(String url, Map<String, Object> kv, Map<String, String> headers, int timeout) throws Exception {
		logger.debug("请求地址：{}", url);
		String responseBody = null;
		PostMethod method = null;
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			enableSSL(url);
			HttpClient client = new HttpClient(httpConnectionManager);
			method = new PostMethod(url);
			if (timeout > 0) {
				method.getParams().setSoTimeout(timeout * 1000);
			}
			// The caller's header map is copied, never modified, before the form content type is
			// forced in, overriding any Content-Type the caller passed.
			if (headers == null) {
				headers = new HashMap<String, String>();
			} else {
				headers = new HashMap<String, String>(headers);
			}
			headers.put(CONTENT_TYPE_KEY, "application/x-www-form-urlencoded;charset=UTF-8");
			// 添加请求头
			addRequestHeader(method, headers);
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			for (Map.Entry<String, Object> entry : kv.entrySet()) {
				// ObjectUtils.toString turns a null value into an empty string, so the pair is
				// still sent with an empty value.
				data.add(new NameValuePair(entry.getKey(), ObjectUtils.toString(entry.getValue())));
			}
			// setRequestBody form-encodes the pairs in list order, which follows the map's
			// iteration order.
			method.setRequestBody(data.toArray(new NameValuePair[data.size()]));
			int statusCode = client.executeMethod(method);
			logger.debug("状态码：{}", statusCode);
			if (HttpStatus.SC_OK == statusCode) {
				inputStream = method.getResponseBodyAsStream();
				outputStream = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int len = 0;
				while ((len = inputStream.read(b)) != -1) {
					outputStream.write(b, 0, len);
				}
				responseBody = new String(outputStream.toByteArray(), ENCODING_DEFAULT);
			} else {
				logger.error("状态码：{}", statusCode);
			}
		} catch (Exception e) {
			HttpClientUtils.handleSocketTimeoutException(e, url);
			throw e;
		} finally {
			closeOutputStream(outputStream);
			closeInputStream(inputStream);
			if (method != null) {
				method.releaseConnection();
			}
		}
		logger.debug("响应报文：{}", responseBody);
		return responseBody;
	}

	/**
	 * 用公钥解密报文
	 * 
	 * @param content
	 * @param clientSecret
	 * @param publicKey
	 * @return
	 * @throws Exception
	 */
	public static String decryptContentByPubicKey(String content, String clientSecret, String publicKey) throws Exception {
		// Only content starting with encryption is treated as wrapped; it is split on colons, the
		// first token picks the scheme and the second is the payload. encryption1.0 means AES over
		// a hex string keyed by the first 16 characters of clientSecret, so the secret must have
		// at least 16 characters. encryption2.0 means Base64 decoding followed by RSA decryption
		// with the public key. Any other marker, and any unmarked content, is returned unchanged.
		if (StringUtils.startsWith(content, "encryption")) {
			String[] array = StringUtils.split(content, ":");
			if ("encryption1.0".equals(array[0])) {
				return AESUtil.decryptHex(array[1], clientSecret.substring(0, 16));
			} else if ("encryption2.0".equals(array[0])) {
				System.out.println(array[1]);
				byte[] data = Base64.decodeBase64(array[1]);
				data = RSAUtils.decryptByPublicKey(data, publicKey);
				return new String(data, ENCODING_DEFAULT);
			}
		}
		return content;
	}

	/**
	 * 用公钥加密报文
	 * 
	 * @param encryptionLevel 加密级别，1.0/1.x aes加密，2.0/2.x rsa加密
	 * @param content
	 * @param clientSecret
	 * @param publicKey
	 * @return
	 * @throws Exception
	 */
	public static String encryptContentByPublicKey(String encryptionLevel, String content, String clientSecret, String publicKey) throws Exception {
		// Builds encryption<level>:<payload>; for example, level 1.0 gives encryption1.0: followed
		// by the AES hex of the content, and RSA output is Base64-encoded before joining. Any
		// other level, including null, returns the content as plain text.
		if ("1.0".equals(encryptionLevel) || "1.x".equals(encryptionLevel)) {
			return "encryption" + encryptionLevel + ":" + AESUtil.encryptHex(content, clientSecret.substring(0, 16));
		} else if ("2.0".equals(encryptionLevel) || "2.x".equals(encryptionLevel)) {
			byte[] data = RSAUtils.encryptByPublicKey(content.getBytes(ENCODING_DEFAULT), publicKey);
			return "encryption" + encryptionLevel + ":" + Base64.encodeBase64String(data);
		}
		return content;
	}

}
