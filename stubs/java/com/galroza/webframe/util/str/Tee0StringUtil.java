/* 替代件（stubs/）：代替无法获取的外部库 com.galroza.webframe 的Tee0StringUtil，只含推送中心调用的成员。 */
package com.galroza.webframe.util.str;

/**
 * 字符串工具
 *
 */
public class Tee0StringUtil {
	public static String getString(Object obj) {
		return obj == null ? "" : obj.toString();
	}
	
	public static int getInteger(String str, int defaultValue) {
		try {
			return Integer.parseInt(str);
		} catch(NumberFormatException ex) {
			return defaultValue;
		}
	}
}
