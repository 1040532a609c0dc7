/*
 * Encrypts UTF-8 text with AES in ECB mode with PKCS5 padding and returns hex, and reverses it;
 * both directions share one doFinal that builds a fresh Cipher on every call, so no cipher state
 * is kept between calls or threads.
 */
package com.evmeren.api.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * AES加解密工具类（AES/ECB/PKCS5Padding，密钥为其UTF-8字节）
 * 
 */
public class AESUtil {

	private static final String KEY_ALGORITHM = "AES";
	private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
	private static final String ENCODING_DEFAULT = "UTF-8";

	/**
	 * 加密
	 * 
	 * @param content 明文
	 * @param key 密钥，16位
	 * @return 十六进制密文
	 * @throws Exception
	 */
	public static String encryptHex(String content, String key) throws Exception {
		byte[] data = doFinal(Cipher.ENCRYPT_MODE, content.getBytes(ENCODING_DEFAULT), key);
		// Padding rounds up to whole 16-byte blocks, so 150 bytes of plain text become 160 bytes,
		// or 320 hex characters.
		return Hex.encodeHexString(data);
	}

	/**
	 * 解密
	 * 
	 * @param hex 十六进制密文
	 * @param key 密钥，16位
	 * @return 明文
	 * @throws Exception
	 */
	public static String decryptHex(String hex, String key) throws Exception {
		// decodeHex rejects odd-length or non-hex input before any decryption happens.
		byte[] data = doFinal(Cipher.DECRYPT_MODE, Hex.decodeHex(hex.toCharArray()), key);
		return new String(data, ENCODING_DEFAULT);
	}

	private static byte[] doFinal(int mode, byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		// The key's UTF-8 bytes are the AES key, so init succeeds only for 16, 24 or 32 bytes; a
		// 16-character ASCII key gives AES-128.
		cipher.init(mode, new SecretKeySpec(key.getBytes(ENCODING_DEFAULT), KEY_ALGORITHM));
		return cipher.doFinal(data);
	}

}
