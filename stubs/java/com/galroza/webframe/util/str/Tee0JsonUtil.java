/* 替代件（stubs/）：代替无法获取的外部库 com.galroza.webframe 的Tee0JsonUtil，交由Gson完成。 */
package com.galroza.webframe.util.str;

import com.google.gson.Gson;

/**
 * JSON工具
 *
 */
public class Tee0JsonUtil {
	private static Gson gson = new Gson();
	
	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}
}
