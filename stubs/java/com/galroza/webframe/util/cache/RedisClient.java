/* 替代件（stubs/）：代替无法获取的外部库 com.galroza.webframe 的RedisClient，只含推送中心调用的成员。 */
package com.galroza.webframe.util.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis客户端：连接池及Java序列化对象的哈希存取
 *
 */
public class RedisClient {
	private static RedisClient instance = new RedisClient();
	private JedisPool jedisPool = new JedisPool(ResourceBundle.getBundle("push").getString("redis.host"),
			Integer.parseInt(ResourceBundle.getBundle("push").getString("redis.port")));
	
	public static RedisClient getInstance() {
		return instance;
	}
	
	public Jedis getJedis() {
		return jedisPool.getResource();
	}
	
	public void free(Jedis jedis) {
		if(jedis != null) jedis.close();
	}
	
	public void hsetObject(Jedis jedis, String key, String field, Object value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		jedis.hset(key.getBytes(StandardCharsets.UTF_8), field.getBytes(StandardCharsets.UTF_8), bytes.toByteArray());
	}
	
	public Object hgetObject(Jedis jedis, String key, String field) throws IOException, ClassNotFoundException {
		return toObject(jedis.hget(key.getBytes(StandardCharsets.UTF_8), field.getBytes(StandardCharsets.UTF_8)));
	}
	
	public Map<String, Object> hgetAllObject(Jedis jedis, String key) throws IOException, ClassNotFoundException {
		Map<String, Object> objects = new HashMap<String, Object>();
		for(Map.Entry<byte[], byte[]> entry : jedis.hgetAll(key.getBytes(StandardCharsets.UTF_8)).entrySet()) {
			objects.put(new String(entry.getKey(), StandardCharsets.UTF_8), toObject(entry.getValue()));
		}
		return objects;
	}
	
	private Object toObject(byte[] data) throws IOException, ClassNotFoundException {
		if(data == null) return null;
		try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		}
	}
}
