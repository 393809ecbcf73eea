/*
 * Runs a console controller over real sockets: EchoConsole adds an echo command beside the
 * built-in ones, and Client sends raw command text and collects whatever comes back. A command is
 * a name line, then key: value lines, then a blank line; the values reach the handler as a map.
 */
package com.sohu.rd.td.util.service;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.TimeValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;

public class ConsoleServiceTest {
	public static class EchoConsole extends ConsoleControllerServiceTask {
		/**
		 * The help listing shows that handlers are found by their onCommand prefix; the returned
		 * text is written back to the session.
		 */
		public Object onCommandEcho(BufferedReader reader, BufferedWriter writer, Map values) {
			return "echo " + values.get("k") + "\r\n";
		}
	}

	/** A line client of a console: sends commands and reads answers until the reply goes quiet. */
	public static class Client {
		final Socket socket;
		final BufferedReader reader;
		final Writer writer;

		public Client(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			// The 300 ms read timeout is how send knows an answer is complete: it returns once the
			// server stays quiet that long.
			socket.setSoTimeout(300);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new OutputStreamWriter(socket.getOutputStream());
		}

		public String send(String request) throws IOException {
			if (request != null) {
				writer.write(request);
				writer.flush();
			}
			StringBuilder answer = new StringBuilder();
			try {
				String line;
				while ((line = reader.readLine()) != null)
					answer.append(line).append('\n');
				// Added only when the server closed the connection, so tests can tell a closed
				// session from a quiet one.
				answer.append("<closed>");
			} catch (java.net.SocketTimeoutException e) {
			}
			return answer.toString();
		}
	}

	@Test
	public void consoleSessionsOverRealSockets() throws Exception {
		// The acceptor's actual port is read back instead of assuming 18888.
		ServiceTaskBasedAcceptorService service = new ServiceTaskBasedAcceptorService(new EchoConsole(), 18888, true);
		int port = service.getAcceptor().getPort();
		Client first = new Client(port);
		assertTrue(first.send(null).startsWith("welcome"));
		String help = first.send("help\r\n\r\n");
		assertTrue(help, help.contains("\techo\n") && help.contains("\tshutdown\n"));
		assertEquals("echo v\n", first.send("echo\r\nk: v\r\n\r\n"));
		String error = first.send("nosuch\r\n\r\n");
		assertTrue(error, error.startsWith("error: unknown command: nosuch") && error.contains("\thelp\n"));
		assertEquals("bye\n<closed>", first.send("exit\r\n\r\n"));

		Client second = new Client(port);
		second.send(null);
		// Command names match regardless of case.
		assertEquals("echo w\n", second.send("ECHO\r\nk: w\r\n\r\n"));
		// shutdown ends this session and stops the service, which join then waits for.
		assertEquals("bye\n<closed>", second.send("shutdown\r\n\r\n"));
		service.join(new TimeValue(5));
		service.close();
	}
}
