package com.galroza.imcenter.push.handler;

import com.galroza.imcenter.push.IoDatagramPackage;

/**
 * 业务处理器接口
 *
 */
public interface ProcessHandler {
	/**
	 * 处理接收到的IO数据包
	 * @param ioDatagramPackage
	 */
	void handleReceived(IoDatagramPackage ioDatagramPackage);
}
