/*
 * Answers a keep-alive packet (type FETCH_OFFLINE) from an already registered user. It looks up
 * the stored endpoint for the user's device class, replies with a HEART_BEAT_RESPONSE packet, and
 * rewrites the endpoint with the current time and the sender's current address and port. Web,
 * Android and iPhone map to the "MO" field and anything else to "PC", the same fields
 * IdentityProcessHandler writes, so registration must come first.
 */
package com.galroza.imcenter.push.handler;

import com.galroza.imcenter.push.IdentityInfo;
import com.galroza.imcenter.push.IoDatagramPackage;
import com.galroza.webframe.util.cache.RedisClient;
import com.galroza.webframe.util.str.Tee0StringUtil;

import java.util.Map;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 心跳消息处理
 *
 */
public class HeartBeatProcessHandler implements ProcessHandler {
	private Logger logger = Logger.getLogger(IdentityProcessHandler.class);
	
	@Override
	public void handleReceived(IoDatagramPackage ioDatagramPackage) {
		Map<String,String> jsonMap = ioDatagramPackage.getJsonMap();
		if(String.valueOf(QType.FETCH_OFFLINE).equals(jsonMap.get("t"))) {
			logger.info("心跳消息报文："+ioDatagramPackage.getStringData() 
				+" "+ioDatagramPackage.getDatagramPackage().getAddress()+
				"  "+ioDatagramPackage.getDatagramPackage().getPort());
			String id = jsonMap.get("id");
			String deviceId = jsonMap.get("dvcid");
			int dvc = Tee0StringUtil.getInteger(jsonMap.get("dvc"), QType.Device.Web);
			
			IdentityInfo identityInfo = null;
			Jedis jedis = null;
			try {
				jedis = RedisClient.getInstance().getJedis();
				
				// This classification must match IdentityProcessHandler's; otherwise heartbeats
				// read a field that registration never wrote.
				if(QType.Device.Web == dvc || QType.Device.Android == dvc || QType.Device.Iphone == dvc) { //移动设备最后一次上报位置所在的服务器
					identityInfo = (IdentityInfo)RedisClient.getInstance().hgetObject(jedis,"USER_IDENTITY_"+id.hashCode(), "MO");//是否已登陆
				} else {
					identityInfo = (IdentityInfo)RedisClient.getInstance().hgetObject(jedis,"USER_IDENTITY_"+id.hashCode(), "PC");//是否已登陆
				}
				
				// An unregistered user gets no response and no update.
				if(identityInfo == null) return;
				
				ioDatagramPackage.sendData(("{\"t\":"+QType.HEART_BEAT_RESPONSE+"}").getBytes("UTF-8"));//心跳响应
				
				// Refreshing address and port keeps the forward handlers sending to wherever the
				// client's packets now come from, for example after its source port changes.
				identityInfo.invalidTime = System.currentTimeMillis();
				identityInfo.address = ioDatagramPackage.getDatagramPackage().getAddress();
				identityInfo.port = ioDatagramPackage.getDatagramPackage().getPort();
				if(QType.Device.Web == dvc || QType.Device.Android == dvc || QType.Device.Iphone == dvc) {
					RedisClient.getInstance().hsetObject(jedis, "USER_IDENTITY_"+id.hashCode(), "MO", identityInfo);
					// Also marks, in a hash keyed by the device id, that this user holds an MO
					// session on that device; the stored value is empty.
					RedisClient.getInstance().hsetObject(jedis, deviceId, id+"_MO", "");
				} else {
					RedisClient.getInstance().hsetObject(jedis, "USER_IDENTITY_"+id.hashCode(), "PC", identityInfo);
					RedisClient.getInstance().hsetObject(jedis, deviceId, id+"_PC", "");
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				RedisClient.getInstance().free(jedis);
			}
		}
	}
	
}
