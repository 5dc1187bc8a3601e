/*
 * Pairs one received UDP datagram with the server socket it arrived on, so a handler can read the
 * request and answer the sender through that same socket. The constructor parses the payload at
 * once into a flat string map. Malformed JSON, or JSON that is not an object, throws there, before
 * any handler runs.
 */
package com.galroza.imcenter.push;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * IO数据包：接收到的UDP报文及服务端套接字
 *
 */
public class IoDatagramPackage {
	private DatagramPacket datagramPackage;
	private DatagramSocket serverSocket;
	private Map<String,String> jsonMap = new HashMap<String,String>();
	
	public IoDatagramPackage(DatagramPacket datagramPackage, DatagramSocket serverSocket) {
		this.datagramPackage = datagramPackage;
		this.serverSocket = serverSocket;
		for(Map.Entry<String, JsonElement> entry : JsonParser.parseString(getStringData()).getAsJsonObject().entrySet()) {
			JsonElement value = entry.getValue();
			// Primitives keep their bare text: the number 2 becomes "2" and a string loses its
			// quotes. Arrays and nested objects are stored as their JSON text.
			jsonMap.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
		}
	}
	
	public DatagramPacket getDatagramPackage() {
		return datagramPackage;
	}
	
	public DatagramSocket getServerSocket() {
		return serverSocket;
	}
	
	public String getStringData() {
		// Decodes only the received span, from offset for length bytes, not the whole receive
		// buffer.
		return new String(datagramPackage.getData(), datagramPackage.getOffset(), datagramPackage.getLength(), StandardCharsets.UTF_8);
	}
	
	public Map<String,String> getJsonMap() {
		return jsonMap;
	}
	
	/**
	 * 向报文发送方回复数据
	 */
	public void sendData(byte[] data) throws IOException {
		serverSocket.send(new DatagramPacket(data, data.length, datagramPackage.getSocketAddress()));
	}
}
