/*
 * Relays an SMS notification (type SMS_HANDLE) to each comma-separated id in "to" by setting a
 * per-user flag and sending to every stored endpoint of that user. Unlike direct messages, nothing
 * is queued, cached or written to the database, so a recipient with no reachable endpoint is left
 * only with the flag. iPhone endpoints get an APNS alert with the full content.
 */
package com.galroza.imcenter.push.handler;

import com.galroza.imcenter.push.IdentityInfo;
import com.galroza.imcenter.push.IoDatagramPackage;
import com.galroza.imcenter.push.MessageSender;
import com.galroza.webframe.util.cache.RedisClient;
import com.galroza.webframe.util.str.Tee0JsonUtil;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * SMS消息转发处理
 */
public class SmsForwardProcessHandler implements ProcessHandler {
	private Logger logger = Logger.getLogger(SmsForwardProcessHandler.class);
	
	@Override
	public void handleReceived(IoDatagramPackage ioDatagramPackage) {
		Map<String,String> jsonMap = ioDatagramPackage.getJsonMap();
		if(String.valueOf(QType.SMS_HANDLE).equals(jsonMap.get("t"))) {
			logger.info("SMS转发报文："+ioDatagramPackage.getStringData());
			String to = jsonMap.get("to");
			Jedis jedis = null;
			Map<String, Object> identities = null;
			Set<String> keys = null;
			IdentityInfo identityInfo = null;
			
			try {
				jedis = RedisClient.getInstance().getJedis();
				// A packet without "to" makes split throw a NullPointerException, which the outer
				// catch prints, so no recipient is processed.
				String[] sp = to.split(",");
				for(String id : sp){
					jedis.set("USER_SMS_FLAG_"+id.hashCode(), "1");
					
					identities = RedisClient.getInstance().hgetAllObject(jedis, "USER_IDENTITY_"+id.hashCode());
					keys = identities.keySet();
					for(String key : keys) {
						identityInfo = (IdentityInfo)identities.get(key);
						if(identityInfo == null) {
							logger.error("没有找到目标或目标已失效"+id);
							continue;
						}
						
						if(identityInfo.terminal != QType.Device.Iphone) {
							jsonMap.put("to", id);//重新声明要发送人
							//这里在udp中转发的通知类消息<SMS>消息不进入队列，直接使用udp进行发送
							MessageSender.getInstance().send(Tee0JsonUtil.toJson(jsonMap).getBytes("UTF-8"),identityInfo,ioDatagramPackage.getServerSocket());
						} else {
							// The content is passed whole, with no truncation or marker labels,
							// under the "3" argument rather than the "2" the message handlers use.
							MessageSender.getInstance().send2APNS(jsonMap.get("c"),"3",identityInfo);
						}
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				RedisClient.getInstance().free(jedis);
			}
		}
	}
	
}
