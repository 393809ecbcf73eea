package com.sohu.rd.td.util.service;

import com.sohu.rd.td.util.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Map;

/**
 * Serves one connection as a series of commands: each command map from analysisCommandMap goes to
 * the public method onCommand + the command's name (plain onCommand when the name is null), whose
 * result goes to writeResponse.
 */
public abstract class ControllerServiceTaskBase extends ServiceTaskBase {
	public static final int defaultThreadCount = 5;

	public ControllerServiceTaskBase() {
		// Runs before any subclass constructor body or field initialiser.
		open(defaultThreadCount);
	}

	protected void worker_i(Socket socket, long number) {
		String clientIP = socket.getInetAddress().getHostAddress();
		try {
			// Reader and writer use the platform default charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			welcome(reader, writer, clientIP);
			Map values;
			while ((values = analysisCommandMap(reader, writer, clientIP)) != null) {
				String key = (String) values.get("cmd");
				Object result;
				try {
					// The method must be public and take exactly (BufferedReader, BufferedWriter,
					// Map).
					Method method = getClass().getMethod("onCommand" + (key == null ? "" : Utility.toUpperCaseFirst(key)),
							BufferedReader.class, BufferedWriter.class, Map.class);
					result = method.invoke(this, reader, writer, values);
				} catch (Exception e) {
					// Unwrapped so commandExecuteError sees the command's own exception; an Error
					// stays wrapped.
					if (e instanceof InvocationTargetException && e.getCause() instanceof Exception)
						e = (Exception) e.getCause();
					result = commandExecuteError(reader, writer, key, values, clientIP, e);
				}
				writeResponse(result, reader, writer);
				// Checked after the answer is written, so the last command still gets its reply.
				if (!commandExecuteFinish(reader, writer, key, values, clientIP))
					break;
			}
			// bye is sent only on a normal end, never after an IOException.
			writeResponse(bye(reader, writer, clientIP), reader, writer);
		} catch (IOException e) {
			log.error("connection " + number + " from " + clientIP + " failed", e);
		}
	}

	/**
	 * @return the next command, its name under "cmd", or null to end the session
	 */
	public abstract Map<String, String> analysisCommandMap(BufferedReader reader, BufferedWriter writer, String clientIP)
			throws IOException;

	public abstract void welcome(BufferedReader reader, BufferedWriter writer, String clientIP) throws IOException;

	public abstract Object bye(BufferedReader reader, BufferedWriter writer, String clientIP) throws IOException;

	/**
	 * @return the answer to a command that is unknown or failed
	 */
	public abstract Object commandExecuteError(BufferedReader reader, BufferedWriter writer, String key, Map values,
			String clientIP, Exception e) throws IOException;

	/**
	 * @return true to read the next command, false to end the session
	 */
	public abstract boolean commandExecuteFinish(BufferedReader reader, BufferedWriter writer, String key, Map values,
			String clientIP) throws IOException;

	protected void writeResponse(Object obj, BufferedReader reader, BufferedWriter writer) throws IOException {
		// null writes nothing, but the writer is still flushed.
		if (obj != null) {
			writer.write(obj.toString());
		}
		writer.flush();
	}
}
