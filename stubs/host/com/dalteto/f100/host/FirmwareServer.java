/*
 * Stand-in for the firmware server that Tools > Update FPGA downloads fpga.zip from: it answers
 * each GET on a loopback port with the zip file it is given. Java's http.proxyHost and
 * http.proxyPort settings (127.0.0.1 and that port) point the app's fixed address at it.
 * Alone: java -cp target/test-classes com.dalteto.f100.host.FirmwareServer PORT ZIPFILE
 */
package com.dalteto.f100.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FirmwareServer {
	public static HttpServer start(int port, final byte[] zip) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestMethod().equals("GET")) {
					exchange.sendResponseHeaders(200, zip.length);
					exchange.getResponseBody().write(zip);
				} else {
					exchange.sendResponseHeaders(405, -1);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])));
		System.out.println("Firmware server on 127.0.0.1:" + args[0] + " answering with " + args[1]);
	}
}
