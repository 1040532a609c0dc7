/*
 * Performs RSA with PKCS1 padding using only a Base64 X.509 public key: encrypting for the holder
 * of the private key, or decrypting what that holder encrypted. Both paths parse the key, derive
 * its byte length and pass a block size to one doFinal that processes the input block by block and
 * concatenates the results, so input longer than one RSA block is handled.
 */
package com.evmeren.api.security;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA加解密工具类（RSA/ECB/PKCS1Padding，分段处理）
 * 
 */
public class RSAUtils {

	private static final String KEY_ALGORITHM = "RSA";
	private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

	/**
	 * 用公钥加密，对方用私钥解密
	 * 
	 * @param data
	 * @param publicKey Base64编码的X.509公钥
	 * @return
	 * @throws Exception
	 */
	public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
		// With a 1024-bit key each block holds at most 128 - 11 = 117 bytes of plain text, and
		// each block encrypts to 128 bytes.
		RSAPublicKey key = getPublicKey(publicKey);
		// 每段明文最多为密钥字节数减11
		return doFinal(Cipher.ENCRYPT_MODE, key, data, keyBytes(key) - 11);
	}

	/**
	 * 用公钥解密对方用私钥加密的数据
	 * 
	 * @param data
	 * @param publicKey Base64编码的X.509公钥
	 * @return
	 * @throws Exception
	 */
	public static byte[] decryptByPublicKey(byte[] data, String publicKey) throws Exception {
		RSAPublicKey key = getPublicKey(publicKey);
		// Ciphertext is read in whole modulus-sized blocks, so it must be a concatenation of
		// complete 128-byte blocks for a 1024-bit key.
		return doFinal(Cipher.DECRYPT_MODE, key, data, keyBytes(key));
	}

	private static RSAPublicKey getPublicKey(String publicKey) throws Exception {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
		return (RSAPublicKey) KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(keySpec);
	}

	private static int keyBytes(RSAPublicKey key) {
		// Rounds the modulus bit length up to bytes: 1024 bits gives (1024 + 7) / 8 = 128.
		return (key.getModulus().bitLength() + 7) / 8;
	}

	/**
	 * 分段加解密
	 */
	private static byte[] doFinal(int mode, RSAPublicKey key, byte[] data, int blockSize) throws Exception {
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		cipher.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty input skips the loop and yields an empty array; the final block is shorter when
		// the length is not a multiple of blockSize, e.g. 150 bytes split into 117 and 33.
		for (int offset = 0; offset < data.length; offset += blockSize) {
			// Each block gets its own doFinal, so with the same init the cipher starts a fresh RSA
			// operation per block.
			out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
		}
		return out.toByteArray();
	}

}
