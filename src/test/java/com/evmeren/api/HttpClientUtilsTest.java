/*
 * Drives HttpClientUtils against a local JDK HTTP server that the test class itself serves as
 * handler. Before each test the server starts on a free port; the handler records the last
 * request's headers and body and replies by path, so tests can check both what was sent and what
 * came back. Further tests check the encryption levels against ciphers built here directly.
 */
package com.evmeren.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Acts as the server's handler so handle can write into the fields the tests read.
 */
public class HttpClientUtilsTest implements HttpHandler {

	/**
	 * Non-ASCII text checks that replies are decoded as UTF-8.
	 */
	private static final String REPLY = "回复ok";
	/**
	 * Longer than 16 characters; the level 1.0 test shows only the first 16 form the AES key.
	 */
	private static final String SECRET = "0123456789abcdef-secret";
	/** 150字节，超过1024位RSA密钥的一段明文（117字节） */
	private static final String LONG_TEXT = StringUtils.repeat("报文", 25);

	private HttpServer server;
	private String url;
	/**
	 * Written on a server thread and read by the test only after the client call has returned the
	 * response.
	 */
	private byte[] receivedBody;
	private Headers receivedHeaders;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, read back on the next line.
		server = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private HttpServer start(HttpServer httpServer) {
		httpServer.createContext("/", this);
		// A thread pool keeps a sleeping /slow request from blocking other requests.
		httpServer.setExecutor(Executors.newCachedThreadPool());
		httpServer.start();
		return httpServer;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * /missing 回复404，/slow 延迟3秒，其余回复200和REPLY
	 */
	public void handle(HttpExchange exchange) throws IOException {
		receivedHeaders = exchange.getRequestHeaders();
		// The body is read in full before replying, so it is captured even for /missing.
		receivedBody = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		if ("/slow".equals(path)) {
			try {
				// Three seconds exceeds the 1-second timeout but stays under the 5-second default.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
		}
		byte[] reply = REPLY.getBytes("UTF-8");
		// The length is fixed in advance, so the 404 reply also carries REPLY.
		exchange.sendResponseHeaders("/missing".equals(path) ? 404 : 200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	@Test
	public void sendPostDeliversBodyAndHeaders() throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Client", "evmeren");
		// The trailing argument is the per-call timeout, the same position that is set to 1 for
		// the /slow test.
		assertEquals(REPLY, HttpClientUtils.sendPost(url + "/post", "{\"名称\":1}", headers, 5));
		assertEquals("{\"名称\":1}", new String(receivedBody, "UTF-8"));
		assertEquals("evmeren", receivedHeaders.getFirst("X-Client"));
		assertEquals("text/plain;charset=UTF-8", receivedHeaders.getFirst("Content-Type"));
	}

	@Test
	public void sendPostInputStreamDeliversStreamBytes() throws Exception {
		// Includes 0 and 0xff so any text conversion of the stream would show up as changed bytes.
		byte[] data = { 0, 1, 2, (byte) 0xff };
		assertEquals(REPLY, HttpClientUtils.sendPostInputStream(url, new ByteArrayInputStream(data)));
		assertArrayEquals(data, receivedBody);
	}

	@Test
	public void sendPostKVSendsFormFields() throws Exception {
		Map<String, Object> kv = new LinkedHashMap<String, Object>();
		kv.put("name", "张 三");
		kv.put("amount", 5);
		// LinkedHashMap keeps insertion order so the expected form string can be exact.
		assertEquals(REPLY, HttpClientUtils.sendPostKV(url, kv, null, 0));
		// The space becomes "+" and each Chinese character becomes its three UTF-8 bytes
		// percent-encoded; the integer is sent as its string value.
		assertEquals("name=%E5%BC%A0+%E4%B8%89&amount=5", new String(receivedBody, "UTF-8"));
		assertEquals("application/x-www-form-urlencoded;charset=UTF-8", receivedHeaders.getFirst("Content-Type"));
	}

	@Test
	public void sendGetReturnsTextAndBytes() throws Exception {
		assertEquals(REPLY, HttpClientUtils.sendGet(url + "/get?a=1"));
		assertArrayEquals(REPLY.getBytes("UTF-8"), HttpClientUtils.sendGetAsByte(url + "/get"));
	}

	@Test
	public void replyOtherThan200GivesNull() throws Exception {
		// Any status other than 200 is expected to yield null rather than the body.
		assertNull(HttpClientUtils.sendGet(url + "/missing"));
		assertNull(HttpClientUtils.sendPost(url + "/missing", "body"));
	}

	@Test
	public void slowServerTimesOutOnlyForCallWithShortTimeout() throws Exception {
		try {
			// A 1-second timeout against a 3-second delay must raise SocketTimeoutException.
			HttpClientUtils.sendPost(url + "/slow", "body", null, 1);
			fail();
		} catch (SocketTimeoutException e) {
		}
		// 之后不带超时的请求仍用默认的5秒读超时
		assertEquals(REPLY, HttpClientUtils.sendGet(url + "/slow"));
	}

	@Test
	public void httpsReachesSelfSignedServer() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(getClass().getResourceAsStream("/server.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are needed; the server presents the certificate from server.p12.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
		// The plain server is replaced, and stopServer later stops the HTTPS one stored in the
		// same field.
		server.stop(0);
		server = start(httpsServer);
		assertEquals(REPLY, HttpClientUtils.sendPost("https://127.0.0.1:" + server.getAddress().getPort() + "/post", "body"));
		assertEquals("body", new String(receivedBody, "UTF-8"));
	}

	@Test
	public void level1IsAesWithFirst16CharsOfSecret() throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key is the first 16 characters of SECRET.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES"));
		String encrypted = HttpClientUtils.encryptContentByPublicKey("1.0", LONG_TEXT, SECRET, null);
		// Expected form is the "encryption1.0:" prefix followed by hex of the AES ciphertext.
		assertEquals("encryption1.0:" + Hex.encodeHexString(cipher.doFinal(LONG_TEXT.getBytes("UTF-8"))), encrypted);
		assertEquals(LONG_TEXT, HttpClientUtils.decryptContentByPubicKey(encrypted, SECRET, null));
	}

	@Test
	public void level2IsRsaInBlocksAgainstPartnersPrivateKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key gives 128-byte blocks that hold at most 117 bytes of plain text.
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		String publicKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		byte[] bytes = LONG_TEXT.getBytes("UTF-8");

		String encrypted = HttpClientUtils.encryptContentByPublicKey("2.0", LONG_TEXT, SECRET, publicKey);
		assertTrue(encrypted.startsWith("encryption2.0:"));
		byte[] data = Base64.decodeBase64(encrypted.substring("encryption2.0:".length()));
		// 150 bytes split into 117 and 33, each encrypted to 128 bytes, gives 256.
		assertEquals(256, data.length);
		cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		// Each 128-byte block must be decrypted on its own to recover the original bytes.
		assertArrayEquals(bytes, ArrayUtils.addAll(cipher.doFinal(data, 0, 128), cipher.doFinal(data, 128, 128)));

		// Encrypts with the private key in 117-byte blocks, playing the partner whose reply is
		// decrypted with the public key.
		cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
		data = ArrayUtils.addAll(cipher.doFinal(bytes, 0, 117), cipher.doFinal(bytes, 117, bytes.length - 117));
		assertEquals(LONG_TEXT, HttpClientUtils.decryptContentByPubicKey("encryption2.0:" + Base64.encodeBase64String(data), SECRET, publicKey));
	}

	@Test
	public void otherLevelAndPlainContentStayUnchanged() throws Exception {
		// An unknown level returns the content untouched, as does decrypting content without an
		// encryption prefix.
		assertEquals("text", HttpClientUtils.encryptContentByPublicKey("3.0", "text", SECRET, null));
		assertEquals("text", HttpClientUtils.decryptContentByPubicKey("text", SECRET, null));
	}

}
