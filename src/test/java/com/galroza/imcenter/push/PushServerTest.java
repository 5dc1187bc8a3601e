/*
 * Integration tests that drive a live push center over loopback UDP, with the Redis and database
 * settings from the push bundle. Before all tests, setup starts a fake APNS HTTP server, whose
 * received posts are queued for assertions. It then runs PushServer.main on a daemon thread and
 * repeats registration and heartbeat until the server answers. Each test uses fresh random ids, so
 * runs do not collide with stored data. Replies are mostly awaited through two-second socket
 * timeouts.
 */
package com.galroza.imcenter.push;

import static org.junit.Assert.*;

import com.galroza.webframe.util.cache.RedisClient;
import com.galroza.webframe.util.db.Tee0DbUtility;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 通过运行中的推送中心以UDP测试各项业务
 *
 */
public class PushServerTest {
	private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	private static final int PORT = Integer.parseInt(ResourceBundle.getBundle("push").getString("udp.port"));
	/**
	 * Bodies of requests the fake APNS received, in arrival order, each with its request path
	 * added as "path".
	 */
	private static final BlockingQueue<JsonObject> apnsPosts = new LinkedBlockingQueue<JsonObject>();
	
	@BeforeClass
	public static void startServer() throws Exception {
		// Listens on loopback at the port of apns.url. apns.url therefore needs an explicit port:
		// without one, getPort gives -1 and the socket address is rejected.
		HttpServer apns = HttpServer.create(new InetSocketAddress(LOCAL, URI.create(ResourceBundle.getBundle("push").getString("apns.url")).getPort()), 0);
		apns.createContext("/3/device/", exchange -> {
			JsonObject post = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			post.addProperty("path", exchange.getRequestURI().getPath());
			apnsPosts.add(post);
			// -1 means no response body is sent.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		apns.start();
		Thread server = new Thread(() -> {
			try {
				PushServer.main(new String[0]);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		});
		// As a daemon, the endless receive loop does not keep the JVM alive once the tests finish.
		server.setDaemon(true);
		server.start();
		String id = newId();
		DatagramSocket probe = register(id, 1);
		// Allows up to 50 rounds of at most two seconds each. Every round registers again on a new
		// socket, because a datagram sent before the server binds its port is lost. No failure is
		// raised if the server never answers.
		for(int i = 0; i < 50 && !heartbeat(probe, id); i++) {
			probe = register(id, 1);
		}
	}
	
	private static String newId() {
		// 32 hex characters, so each test's users and messages are new. Hex ids can also be pasted
		// into JSON strings with no escaping.
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	private static DatagramSocket client() throws Exception {
		// Port 0 picks a free port. The timeout lets receive below return null instead of blocking
		// forever.
		DatagramSocket socket = new DatagramSocket(0, LOCAL);
		socket.setSoTimeout(2000);
		return socket;
	}
	
	private static void send(DatagramSocket socket, String json) throws Exception {
		byte[] data = json.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, LOCAL, PORT));
	}
	
	private static JsonObject receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
		try {
			socket.receive(packet);
		} catch(SocketTimeoutException ex) {
			return null;
		}
		// Offset 0 matches the buffer created just above. A reply that is not a JSON object throws
		// here.
		return JsonParser.parseString(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
	}
	
	private static DatagramSocket register(String id, int dvc) throws Exception {
		DatagramSocket socket = client();
		// Type 1 registration. The device id is the user id followed by dvc, so id abc with dvc 4
		// gives abc4, the token the iPhone test expects in the APNS path.
		send(socket, "{\"t\":1,\"id\":\"" + id + "\",\"name\":\"n\",\"dvc\":" + dvc + ",\"dvcid\":\"" + id + dvc + "\"}");
		return socket;
	}
	
	private static boolean heartbeat(DatagramSocket socket, String id) throws Exception {
		// Always claims terminal 1. The method returns true only when a type-9 reply arrives
		// within the timeout, and false on silence.
		send(socket, "{\"t\":12,\"id\":\"" + id + "\",\"dvc\":1,\"dvcid\":\"" + id + "1\"}");
		JsonObject answer = receive(socket);
		return answer != null && answer.get("t").getAsInt() == 9;
	}
	
	private static int count(String sql, String value) throws Exception {
		// Returns the first column of the single row of a one-parameter count query. Nothing is
		// committed, since the query only reads.
		try(Connection conn = Tee0DbUtility.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, value);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}
	
	/**
	 * An unknown id gets no heartbeat answer. A registered id is answered even from a new socket,
	 * and the message sent afterwards must reach that new socket, so the heartbeat's source
	 * replaces the address given at registration.
	 */
	@Test
	public void heartbeatAnswersOnlyRegisteredClients() throws Exception {
		String id = newId();
		DatagramSocket registered = register(id, 1), moved = client();
		assertTrue(heartbeat(registered, id));
		assertFalse(heartbeat(client(), newId()));
		assertTrue(heartbeat(moved, id));
		send(client(), "{\"t\":2,\"from\":\"f\",\"from_\":\"f\",\"to\":\"" + id + "\",\"msgId\":\"" + newId() + "\",\"c\":\"新端口\"}");
		assertEquals("新端口", receive(moved).get("c").getAsString());
	}
	
	/**
	 * One user on terminals 1 and 2 and another on terminal 3 each receive the message. Each
	 * copy's "to" holds only its own recipient, not the comma list.
	 */
	@Test
	public void messageReachesEveryDeviceOfEachRecipientAndIsRecorded() throws Exception {
		String from = newId(), web = newId(), android = newId(), msgId = newId();
		DatagramSocket webClient = register(web, 1), imClient = register(web, 2), androidClient = register(android, 3);
		send(client(), "{\"t\":2,\"from\":\"" + from + "\",\"from_\":\"f\",\"to\":\"" + web + "," + android + "\",\"msgId\":\"" + msgId + "\",\"c\":\"你好\"}");
		for(DatagramSocket socket : new DatagramSocket[]{webClient, imClient, androidClient}) {
			JsonObject message = receive(socket);
			assertEquals("你好", message.get("c").getAsString());
			assertEquals(socket == androidClient ? android : web, message.get("to").getAsString());
		}
		// Type 13 receipt from the web user. The heartbeat that follows is sent from the same
		// socket; its answer shows the server has taken the receipt off the socket first.
		send(webClient, "{\"t\":13,\"id\":\"" + web + "\",\"msgId\":\"" + msgId + "\"}");
		assertTrue(heartbeat(webClient, web));
		try(Jedis jedis = RedisClient.getInstance().getJedis()) {
			// The Android user sent no receipt, so its copy should still be listed under MSG_LIST_
			// plus the hashCode of its id. The listed key starts with MSG_<msgId> and must exist
			// as its own value.
			String queued = jedis.lindex("MSG_LIST_" + android.hashCode(), 0);
			assertTrue(queued.startsWith("MSG_" + msgId));
			assertTrue(jedis.exists(queued));
		}
		// Two rows: one per recipient user, not per device, although the web user has two devices.
		assertEquals(2, count("select count(*) from message m join message_body b on m.body_id = b.uuid where b.from_id = ?", from));
	}
	
	/**
	 * Seeds Redis by hand in the layout the server uses. A MSG_<msgId>_<hash> value is listed in
	 * MSG_LIST_<hash>, and a GROUP_MSG_<id> value in GROUP_MSG_LIST_<hash>. Here hash is
	 * String.hashCode of the user id and can be negative, giving keys like MSG_LIST_-42.
	 */
	@Test
	public void receiptsRemoveQueuedMessages() throws Exception {
		String id = newId(), msgId = newId(), grpMsgId = newId();
		try(Jedis jedis = RedisClient.getInstance().getJedis()) {
			jedis.set("MSG_" + msgId + "_" + id.hashCode(), "m");
			jedis.rpush("MSG_LIST_" + id.hashCode(), "MSG_" + msgId + "_" + id.hashCode());
			jedis.set("GROUP_MSG_" + grpMsgId, "g");
			jedis.rpush("GROUP_MSG_LIST_" + id.hashCode(), "GROUP_MSG_" + grpMsgId);
			DatagramSocket client = client();
			// Receipts come from an unregistered socket, so removal does not depend on the sender
			// being registered.
			send(client, "{\"t\":13,\"id\":\"" + id + "\",\"msgId\":\"" + msgId + "\"}");
			send(client, "{\"t\":15,\"id\":\"" + id + "\",\"msgId\":\"" + grpMsgId + "\"}");
			// Waits up to 50 × 100 ms for the group value to disappear. The private receipt was
			// sent first, so the checks below expect it to be handled by then.
			for(int i = 0; i < 50 && jedis.exists("GROUP_MSG_" + grpMsgId); i++) {
				Thread.sleep(100);
			}
			assertFalse(jedis.exists("MSG_" + msgId + "_" + id.hashCode()));
			assertEquals(0, jedis.llen("MSG_LIST_" + id.hashCode()));
			assertFalse(jedis.exists("GROUP_MSG_" + grpMsgId));
			assertEquals(0, jedis.llen("GROUP_MSG_LIST_" + id.hashCode()));
		}
	}
	
	/**
	 * Type 3 carries only "to" and "c". The terminal-2 client must receive it, and
	 * USER_SMS_FLAG_<hash> must read "1".
	 */
	@Test
	public void smsNoticeReachesRegisteredClientAndSetsFlag() throws Exception {
		String id = newId();
		DatagramSocket socket = register(id, 2);
		send(client(), "{\"t\":3,\"to\":\"" + id + "\",\"c\":\"短信\"}");
		assertEquals("短信", receive(socket).get("c").getAsString());
		try(Jedis jedis = RedisClient.getInstance().getJedis()) {
			assertEquals("1", jedis.get("USER_SMS_FLAG_" + id.hashCode()));
		}
	}
	
	@Test
	public void groupMessageReachesEachMemberWithItsOwnMsgId() throws Exception {
		String first = newId(), second = newId(), group;
		// Inserts the group row directly, with a comma list of member ids. It commits because
		// Tee0DbUtility connections have auto-commit off, and the server reads through a
		// connection of its own.
		try(Connection conn = Tee0DbUtility.getConnection(); Statement st = conn.createStatement()) {
			st.executeUpdate("insert into message_group(TO_USER_ID) values('" + first + "," + second + "')", Statement.RETURN_GENERATED_KEYS);
			ResultSet keys = st.getGeneratedKeys();
			keys.next();
			group = keys.getString(1);
			conn.commit();
		}
		DatagramSocket firstClient = register(first, 1), secondClient = register(second, 3);
		// Type 14 names the group, not the recipients, so the members come from the group row.
		send(client(), "{\"t\":14,\"grp\":\"" + group + "\",\"from\":\"f\",\"from_\":\"f\",\"c\":\"群\"}");
		JsonObject toFirst = receive(firstClient), toSecond = receive(secondClient);
		assertEquals(first, toFirst.get("to").getAsString());
		assertEquals(second, toSecond.get("to").getAsString());
		// Each member gets its own msgId. The GROUP_MSG_ key and a later type-15 receipt both use
		// that id.
		assertNotEquals(toFirst.get("msgId"), toSecond.get("msgId"));
		try(Jedis jedis = RedisClient.getInstance().getJedis()) {
			assertTrue(jedis.exists("GROUP_MSG_" + toSecond.get("msgId").getAsString()));
		}
		// One message_group_msg row per member.
		assertEquals(2, count("select count(*) from message_group_msg where group_id = ?", group));
	}
	
	/**
	 * Terminal 4 gets no UDP read here. Each message must instead reach the fake APNS at
	 * /3/device/<id>4.
	 */
	@Test
	public void iphoneGetsApnsSummary() throws Exception {
		String id = newId();
		register(id, 4);
		// [#IMG …], [#VOICE …] and [#FILE …] become fixed labels. The 21-character text is cut to
		// its first 20 characters plus "…". Each summary is prefixed by from_ and ": ".
		String[][] cases = {{"[#IMG a.png]", "[图片]"}, {"[#VOICE a.amr]", "[语音]"}, {"[#FILE a.doc]", "[发送文件]"},
				{"一二三四五六七八九十一二三四五六七八九十一", "一二三四五六七八九十一二三四五六七八九十…"}};
		for(String[] summary : cases) {
			send(client(), "{\"t\":2,\"from\":\"f\",\"from_\":\"张三\",\"to\":\"" + id + "\",\"msgId\":\"" + newId() + "\",\"c\":\"" + summary[0] + "\"}");
			JsonObject post = apnsPosts.poll(5, TimeUnit.SECONDS);
			assertEquals("/3/device/" + id + "4", post.get("path").getAsString());
			assertEquals("张三: " + summary[1], post.getAsJsonObject("aps").get("alert").getAsString());
			assertEquals("2", post.get("t").getAsString());
		}
	}
}
