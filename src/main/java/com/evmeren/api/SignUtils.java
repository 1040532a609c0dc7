/*
 * Signs requests with a SHA-1 hex digest and checks incoming signatures the same way. Both sides
 * build key=value strings from every parameter except sign, sort them as whole strings and join
 * them with no separator. They then append the body and the client secret. checkSign recomputes
 * this digest and compares it with the supplied sign value.
 */
package com.evmeren.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 签名验签工具类
 * 
 */
public class SignUtils {

	private static final Logger logger = LoggerFactory.getLogger(SignUtils.class);

	/**
	 * 签名
	 * 
	 * @param params
	 * @param clientSecret
	 * @param body
	 * @return
	 */
	public static String sign(Map<String, Object> params, String clientSecret, String body) {
		// Example: params {b=2, a=1}, body {} and secret s give the sorted list a=1, b=2 and the
		// digest input a=1b=2{}s; null values and a null body become empty strings.
		List<String> list = new ArrayList<String>();
		String value = null;
		for (String key : params.keySet()) {
			value = ObjectUtils.toString(params.get(key));
			if (!"sign".equals(key)) {
				list.add(key + "=" + StringUtils.defaultString(value));
			}
		}
		// 排序
		Collections.sort(list);
		String data = StringUtils.join(list, "") + StringUtils.defaultString(body) + clientSecret;
		return DigestUtils.shaHex(data);
	}

	/**
	 * 校验签名
	 * 
	 * @param map
	 * @param clientSecret
	 * @param requestBody
	 * @return
	 */
	public static boolean checkSign(Map<String, String> map, String clientSecret, String requestBody) {
		List<String> list = new ArrayList<String>();
		String sign = "";
		// A map without a sign key leaves sign empty, which never matches a 40-character digest,
		// so the check fails.
		for (String key : map.keySet()) {
			String value = map.get(key);
			if (!"sign".equals(key)) {
				list.add(key + "=" + StringUtils.defaultString(value));
			} else {
				sign = value;
			}
		}
		return SignUtils.check(list, sign, requestBody, clientSecret);
	}

	/**
	 * 校验
	 * 
	 * @param list
	 * @param sign
	 * @param requestBody
	 * @param clientSecret
	 * @return
	 */
	private static boolean check(List<String> list, String sign, String requestBody, String clientSecret) {
		// 排序
		Collections.sort(list);
		String data = StringUtils.join(list, "") + StringUtils.defaultString(requestBody) + clientSecret;
		// The logged text leaves out the client secret.
		logger.info("待签名数据：{}", StringUtils.join(list, "") + StringUtils.defaultString(requestBody));
		String localSign = DigestUtils.shaHex(data);
		logger.info("原始sign：{}", sign);
		logger.info("计算sign：{}", localSign);
		// 判断两个签名是否相同
		return StringUtils.equals(sign, localSign);
	}

}
