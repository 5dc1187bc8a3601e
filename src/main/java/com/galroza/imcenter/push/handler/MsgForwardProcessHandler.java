/*
 * Forwards a direct message (type MESSAGE_HANDLE) to each comma-separated id in "to". For each
 * recipient it queues a Redis key, caches the raw packet for five days, sets a flag, and writes a
 * body row and a message row on its own database connection. It then pushes to every stored
 * endpoint, by UDP with "to" rewritten to that single recipient or, for iPhone, as an APNS alert.
 * MsgReceiveProcessHandler clears the queued entry when the recipient acknowledges with the same
 * msgId.
 */
package com.galroza.imcenter.push.handler;

import com.galroza.imcenter.push.IdentityInfo;
import com.galroza.imcenter.push.IoDatagramPackage;
import com.galroza.imcenter.push.MessageSender;
import com.galroza.webframe.util.cache.RedisClient;
import com.galroza.webframe.util.db.Tee0DbUtility;
import com.galroza.webframe.util.str.Tee0JsonUtil;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 消息转发处理
 *
 */
public class MsgForwardProcessHandler implements ProcessHandler {
	private Logger logger = Logger.getLogger(MsgForwardProcessHandler.class);
	
	@Override
	public void handleReceived(IoDatagramPackage ioDatagramPackage) {
		Map<String,String> jsonMap = ioDatagramPackage.getJsonMap();
		if(String.valueOf(QType.MESSAGE_HANDLE).equals(jsonMap.get("t"))) {
			logger.info("消息转发报文："+ioDatagramPackage.getStringData());
			String to = jsonMap.get("to");
			Jedis jedis = null;
			Map<String, Object> identities = null;
			Set<String> keys = null;
			IdentityInfo identityInfo = null;
			
			try {
				jedis = RedisClient.getInstance().getJedis();
				String[] sp = to.split(",");
				for(String id : sp){
					// The key combines the sender's msgId with the recipient's hash, so one msgId
					// sent to several recipients still yields distinct keys.
					jedis.rpush("MSG_LIST_"+id.hashCode(), "MSG_"+jsonMap.get("msgId")+"_"+id.hashCode());
					//消息保留5天
					jedis.setex("MSG_"+jsonMap.get("msgId")+"_"+id.hashCode(),3600*24*5, ioDatagramPackage.getStringData());
					jedis.set("USER_MSG_FLAG_"+id.hashCode(), "1");
					Connection dbConn = null;
					// Each recipient gets its own connection, body row and commit; a database
					// failure is printed and delivery to that recipient still goes ahead.
					try{
						dbConn = Tee0DbUtility.getConnection();
						DbUtils dbUtils = new DbUtils(dbConn);
						String bodyId = UUID.randomUUID().toString().replace("-", "");
						String messageId = UUID.randomUUID().toString().replace("-", "");
						dbUtils.executeUpdate("insert into message_body(uuid,content,delete_flag,from_id,message_type,send_time) values(?,?,?,?,?,?)",
											new Object[]{
											bodyId,
											jsonMap.get("c"), 
											0, 
											jsonMap.get("from"),
											1,
											new Date()});
						
						dbUtils.executeUpdate("insert into message(uuid,delete_flag,remind_flag,to_id,body_id) values(?,?,?,?,?)",new Object[]{
													messageId,
													0,
													1,
													id,
													bodyId });
						dbConn.commit();
					}catch(Exception ex){
						ex.printStackTrace();
					}finally{
						Tee0DbUtility.closeConn(dbConn);
					}
					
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
							MessageSender.getInstance().send(Tee0JsonUtil.toJson(jsonMap).getBytes("UTF-8"),identityInfo,ioDatagramPackage.getServerSocket());
						} else {
							String content = jsonMap.get("c");
							// Attachment markers become short labels before truncation, checked in
							// the order FILE, VOICE, IMG, so text containing several markers gets
							// the first matching label.
							if(content.indexOf("[#FILE") != -1){
								content = "[发送文件]";
							}else if(content.indexOf("[#VOICE") != -1){
								content = "[语音]";
							}else if(content.indexOf("[#IMG") != -1){
								content = "[图片]";
							}
							// Text over 20 characters is cut, so a 30-character message becomes 20
							// characters plus "…".
							if(content.length() > 20) content = content.substring(0,20)+"…"; 
							MessageSender.getInstance().send2APNS(jsonMap.get("from_")+": "+content,"2",identityInfo);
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
