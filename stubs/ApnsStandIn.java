/* 替身（stubs/）：苹果推送服务（APNS）的简易替身，不是真服务。启动：java stubs/ApnsStandIn.java 端口
 * 接收 POST /3/device/<令牌>，打印令牌和JSON内容，回复200。 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ApnsStandIn {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/3/device/", exchange -> {
			String token = exchange.getRequestURI().getPath().substring("/3/device/".length());
			System.out.println(token + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Replies 200 to any request, unlike APNS, which rejects requests without provider
			// authentication.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}
}
