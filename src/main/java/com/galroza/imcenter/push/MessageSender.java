/*
 * Delivers outgoing data for the handlers through one shared instance, by two paths. UDP datagrams
 * go over the server's socket to a client's stored address and port. An iPhone instead gets a JSON
 * alert posted over HTTP to the apns.url base taken from the push bundle. Neither path throws to
 * its caller.
 */
package com.galroza.imcenter.push;

import com.galroza.webframe.util.str.Tee0JsonUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * 消息发送：UDP发送到客户端，iPhone通过APNS推送
 *
 */
public class MessageSender {
	private static MessageSender instance = new MessageSender();
	private Logger logger = Logger.getLogger(MessageSender.class);
	private HttpClient httpClient = HttpClient.newHttpClient();
	
	public static MessageSender getInstance() {
		return instance;
	}
	
	/**
	 * 发送失败只记录日志，不中断对其他接收人的转发
	 */
	public void send(byte[] data, IdentityInfo identityInfo, DatagramSocket serverSocket) {
		try {
			serverSocket.send(new DatagramPacket(data, data.length, identityInfo.address, identityInfo.port));
		} catch(IOException ex) {
			logger.error("UDP发送失败："+identityInfo.userId+" "+identityInfo.address+":"+identityInfo.port, ex);
		}
	}
	
	/**
	 * 向设备令牌为identityInfo.deviceId的iPhone推送通知，推送失败只记录日志，不中断对其他接收人的转发
	 * @param type 通知的请求类型（QType）
	 */
	public void send2APNS(String alert, String type, IdentityInfo identityInfo) {
		try {
			// The body is {"aps":{"alert":alert},"t":type}. For a type-2 message the test expects
			// alert "张三: [图片]" and t "2".
			String payload = Tee0JsonUtil.toJson(Map.of("aps", Map.of("alert", alert), "t", type));
			// The bundle is read on every push. The device token is appended after /3/device/, the
			// path the test's HTTP server listens on.
			HttpRequest request = HttpRequest.newBuilder(URI.create(ResourceBundle.getBundle("push").getString("apns.url")+"/3/device/"+identityInfo.deviceId))
					.POST(HttpRequest.BodyPublishers.ofString(payload)).build();
			// Blocks until the reply arrives. The status is only logged, so a non-200 reply ends
			// the call like a success.
			HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			logger.info("APNS推送："+identityInfo.deviceId+" "+payload+" 响应："+response.statusCode());
		} catch(Exception ex) {
			logger.error("APNS推送失败："+identityInfo.deviceId, ex);
		}
	}
}
