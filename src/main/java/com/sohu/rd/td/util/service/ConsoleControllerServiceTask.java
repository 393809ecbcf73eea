/*
 * Implements the line protocol of ControllerServiceTaskBase: parses each command block into a map,
 * lists the onCommand methods as help, and ends the session after exit, quit or shutdown.
 */
package com.sohu.rd.td.util.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * A line console: a command line, then "key: value" lines up to an empty line, e.g.
 * unregister<CR><LF>code: <Channel Code><CR><LF><CR><LF>
 */
public class ConsoleControllerServiceTask extends ControllerServiceTaskBase {
	public ConsoleControllerServiceTask() {
	}

	public Map<String, String> analysisCommandMap(BufferedReader reader, BufferedWriter writer, String clientIP)
			throws IOException {
		String line;
		// Blank lines before a command are skipped; end of stream before any command returns null,
		// which ends the session.
		do {
			line = reader.readLine();
			if (line == null)
				return null;
		} while (line.trim().length() == 0);
		Map<String, String> commandMap = new HashMap<String, String>();
		commandMap.put("cmd", line.trim().toLowerCase());
		// Header lines run to an empty line or end of stream, split at the first colon and
		// trimmed; lines with no colon or a leading one are dropped, and a later key, cmd
		// included, replaces an earlier one.
		while ((line = reader.readLine()) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0)
				commandMap.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		return commandMap;
	}

	public void welcome(BufferedReader reader, BufferedWriter writer, String clientIP) throws IOException {
		writer.write("welcome, type help<CR><LF><CR><LF> for the commands\r\n");
		writer.flush();
	}

	public Object bye(BufferedReader reader, BufferedWriter writer, String clientIP) throws IOException {
		return "bye\r\n";
	}

	public Object onCommandHelp(BufferedReader reader, BufferedWriter writer, Map values) throws IOException {
		TreeSet<String> commands = new TreeSet<String>();
		Method[] methods = getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			// getMethods also lists public inherited methods; the length test leaves out plain
			// onCommand, and the TreeSet sorts the names, e.g. onCommandShutdown is listed as
			// shutdown.
			if (methods[i].getName().startsWith("onCommand") && methods[i].getName().length() > "onCommand".length())
				commands.add(methods[i].getName().substring("onCommand".length()).toLowerCase());
		}
		StringBuffer result = new StringBuffer("commands:\r\n");
		for (String command : commands)
			result.append("\t").append(command).append("\r\n");
		return result.toString();
	}

	public Object onCommandExit(BufferedReader reader, BufferedWriter writer, Map values) throws IOException {
		return null;
	}

	public Object onCommandQuit(BufferedReader reader, BufferedWriter writer, Map values) throws IOException {
		return null;
	}

	public Object onCommandShutdown(BufferedReader reader, BufferedWriter writer, Map values) throws IOException {
		signal(0);
		if (getAcceptor() != null)
			getAcceptor().close();
		return null;
	}

	public Object commandExecuteError(BufferedReader reader, BufferedWriter writer, String key, Map values,
			String clientIP, Exception e) throws IOException {
		// A missing onCommand method reports an unknown command; any other failure shows the
		// exception, and the help list follows either way.
		String error = e instanceof NoSuchMethodException ? "unknown command: " + key : "command " + key + " failed: " + e;
		return "error: " + error + "\r\n" + onCommandHelp(reader, writer, values);
	}

	public boolean commandExecuteFinish(BufferedReader reader, BufferedWriter writer, String key, Map values,
			String clientIP) throws IOException {
		// Only these three keys end the session, so an unknown or failed command leaves it open.
		return !"exit".equals(key) && !"quit".equals(key) && !"shutdown".equals(key);
	}
}
