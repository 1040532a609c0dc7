/*
 * Supplies TLS sockets to Commons HttpClient 3 from a single lazily built SSLSocketFactory whose
 * trust manager accepts every server chain. Every createSocket overload goes through the
 * synchronized getSocketFactory, so the context is created once and then shared by all instances.
 * The overload that takes HttpConnectionParams adds a connect timeout when one is set.
 */
package com.evmeren.api.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https套接字工厂，接受服务端的证书链（可访问使用自签名证书的服务）
 * 
 */
public class MySecureProtocolSocketFactory implements SecureProtocolSocketFactory {

	/**
	 * 不校验证书链的信任管理器
	 */
	private static final TrustManager TRUST_ALL = new X509TrustManager() {
		// Empty check methods throw nothing, so no certificate chain is rejected.
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	};

	/**
	 * Guarded by the synchronized getSocketFactory; stays null until the first socket is
	 * requested.
	 */
	private static SSLSocketFactory socketFactory = null;

	/**
	 * 所有连接共用一个SSL套接字工厂，首次使用时创建
	 */
	private static synchronized SSLSocketFactory getSocketFactory() throws IOException {
		if (socketFactory == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// Null key managers mean no client certificate is offered; null SecureRandom lets
				// the platform pick its default source.
				context.init(null, new TrustManager[] { TRUST_ALL }, null);
				socketFactory = context.getSocketFactory();
			} catch (Exception e) {
				// Wrapped because every createSocket signature allows only IOException.
				throw new IOException(e);
			}
		}
		return socketFactory;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		int timeout = params.getConnectionTimeout();
		// A timeout of 0 means no connect limit, so the plain overload connects in the factory
		// call itself.
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// 按连接超时时长建立连接
		Socket socket = getSocketFactory().createSocket();
		// Binds before connecting so the requested local address and port are kept; a null local
		// address binds to the wildcard address.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		// Blocks at most timeout milliseconds and throws SocketTimeoutException beyond that.
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes that one.
		return getSocketFactory().createSocket(socket, host, port, autoClose);
	}

}
