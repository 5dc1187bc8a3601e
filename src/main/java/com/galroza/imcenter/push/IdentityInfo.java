/*
 * Serializable holder of one client's identity: its UDP address and port, user and device ids,
 * terminal code and invalidTime.
 */
package com.galroza.imcenter.push;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * 客户端身份信息（保存在Redis中）
 *
 */
public class IdentityInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public InetAddress address;
	public int port;
	public String userId;
	public String deviceId;
	public int terminal;
	public long invalidTime;
}
