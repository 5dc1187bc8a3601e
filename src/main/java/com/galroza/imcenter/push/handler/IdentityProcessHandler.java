/*
 * Registers a client endpoint (type REGIST_IDENTITY) by building an IdentityInfo from the packet's
 * user id, device id and terminal plus the UDP source address and port. It stores that record in
 * Redis under USER_IDENTITY_ and the hash of the user id. The field is "MO" for Web, Android and
 * iPhone terminals and "PC" otherwise, so a user keeps at most one endpoint per class and a new
 * registration replaces the old one. The forward handlers read these fields to deliver messages,
 * and the heartbeat handler refreshes them.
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
 * 身份注册处理
 *
 */
public class IdentityProcessHandler implements ProcessHandler {
	private Logger logger = Logger.getLogger(IdentityProcessHandler.class);
	
	@Override
	public void handleReceived(IoDatagramPackage ioDatagramPackage) {
		Map<String,String> jsonMap = ioDatagramPackage.getJsonMap();
		if(String.valueOf(QType.REGIST_IDENTITY).equals(jsonMap.get("t"))) {
			logger.info("身份注册报文："+ioDatagramPackage.getStringData() 
				+" "+ioDatagramPackage.getDatagramPackage().getAddress()+
				"  "+ioDatagramPackage.getDatagramPackage().getPort());
			String qUserId = jsonMap.get("id");
			String qUserName = jsonMap.get("name");
			String qDevice = jsonMap.get("dvc");
			String deviceId = jsonMap.get("dvcid");
			
			IdentityInfo identityInfo = new IdentityInfo();
			identityInfo.address = ioDatagramPackage.getDatagramPackage().getAddress();
			identityInfo.userId = qUserId;
			identityInfo.deviceId = deviceId;
			identityInfo.port = ioDatagramPackage.getDatagramPackage().getPort();
			identityInfo.terminal = Tee0StringUtil.getInteger(qDevice, QType.Device.Web);
			// The registration time is stored here; each heartbeat later overwrites it with that
			// heartbeat's time.
			identityInfo.invalidTime = System.currentTimeMillis();
			
			Jedis jedis = null;
			try {
				jedis = RedisClient.getInstance().getJedis();
				// Must classify terminals exactly as HeartBeatProcessHandler does, or heartbeats
				// look up the wrong field and go unanswered.
				if(QType.Device.Web == identityInfo.terminal || QType.Device.Android == identityInfo.terminal || QType.Device.Iphone == identityInfo.terminal) {
					RedisClient.getInstance().hsetObject(jedis, "USER_IDENTITY_"+qUserId.hashCode(), "MO", identityInfo);
					// Records under the device id's hash that this user has an MO session on the
					// device, mirroring the heartbeat handler's write.
					RedisClient.getInstance().hsetObject(jedis, deviceId, qUserId+"_MO", "");
				} else {
					RedisClient.getInstance().hsetObject(jedis, "USER_IDENTITY_"+qUserId.hashCode(), "PC", identityInfo);
					RedisClient.getInstance().hsetObject(jedis, deviceId, qUserId+"_PC", "");
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				RedisClient.getInstance().free(jedis);
			}
		}
	}
	
}
