/*
 * Handles a group message (type GROUP_MESSAGE_HANDLE) by storing one message body row and then
 * fanning the message out to every user id in the group's TO_USER_ID column. For each member it
 * caches a personal copy in Redis for a day, queues that copy's key on the member's list, sets a
 * flag and writes a per-member database row. It then pushes the copy to each stored endpoint, by
 * UDP or, for iPhone terminals, as a shortened APNS alert. GrpMsgReceiveProcessHandler removes the
 * queued key when the member acknowledges with the same msgId. All database writes share one
 * connection, committed once at the end.
 */
package com.galroza.imcenter.push.handler;

import com.galroza.imcenter.push.IdentityInfo;
import com.galroza.imcenter.push.IoDatagramPackage;
import com.galroza.imcenter.push.MessageSender;
import com.galroza.webframe.util.cache.RedisClient;
import com.galroza.webframe.util.db.Tee0DbUtility;
import com.galroza.webframe.util.str.Tee0JsonUtil;
import com.galroza.webframe.util.str.Tee0StringUtil;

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
public class GroupMsgForwardProcessHandler implements ProcessHandler {
	private Logger logger = Logger.getLogger(GroupMsgForwardProcessHandler.class);
	
	@Override
	public void handleReceived(IoDatagramPackage ioDatagramPackage) {
		Map<String,String> jsonMap = ioDatagramPackage.getJsonMap();
		// Packets of any other type are ignored, so this handler can be offered packets of every
		// type.
		if(String.valueOf(QType.GROUP_MESSAGE_HANDLE).equals(jsonMap.get("t"))) {
			logger.info("组播消息转发报文："+ioDatagramPackage.getStringData());
			
			String group = jsonMap.get("grp");
			Jedis jedis = null;
			Map<String, Object> identities = null;
			Set<String> keys = null;
			IdentityInfo identityInfo = null;
			Connection dbConn = null;
			
			try {
				dbConn = Tee0DbUtility.getConnection();
				DbUtils dbUtils = new DbUtils(dbConn);				
				
				jedis = RedisClient.getInstance().getJedis();
				String bodyId = UUID.randomUUID().toString().replace("-", "");
				// The group id is parsed with Integer.parseInt, so a non-numeric grp throws here,
				// before any member is processed; the outer catch only prints the trace.
				dbUtils.executeUpdate("insert into message_group_msg_body(uuid,content,delete_flag,from_id,message_type,send_time,group_id) values(?,?,?,?,?,?,?)",
						new Object[]{
						bodyId,
						jsonMap.get("c"), 
						0, 
						jsonMap.get("from"),
						1,
						new Date(),
						Integer.parseInt(group)});
				
				Map userIds = dbUtils.queryToMap("select TO_USER_ID from message_group where sid="+group);
				
				// TO_USER_ID holds comma-separated user ids: "a,b" yields two recipients, each
				// handled in one pass of the loop below.
				String[] sp = Tee0StringUtil.getString(userIds.get("TO_USER_ID")).split(",");
				String guid = UUID.randomUUID().toString().replace("-", "");
				String msgBody = null;
				for(String id : sp){
					// A fresh guid per member gives each copy its own Redis key and msgId. Because
					// jsonMap is mutated in place, msgBody carries this member's msgId and to.
					guid = UUID.randomUUID().toString().replace("-", "");
					jsonMap.put("msgId",guid);
					jsonMap.put("to", id);
					msgBody = Tee0JsonUtil.toJson(jsonMap);
					// 60*60*24 = 86400 seconds, so an unacknowledged copy expires after one day
					// while its key may remain in the list.
					jedis.setex("GROUP_MSG_"+guid, 60*60*24, msgBody);
					// Keys use id.hashCode(), so the receive handler must hash the identical id
					// string to find this list.
					jedis.rpush("GROUP_MSG_LIST_"+id.hashCode(), "GROUP_MSG_"+guid);
					jedis.set("GRP_MSG_FLAG_"+id.hashCode(), "1");
					// A failing per-member insert is caught here, so delivery to this member and
					// to the remaining members continues.
					try{
						String messageId = UUID.randomUUID().toString().replace("-", "");
						dbUtils.executeUpdate("insert into message_group_msg(uuid,delete_flag,remind_flag,to_id,body_id,group_id) values(?,?,?,?,?,?)",
								new Object[]{messageId,
												0,
												1,
												id,
												bodyId,
												Integer.parseInt(group)
										});
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
					// Each hash field ("MO" or "PC", as written by the identity and heartbeat
					// handlers) is one endpoint, so a user registered on both gets two sends.
					identities = RedisClient.getInstance().hgetAllObject(jedis, "USER_IDENTITY_"+id.hashCode());
					keys = identities.keySet();
					for(String key : keys) {
						identityInfo = (IdentityInfo)identities.get(key);
						if(identityInfo == null) {
							logger.error("没有找到目标或目标已失效"+id);
							continue;
						}
						if(identityInfo.terminal != QType.Device.Iphone) {
							MessageSender.getInstance().send(msgBody.getBytes("UTF-8"),identityInfo,ioDatagramPackage.getServerSocket());
						} else {
							String content = jsonMap.get("c");
							// Long text is cut to 20 characters plus an ellipsis: 25 characters
							// become the first 20 followed by "…".
							if(content.length() > 20) content = content.substring(0,20)+"…"; 
							MessageSender.getInstance().send2APNS(jsonMap.get("from_")+": "+content,"2",identityInfo);
						}
					}
				}

				// Reached only if nothing above threw; an exception skips this commit, but the
				// Redis writes and sends already made stay.
				dbConn.commit();
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				Tee0DbUtility.closeConn(dbConn);
				RedisClient.getInstance().free(jedis);
			}
		}
	}
	
}
