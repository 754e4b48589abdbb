// Stand-in for the auth server, which can't be had: a licence server, it refuses every key and
// push address, accepts the end of a live and logs each request. Run: java stubs/AuthServer.java PORT

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class AuthServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			System.out.println(path + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8").trim().replace('\n', ' '));
			byte[] answer = (path.equals("/liveend") ? "{\"code\":200,\"msg\":\"live ended\"}"
					: "{\"code\":403,\"msg\":\"appkey refused\"}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.out.println("AuthServer listening on 127.0.0.1:" + args[0]);
	}
}
