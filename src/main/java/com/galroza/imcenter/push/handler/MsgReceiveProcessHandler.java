/*
 * Handles a direct-message acknowledgement (type MSG_REC) by deleting the cached packet
 * MSG_<msgId>_<hash of id> and removing that key from the user's MSG_LIST_ queue. This reverses
 * the per-recipient entries MsgForwardProcessHandler created.
 */
package com.galroza.imcenter.push.handler;

import com.galroza.imcenter.push.IoDatagramPackage;
import com.galroza.webframe.util.cache.RedisClient;

import java.util.Map;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 消息接收处理
 *
 */
public class MsgReceiveProcessHandler implements ProcessHandler {
	private Logger logger = Logger.getLogger(MsgReceiveProcessHandler.class);
	
	@Override
	public void handleReceived(IoDatagramPackage ioDatagramPackage) {
		Map<String,String> jsonMap = ioDatagramPackage.getJsonMap();
		if(String.valueOf(QType.MSG_REC).equals(jsonMap.get("t"))) {
			logger.info("消息接收报文："+ioDatagramPackage.getStringData());
			
			String id = jsonMap.get("id");
			String msgId = jsonMap.get("msgId");
			
			Jedis jedis = null;
			try {
				jedis = RedisClient.getInstance().getJedis();
				jedis.del("MSG_"+msgId+"_"+id.hashCode());//删除指令报文
				// The id must be the recipient's own id, because both keys embed its hashCode; up
				// to 100 matching list entries are removed.
				jedis.lrem("MSG_LIST_"+id.hashCode(), 100, "MSG_"+msgId+"_"+id.hashCode());
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				RedisClient.getInstance().free(jedis);
			}
		}
	}
	
}
