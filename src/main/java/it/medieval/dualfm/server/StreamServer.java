/*
 * Serves published items over plain HTTP/1.0 to clients on the same device. The constructor binds
 * the socket and starts a daemon thread that accepts connections. Each connection gets its own
 * daemon thread, which reads one request line, skips the headers and looks the path up among the
 * published items. On a hit it asks AMain to open the item and then copies the item's stream to
 * the socket. Both maps are concurrent, so publish and stop can run alongside the serving threads.
 */
package it.medieval.dualfm.server;

import it.medieval.dualfm.AMain;
import it.medieval.dualfm.PendingStream;
import it.medieval.dualfm.media.ThumbnailManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Embedded HTTP server on the loopback interface, port 65215: it serves the items published by
 * {@link AMain} under http://localhost:65215/&lt;ThumbnailManager.keyFor(item)&gt;, opening each
 * one through AMain's STREAMING task.
 */
public final class StreamServer implements Runnable {

	private final AMain main;
	private final ServerSocket server;
	/**
	 * Keyed by ThumbnailManager.keyFor of the source; publishing the same source again replaces
	 * the earlier entry.
	 */
	private final Map<String, PendingStream> published = new ConcurrentHashMap<String, PendingStream>();
	/**
	 * Open client sockets and their threads, kept so that stop can close and interrupt them.
	 */
	private final Map<Socket, Thread> clients = new ConcurrentHashMap<Socket, Thread>();

	/** Listens on localhost:65215; throws if the port can't be had. */
	public StreamServer(AMain main) throws IOException {
		this.main = main;
		// Backlog of 8; binding to the loopback address means only local clients can connect.
		server = new ServerSocket(65215, 8, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, "StreamServer");
		// A daemon thread, so a listening server does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	/** Makes the item available under its key. */
	public final void publish(PendingStream pending) {
		published.put(ThumbnailManager.keyFor(pending.source), pending);
	}

	/** Closes the socket and ends the threads. */
	public final void stop() {
		try {
			server.close();
		} catch (IOException ex) {
		}
		for (Map.Entry<Socket, Thread> client : clients.entrySet()) {
			try {
				client.getKey().close();
			} catch (IOException ex) {
			}
			client.getValue().interrupt();
		}
	}

	/** Accepts connections until the socket is closed. */
	@Override
	public final void run() {
		while (!server.isClosed()) {
			try {
				// Once stop closes the socket, accept throws, the catch swallows it and the loop
				// test ends the thread.
				final Socket socket = server.accept();
				Thread thread = new Thread("StreamServer client") {
					@Override
					public void run() {
						try {
							serve(socket);
						} catch (IOException ex) {
						} finally {
							clients.remove(socket);
							try {
								socket.close();
							} catch (IOException ex) {
							}
						}
					}
				};
				thread.setDaemon(true);
				// The entry is stored before the thread starts. Otherwise a fast client thread
				// could run its remove first and leave a stale entry behind.
				clients.put(socket, thread);
				thread.start();
			} catch (IOException ex) {
			}
		}
	}

	/** Answers one request: "GET /key ...". */
	private final void serve(Socket socket) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		// With no request line, String.valueOf gives "null", which splits into one element and
		// leads to a 404.
		String[] request = String.valueOf(reader.readLine()).split(" ");
		for (String line = reader.readLine(); (line != null) && (line.length() > 0); line = reader.readLine()) {
			// headers are not used
		}
		OutputStream out = socket.getOutputStream();
		// substring(1) drops the leading slash: "GET /abc HTTP/1.0" gives the key "abc".
		PendingStream pending = (request.length > 1) ? published.get(request[1].substring(1)) : null;
		if (pending == null) {
			out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
			return;
		}
		// the STREAMING task opens the item (and shows its dialog) on AMain
		main.enqueue(pending.id, pending);
		// A null stream means the item could not be opened, and the client gets a 500 response.
		InputStream in = pending.awaitStream();
		if (in == null) {
			out.write("HTTP/1.0 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
			return;
		}
		try {
			// Content-Length is the source's size, not a count of the bytes actually copied.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + pending.mimeType + "\r\nContent-Length: " +
					pending.source.getSize() + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			byte[] buffer = new byte[8192];
			// Copies in 8 KiB chunks until read returns -1.
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally {
			// wakes the task and lets a later request open the item again
			pending.closeIfCurrent(in);
		}
	}
}
