/*
 * Stand-in for the tracking server at http://tracking.example, which can't be had here. It takes the
 * usage reports that HackActivity.transmitSignal posts to /Apps/TrafficApp/UpdateTracking.php on
 * port 80 of this machine, counts them for each OS and prints each one with its count.
 * Start it as root (port 80): java stubs/example/tracking/TrackingServer.java
 */
package example.tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrackingServer
{
	public final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

	public HttpServer start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/Apps/TrafficApp/UpdateTracking.php", new HttpHandler(){
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for(String field : form.split("&")){
					String[] pair = field.split("=", 2);
					if(pair.length == 2 && URLDecoder.decode(pair[0], StandardCharsets.UTF_8).equals("OS")){
						String os = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
						System.out.println("OS=" + os + ": " + counts.merge(os, 1, Integer::sum));
					}
				}
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		new TrackingServer().start();
		System.out.println("Tracking server stand-in on http://127.0.0.1:80/Apps/TrafficApp/UpdateTracking.php");
	}
}
