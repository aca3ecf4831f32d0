/*
 * Stand-in for a live stream's server, the kind of streaming-audio server whose status page is
 * /7.html. No such server can be had here; tests and the start command run this one instead.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Listens on 127.0.0.1. Any path but /7.html gets an endless 440 Hz tone as WAV (8 kHz, 8-bit
 * mono, so 64 kbps), sent at that rate and named by its title in the icy-name header. /7.html
 * gives the figures of what it serves: listeners connected now, status 1 (its tone is always on
 * the air), the most listeners connected at once, the most it admits (one more is turned away
 * with 503), the distinct addresses that have listened, its bitrate and its title.
 */
public class StreamServerStub {

	private static final int SAMPLE_RATE = 8000;
	private static final int BITRATE = SAMPLE_RATE * 8 / 1000;

	private final ServerSocket server;
	private final String title;
	private final int maxListeners;
	private final byte[] tone = new byte[SAMPLE_RATE];
	private final Set<Socket> clients = new HashSet<>();
	private final Set<String> addresses = new HashSet<>();
	private int listeners;
	private int peakListeners;

	/**
	 * Port 0 takes any free port.
	 */
	public StreamServerStub(String title, int maxListeners, int port) throws IOException {
		this.title = title;
		this.maxListeners = maxListeners;
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
		}
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		startThread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket client = server.accept();
						startThread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						});
					}
				} catch (IOException e) {
					// Closed by stop().
				}
			}
		});
	}

	private static void startThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "StreamServerStub");
		thread.setDaemon(true);
		thread.start();
	}

	public String getStreamUrl() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	public synchronized void stop() throws IOException {
		server.close();
		for (Socket client : clients) {
			client.close();
		}
	}

	private void serve(Socket client) {
		try {
			synchronized (this) {
				clients.add(client);
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = String.valueOf(in.readLine()).split(" ");
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				// The headers ask for nothing this server heeds.
			}
			OutputStream out = client.getOutputStream();
			if (request.length > 1 && request[1].equals("/7.html")) {
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>" + page() + "</body></html>")
						.getBytes(StandardCharsets.UTF_8));
			} else if (admit(client)) {
				try {
					stream(out);
				} finally {
					synchronized (this) {
						listeners--;
					}
				}
			} else {
				out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (IOException e) {
			// The listener went away.
		} finally {
			synchronized (this) {
				clients.remove(client);
			}
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private synchronized String page() {
		return listeners + "," + 1 + "," + peakListeners + "," + maxListeners + "," + addresses.size() + "," + BITRATE + ","
				+ title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private synchronized boolean admit(Socket client) {
		if (listeners >= maxListeners) {
			return false;
		}
		listeners++;
		peakListeners = Math.max(peakListeners, listeners);
		addresses.add(client.getInetAddress().getHostAddress());
		return true;
	}

	/**
	 * Sends the tone an eighth of a second at a time, at its real rate, until the listener leaves.
	 */
	private void stream(OutputStream out) throws IOException {
		// Answers with an HTTP/1.0 status line, where a server of this kind in its first version
		// answers a stream request with ICY 200 OK.
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + title + "\r\nicy-br: " + BITRATE + "\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		out.write(wavHeader());
		int chunk = SAMPLE_RATE / 8;
		for (int position = 0; ; position = (position + chunk) % tone.length) {
			out.write(tone, position, chunk);
			out.flush();
			try {
				Thread.sleep(125);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A stream has no end, so the header gives the largest length it can.
	 */
	private static byte[] wavHeader() {
		int dataLength = Integer.MAX_VALUE - 36;
		byte[] header = new byte[44];
		putText(header, 0, "RIFF");
		putInt(header, 4, dataLength + 36, 4);
		putText(header, 8, "WAVEfmt ");
		putInt(header, 16, 16, 4);
		putInt(header, 20, 1, 2); // PCM
		putInt(header, 22, 1, 2); // mono
		putInt(header, 24, SAMPLE_RATE, 4);
		putInt(header, 28, SAMPLE_RATE, 4); // bytes a second
		putInt(header, 32, 1, 2); // bytes a frame
		putInt(header, 34, 8, 2); // bits a sample
		putText(header, 36, "data");
		putInt(header, 40, dataLength, 4);
		return header;
	}

	private static void putText(byte[] header, int offset, String text) {
		System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, header, offset, text.length());
	}

	private static void putInt(byte[] header, int offset, int value, int size) {
		for (int i = 0; i < size; i++) {
			header[offset + i] = (byte) (value >> (8 * i));
		}
	}

	/**
	 * Arguments: port, then optionally the title and the most listeners it admits.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		StreamServerStub stub = new StreamServerStub(args.length > 1 ? args[1] : "Tone 440 Hz",
				args.length > 2 ? Integer.parseInt(args[2]) : 32, Integer.parseInt(args[0]));
		System.out.println(stub.getStreamUrl());
		Thread.currentThread().join();
	}
}
