/*
 * Runs a program that a controller drives over one non-blocking socket served by a Reactor event
 * loop. The online constructor starts the loop on its own thread and connects. When the connect
 * completes, the handler sends RequestConfig, or ReConnection with fresh state after a drop. Each
 * frame the controller sends is split into headers and an optional Configuration body, then passed
 * by reflection to the public method named "on" plus its Command header. onReplyConfig stores the
 * base settings and answers Connection; onReplyConnection builds the client, marks CONNECTED,
 * releases waitForConnecting and runs the client on its own thread. The shared status value gates
 * connect, changeStatus and finishExecution.
 */
package com.sohu.rd.td.util.service;

import com.sohu.rd.td.util.ConditionWait;
import com.sohu.rd.td.util.SynchronizedVariableInteger;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.TimeoutException;
import com.sohu.rd.td.util.config.Configuration;
import com.sohu.rd.td.util.config.GenericConfiguration;
import com.sohu.rd.td.util.nio.Envelope;
import com.sohu.rd.td.util.nio.EventHandler;
import com.sohu.rd.td.util.nio.Reactor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public abstract class ForkedClientFramework {
	protected static transient Logger log = Logger.getLogger(ForkedClientFramework.class);
	//enable log
	static {
		// Every log call from this class, its subclasses and the inner handler goes to standard
		// error in SimpleLayout form, and level ALL lets info and debug through.
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender)appender).setLayout(layout);
		((ConsoleAppender)appender).setWriter(new OutputStreamWriter(System.err));
		log.addAppender(appender);
		log.setLevel(Level.ALL);
	}

	/**
	 * Values held in status: CONNECTING is the first attempt, which asks for configuration;
	 * RECONNECTING follows a close and resends the state from reGenerateConfiguration.
	 */
	public static final int NOT_CONNECTED = 0;
	public static final int CONNECTED = 1;
	public static final int CONNECTING = 2;
	public static final int RECONNECTING = 3;

	/**
	 * Read and written by the reactor thread, the client thread and outside callers, so it is kept
	 * in a SynchronizedVariableInteger.
	 */
	private SynchronizedVariableInteger status = new SynchronizedVariableInteger(
			NOT_CONNECTED);
	private Thread execThread = null;
	private String host = null;
	private SocketChannel socketChannel = null;

	/**
	 * Condition behind waitForConnecting; setStart stores the flag before broadcasting, so woken
	 * waiters see the new value when they recheck condition().
	 */
	protected class StartWait extends ConditionWait {
		private boolean isStart = false;
		@Override
		public boolean condition() {
			return isStart;
		}
		public boolean isStart() {
			return isStart;
		}
		public void setStart(boolean isStart) {
			this.isStart = isStart;
			broadcast();
		}
	}

	private StartWait startWait = new StartWait();
	/**
	 * Replaced on every connect attempt; sendCommand always writes through the current one.
	 */
	private Envelope envelope = null;
	private Reactor reactor;

	protected class ForkedClientFrameworkEventHandler implements EventHandler {
		/**
		 * getClass() on this object yields the runtime subclass, so handleRead finds the
		 * subclass's onPause, onEnd and similar methods.
		 */
		private ForkedClientFramework controlChannelOperator  = null;

		ForkedClientFrameworkEventHandler(ForkedClientFramework controlChannelOperator) {
			this.controlChannelOperator = controlChannelOperator;
		}

		@Deprecated
		public int handleAccept(SelectableChannel channel, Object attachment,
				Reactor reactor) {
			throw new UnsupportedOperationException();
		}

		public int handleClose(SelectableChannel channel, Object attachment,
				Reactor reactor) {
			log.info("handle close be called");
			// connect only acts from NOT_CONNECTED, so the status is reset first; RECONNECTING
			// then makes handleConnection send ReConnection instead of RequestConfig.
			status.setValue(NOT_CONNECTED);
			connect(RECONNECTING);
			return 0;
		}

		public int handleConnection(SelectableChannel channel,
				Object attachment, Reactor reactor) {
			log.info("will connect");
			SocketChannel sc = (SocketChannel) channel;
			// For a non-blocking connect, finishConnect completes the handshake; the channel is
			// then registered for reads with the envelope as attachment, which handleRead casts
			// back.
			if (sc.isConnectionPending()) {
				try {
					sc.finishConnect();
					// interest code 1: wait for incoming data
					reactor.register(sc, this, SelectionKey.OP_READ, attachment);
				} catch (Exception e) {
					log.error("connect error: ", e);
					return -1;
				}
			}
			log.info("socketChannel connection successed!");
			// First connect starts the chain RequestConfig, ReplyConfig, Connection,
			// ReplyConnection, and onReplyConnection later sets CONNECTED. A reconnect already has
			// a client, so it is marked CONNECTED at once.
			if (status.intValue() == CONNECTING) {
				sendCommand("RequestConfig", null);
			}
			else if (status.intValue() == RECONNECTING) {
				sendCommand("ReConnection", reGenerateConfiguration());
				status.setValue(CONNECTED);
			}
			else {
				log.error("Connection failed!");
				return -1;
			}
			return 1;
		}

		public int handleRead(SelectableChannel channel, Object attachment,
				Reactor reactor) {
			log.info("handle read: will read");
			Envelope envelope = (Envelope) attachment;
			try {
				byte[] buffer = null;
				try {
					buffer = envelope.recv();
					// A null buffer means no data to hand over yet; returning 0 leaves the channel
					// registered.
					if (buffer == null) {
						return 0;
					}
				} catch (Exception e) {
					log.error("read error: ", e);
					return -1;
				}
				// read buffer content from socket seperate by '\n'
				Map<String, String> map = new HashMap<String, String>();
				String line = null;
				char[] content = null;
				// read buffer into map
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						new ByteArrayInputStream(buffer)));
				// Headers run until a blank line, so "Command: Pause" maps Command to Pause. A
				// line whose value holds another colon, such as "Host: a:b", splits into three
				// parts and is skipped.
				while ((line = reader.readLine()) != null && !line.equals("")) {
					String[] kv = line.split(":");
					if (kv.length != 2) {
						continue;
					}
					String k = kv[0].trim();
					String v = kv[1].trim();
					map.put(k, v);
				}
				// get the content of configuration
				String contentLength = map.get("ContentLength");
				if (contentLength != null) {
					int length = Integer.parseInt(contentLength);
					// The length is bounded by the received buffer, so a bad header cannot force a
					// huge allocation; the IOException reaches the outer catch and yields -1.
					if (length < 0 || length > buffer.length) {
						throw new IOException("invalid ContentLength: " + length);
					}
					content = new char[length];
					// The body follows the blank line, so it is read from the same reader right
					// after the headers.
					reader.read(content);
				}
				
				Configuration configuration = null;
				if (content != null) {
					configuration = new GenericConfiguration();
					configuration.read(new ByteArrayInputStream(new String(content)
							.getBytes()));
				}
				// A Command of Pause gives "onPause"; a frame with no Command header gives
				// "onnull".
				String command = "on" + map.get("Command");
				//call the method
				try {
					// Only a public method with exactly one Configuration parameter matches, and
					// it receives null when the frame has no body.
					Method method = controlChannelOperator.getClass().getMethod(command, new Class[] { Configuration.class });
					method.invoke(controlChannelOperator, configuration);
				}
				catch(Exception e) {
					// A failed dispatch is only logged; the method still returns 0 and the
					// connection stays open.
					log.error("bad command: " + command + ", id is: " + id, e);
				}
			} catch (Exception e) {
				log.error("read error: ", e);
				return -1;
			}
			return 0;
		}

		@Deprecated
		public int handleTimeout(TimeValue tv, Object attachment, Reactor reactor) {
			throw new UnsupportedOperationException();
		}

		public int handleWrite(SelectableChannel channel, Object attachment,
				Reactor reactor) {
			try {
				int ret = ((Envelope) attachment).realsend();
				return ret;
			} catch (Throwable t) {
				log.error("write error: ", t);	
				
				return -1;
			}
		}
	}

	private int port = -1;

	private int id = 0;

	private Object client = null;

	/**
	 * constructor for client mode
	 * 
	 * @param configuration
	 */
	public ForkedClientFramework(Configuration configuration) {
		// Client mode opens no reactor or socket: it builds the client from the given
		// configuration, ends the process if that fails, and runs executeClient on a new thread.
		generateClientByConfiguration(configuration);
		if (client == null) {
			log.error("Generate client error!");
			System.exit(-1);
		}

		new Thread() {
			public void run() {
				executeClient();
			}

		}.start();
	}

	/**
	 * constructor online
	 * 
	 * @param host
	 *            控制器IP号
	 * @param port
	 *            控制器端口号
	 * @param id
	 *            程序ID号
	 */
	public ForkedClientFramework(String host, int port, int id) {
		reactor = new Reactor();
		try{
			reactor.open();
		}
		catch(IOException ie){
			//The exception handler for reactor is ignore
		}
		this.host = host;
		this.port = port;
		this.id = id;

		log.info("ForkedClientFramwork::will connect() ");
		// The event loop runs on its own thread, so the constructor returns as soon as the connect
		// is started; callers use waitForConnecting to block until onReplyConnection.
		new Thread() {
			public void run() {
				reactor.startEventLoop();
			}
		}.start();
		connect(CONNECTING);
	}

	/**
	 * Get the client instance
	 * 
	 * @return
	 */
	public Object getClient() {
		return client;
	}

	/**
	 * Set the client instance
	 * 
	 * @param client
	 */
	public void setClient(Object client) {
		this.client = client;
	}

	public void waitForConnecting(TimeValue timeout)
			throws InterruptedException, TimeoutException {
		// Returns once onReplyConnection calls setStart(true), or throws TimeoutException when the
		// timeout passes first.
		startWait.conditionWait(timeout);
	}

	/*
	 * connMode: CONNECTING or RECONNECTING; only acts when not connected
	 */
	protected synchronized void connect(int connMode) {
		if ((status.intValue() == NOT_CONNECTED)
				&& (connMode == CONNECTING || connMode == RECONNECTING)) {
			// The channel from an earlier attempt is unregistered before a new one is made; if
			// that fails, the attempt stops and the status stays NOT_CONNECTED.
			if (socketChannel != null) {
				try {
					reactor.unregister(socketChannel, true);
				} catch (Exception e) {
					log.error("Connect failed:" + e);
					return;
				}
			}

			try {
				socketChannel = Reactor.createChannel(host, port);

				EventHandler handler = new ForkedClientFrameworkEventHandler(this);
				envelope = new Envelope(socketChannel, handler, reactor);

				// the status is set before registering: handleConnection may run at once
				status.setValue(connMode);
				// wait for the connection to complete
				reactor.register(socketChannel, handler, SelectionKey.OP_CONNECT,
						envelope);

			} catch (Exception e) {
				log.error("Connect failed:" + e);
				// Resetting the status lets a later close or changeStatus call try again.
				status.setValue(NOT_CONNECTED);
				return;
			}
		} else {
			// Any other case, including an attempt already under way, is refused with only a log
			// line.
			log.error("Connect failed!");
			return;
		}
	}

	protected abstract void setBaseConfig(Configuration configuration);

	/**
	 * from control channel
	 * 
	 * @param configuration
	 */
	public void onReplyConfig(Configuration configuration) {
		// The base settings are stored before Connection is sent, so they are in place when the
		// ReplyConnection answer arrives.
		setBaseConfig(configuration);
		sendCommand("Connection", null);
	}

	/**
	 * this function should be implemented in Factory Function
	 * 
	 * @param configuration
	 */
	protected abstract void generateClientByConfiguration(
			Configuration configuration);

	protected abstract Configuration executeClient();

	/**
	 * from control channel
	 * 
	 * @param configuration
	 */
	public void onReplyConnection(Configuration configuration) {
		try {
			System.out.println("on reply connection start:");
			configuration.write(System.out);
			System.out.println("on reply connection finished");
			System.out.flush();
		} catch (IOException e1) {
			log.error("print error", e1);
		}
		
		final ForkedClientFramework controlChannelOperator = this;
		// The channel is captured now, so the shutdown below unregisters this channel even if a
		// reconnect later replaces the field.
		final SocketChannel controlSocketChannel = socketChannel;
		generateClientByConfiguration(configuration);
		if (client == null) {
			log.error("generate client error!");
			return;
		}

		// CONNECTED is set before waiters are released, so they see it, and so the check in
		// finishExecution lets ExecuteFinished through.
		status.setValue(CONNECTED);

		startWait.setStart(true);

		execThread = new Thread() {
			public void run() {
				executeClient();
				// After the client returns, ExecuteFinished is queued through the envelope. The
				// 10000 ms pause leaves the reactor time to write it before the channel is
				// unregistered and the loop ends.
				controlChannelOperator.finishExecution(null);
				try {
					Thread.sleep(10000);
				} catch (Exception e) {
					log
							.error("Finish execution error:"
									+ e);
				}
				reactor.unregister(controlSocketChannel, true);
				reactor.endEventLoop();
				log.info("The program will exit normal");
			}
		};

		execThread.start();
	}

	/**
	 * get the lastest statis
	 * @return
	 */
	protected abstract Configuration reGenerateConfiguration();

	public void changeStatus(Configuration configuration) {
		// When not connected, a reconnect is started and the passed configuration is dropped,
		// since the reconnect sends reGenerateConfiguration's state; during an attempt nothing is
		// sent.
		if (status.intValue() == NOT_CONNECTED) {
			connect(RECONNECTING);
			return;
		}
		else if (status.intValue() == CONNECTING || status.intValue() == RECONNECTING) {
			return;
		}
		else {
			sendCommand("ChangeStatus", configuration);
		}
	}

	public void finishExecution(Configuration configuration) {
		if (status.intValue() == CONNECTED) {
			sendCommand("ExecuteFinished", null);
		}
	}

	/**
	 * The on* methods are reached by reflection from handleRead, so overrides must stay public and
	 * take a single Configuration.
	 */
	public abstract void onUpdateClient(Configuration configuration);

	public abstract void onEnd(Configuration configuration);

	public abstract void onPause(Configuration configuration);

	public abstract void onResume(Configuration configuration);

	public abstract void onGetStatus(Configuration configuration);

	protected void sendCommand(String command, Configuration configuration) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Frame layout: with id 7, sendCommand("Connection", null) sends
			// "Command:Connection\r\nID:7\r\n\r\n". With a body, a ContentLength header and a
			// blank line come first; the configuration is written twice, once only to measure its
			// length.
			baos.write(("Command:" + command + "\r\n").getBytes());
			baos.write(("ID:" + id + "\r\n").getBytes());
			if (configuration != null) {
				ByteArrayOutputStream tempBaos = new ByteArrayOutputStream();
				configuration.write(tempBaos);
				baos.write(("ContentLength:" + tempBaos.toByteArray().length + "\r\n\r\n")
						.getBytes());
				configuration.write(baos);
			}
			else {
				baos.write(("\r\n").getBytes());
			}
			envelope.send(baos.toByteArray());
		} catch (Exception e) {
			log.error(command + " error:", e);
		}
	}

	public int getID() {
		return id;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	public SynchronizedVariableInteger getStatus() {
		return status;
	}
}
