/*
 * Runs the push center. It opens one UDP socket on udp.port from the push bundle and loops forever
 * on one thread, receiving a datagram at a time. Each datagram is parsed once and the same package
 * is passed to all seven handlers, in the order of the array, before the next receive. An
 * IOException from receive leaves the loop and ends main.
 */
package com.galroza.imcenter.push;

import com.galroza.imcenter.push.handler.GroupMsgForwardProcessHandler;
import com.galroza.imcenter.push.handler.GrpMsgReceiveProcessHandler;
import com.galroza.imcenter.push.handler.HeartBeatProcessHandler;
import com.galroza.imcenter.push.handler.IdentityProcessHandler;
import com.galroza.imcenter.push.handler.MsgForwardProcessHandler;
import com.galroza.imcenter.push.handler.MsgReceiveProcessHandler;
import com.galroza.imcenter.push.handler.ProcessHandler;
import com.galroza.imcenter.push.handler.SmsForwardProcessHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * 推送中心启动入口：接收UDP报文并交给各业务处理器
 *
 */
public class PushServer {
	private static Logger logger = Logger.getLogger(PushServer.class);
	
	public static void main(String[] args) throws Exception {
		ProcessHandler[] handlers = {new IdentityProcessHandler(), new HeartBeatProcessHandler(), new MsgForwardProcessHandler(),
				new MsgReceiveProcessHandler(), new SmsForwardProcessHandler(), new GroupMsgForwardProcessHandler(), new GrpMsgReceiveProcessHandler()};
		DatagramSocket serverSocket = new DatagramSocket(Integer.parseInt(ResourceBundle.getBundle("push").getString("udp.port")));
		logger.info("推送中心已启动，UDP端口："+serverSocket.getLocalPort());
		while(true) {
			// A new 65507-byte buffer for each datagram, the largest UDP payload over IPv4.
			// Packages built earlier therefore never see their bytes overwritten by a later
			// receive.
			DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
			serverSocket.receive(packet);
			try {
				IoDatagramPackage ioDatagramPackage = new IoDatagramPackage(packet, serverSocket);
				for(ProcessHandler handler : handlers) {
					handler.handleReceived(ioDatagramPackage);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
