/*
 * Holds three string keys that name push-service channels.
 */
package me.welvelor.support.utils;

public class Constants {
	public static final String PUSH_GETUI = "GETUI";
	public static final String PUSH_HUAWEI = "HUAWEI";
	public static final String PUSH_XIAOMI = "XIAOMI";
}
