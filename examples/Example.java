/*
 * Encrypts a message at level "1.0" with the client secret, then signs a millisecond timestamp
 * with the encrypted body. It posts the body with timestamp and sign in the query string, then
 * prints the decrypted reply.
 */
import java.util.HashMap;
import java.util.Map;

import com.evmeren.api.HttpClientUtils;
import com.evmeren.api.SignUtils;

/**
 * 示例：按1.0级别加密报文并签名，POST给合作方，打印解密后的响应
 * 
 * 参数：url clientSecret 报文
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String url = args[0];
		String clientSecret = args[1];
		String body = HttpClientUtils.encryptContentByPublicKey("1.0", args[2], clientSecret, null);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));
		String sign = SignUtils.sign(params, clientSecret, body);
		// The query string reuses the exact timestamp that was signed, so the receiver rebuilds
		// the same signed data.
		String reply = HttpClientUtils.sendPost(url + "?timestamp=" + params.get("timestamp") + "&sign=" + sign, body);
		System.out.println(HttpClientUtils.decryptContentByPubicKey(reply, clientSecret, null));
	}

}
