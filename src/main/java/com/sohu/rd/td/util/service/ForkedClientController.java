/*
 * Runs a TCP control server on a background reactor thread, launches child processes that connect
 * back to it, and trades configuration messages with them. startClient records a client object
 * under a new numeric id and runs an external command that gets the host, port and id. Each child
 * message is a block of "Key: Value" header lines, a blank line and a configuration body. Its
 * Command header is dispatched by reflection to a public on<Command> method. Replies use the same
 * framing. Per-id maps shared between the caller's threads and the reactor thread link ids to
 * client objects, names, configurations, channels and envelopes.
 */
package com.sohu.rd.td.util.service;

import com.sohu.rd.td.util.SynchronizedVariableInteger;
import com.sohu.rd.td.util.TimeValue;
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
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public abstract class ForkedClientController {
	private static transient Logger log = Logger
			.getLogger(ForkedClientController.class);
	/**
	 * Reactor callbacks for the listening socket and every accepted child connection; timeout and
	 * outgoing-connection events throw UnsupportedOperationException.
	 */
	protected class ForkedClientControllerEventHandler implements EventHandler {
		private ForkedClientController controller=null;
		ForkedClientControllerEventHandler(ForkedClientController controller){
			this.controller=controller;
		}
		public int handleTimeout(TimeValue tv, Object obj, Reactor reactor) {
			   throw new UnsupportedOperationException();
		}
        /**
         * Passes id -1 and no configuration, so onExecuteFinished must find the id from the
         * channel through idMap.
         */
        public int handleClose(SelectableChannel sc, Object channelObj, Reactor rc) {
        	   log.info("handle close be called");
			   controller.onExecuteFinished(-1, null, (SocketChannel) sc, (Envelope) channelObj);
			   return 0;
        }
		/**
		 * Accepts one pending child, switches it to non-blocking mode and registers it for reads;
		 * a registration failure returns -1, and any other failure is only logged and returns 0.
		 */
		public int handleAccept(SelectableChannel sc, Object channelObj, Reactor rc) {
			try {
				ServerSocketChannel ssc = (ServerSocketChannel) sc;
				SocketChannel socketChannel = ssc.accept();
				socketChannel.configureBlocking(false);
				Envelope env = new Envelope(socketChannel, this, rc);
				try {
					socketChannel.finishConnect();
					// The Envelope registered here is the object the later read, write and close
					// callbacks receive as channelObj.
					rc.register(socketChannel, this, SelectionKey.OP_READ, env );
				} catch(Exception e) {
					log.error("connect error: ", e);
					return -1;
				}
				log.info("one client is connected: "+socketChannel);
               
			} catch (Exception e) {
				log.error("handleAccept, accept error: ", e);
			}

			return 0;
		}

        
        /**
         * Parses one received message into headers and an optional body, then calls the controller
         * method named by the Command header; parse errors return -1, while a failed dispatch is
         * only logged and returns 0.
         */
        public int handleRead(SelectableChannel sc, Object channelObj, Reactor rc) { 
        	Envelope channelEnv = (Envelope) channelObj;
			try {
			
			byte msg[] = null;
			
		    try {
				msg = channelEnv.recv();
				// A null message returns 0 without parsing or dispatching.
				if(msg==null) return 0;
			} catch (Exception e) {
				log.error("read error: ", e);
				return -1;
			}
			
			Map<String,String> responseMap = new HashMap<String,String>();
		    String line = null;
		    char content[]=null;
			BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(msg)));
			while ((line = br.readLine()) != null) {
				// The first empty line ends the header block, and the rest of the reader is the
				// body.
				if (line.equals("")) break;
				String splits[] = line.split(":");
				// The line is split at every colon, so a line with no colon or more than one, such
				// as "Key: a:b", is skipped.
				if (splits.length != 2) continue;
				String key = splits[0].trim();
				String value = splits[1].trim();
				responseMap.put(key, value);
			}
			String contentLength = responseMap.get("ContentLength");
			if(contentLength!=null){
				// A negative length, or one larger than the whole message, throws IOException,
				// which the outer catch turns into -1.
				int length = Integer.parseInt(contentLength);
				if (length < 0 || length > msg.length) {
					throw new IOException("invalid content length: " + length);
				}
				content=new char[length];
				// Reads the body as chars from the same reader, continuing just after the blank
				// line.
				br.read(content);
			}
			Configuration conf=null;
			if(content!=null) {
				conf = new GenericConfiguration();
                // The chars are turned back into bytes with the platform default charset before
                // the configuration parses them.
                conf.read(new ByteArrayInputStream( new String(content).getBytes()));
			}
			
			// For example, "Command: ExecuteFinished" selects onExecuteFinished; with no Command
			// header the name becomes "onnull", and the lookup below fails.
			String functionName="on"+responseMap.get("Command");
			// A missing or non-numeric ID throws NumberFormatException, caught by the outer catch,
			// so the method returns -1.
			int id=Integer.parseInt(responseMap.get("ID"));
			
			log.info("ForkedClientController::Handler::handRead() read content,  Command: "+functionName+", id:"+id+", conf : "+conf);
			
			try{
				// dispatch to the public on<Command> handler of the controller
				Method method = controller.getClass().getMethod(functionName, Integer.TYPE, Configuration.class, SocketChannel.class, Envelope.class);
				log.info("ForkedClientController::handleRead() method is: "+method.getName());
				method.invoke(controller,id, conf, sc, channelEnv);
			} catch(Exception e){
				log.error("bed command: "+functionName+", id is: "+id+" configuration is:\n"+conf, e);
			}
			
			
			} catch (Exception e) {
				log.error("read error: ", e);
				return -1;
			}
		    return 0;
	    }
	     public int handleConnection(SelectableChannel sc, Object channelObj, Reactor rc) {
	    	 throw new UnsupportedOperationException();
	     }
		 /**
		  * Flushes queued output through the envelope and returns its result; any Throwable is
		  * logged and returns -1.
		  */
		 public int handleWrite(SelectableChannel sc, Object channelObj, Reactor rc) {
	    	int ret;
		 	try {
		 		Envelope channelEnv = (Envelope) channelObj;
		 		ret= channelEnv.realsend();
		 	} catch (Throwable e) {
		 		log.error("write error: ", e);
		 		return -1;
		 	}
		 	return ret;
		 }
	
	}
	/**
	 * Source of new client ids; onReConnection moves it past ids that reconnecting children
	 * report.
	 */
	private SynchronizedVariableInteger usedExecutePlatformID = new SynchronizedVariableInteger(0);
	private Reactor reactor = null;
	private ServerSocketChannel ssc = null;
	private Thread reactorThread = null;
	/**
	 * Configurations waiting to be sent to a newly started child; onConnection removes each entry
	 * once it is used.
	 */
	protected Map<Integer,Configuration> configurationMap = Collections.synchronizedMap(new HashMap<Integer,Configuration>());
	protected Map<Integer,SocketChannel> channelMap = Collections.synchronizedMap(new HashMap<Integer,SocketChannel>());
	protected Map<Integer,Object> objectMap = Collections.synchronizedMap(new HashMap<Integer,Object>());
	protected Map<Integer,Envelope> envelopeMap = Collections.synchronizedMap(new HashMap<Integer,Envelope>());

	/**
	 * Client name to id; startClient refuses a name that is already present.
	 */
	protected Map<String,Integer> objectNameMap = Collections.synchronizedMap(new HashMap<String,Integer>());
	/**
	 * Reverse lookup from a child's channel to its id, used when a close event carries no id.
	 */
	protected Map<SocketChannel,Integer> idMap = Collections.synchronizedMap(new HashMap<SocketChannel,Integer>());

	private String host = null;
	private int port = 0;
	
	/**
	 * Sends this class's log output to standard error at INFO level through a simple layout.
	 */
	static
	{
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		((ConsoleAppender) appender).setWriter(new OutputStreamWriter(System.err));
		log.addAppender(appender);
		log.setLevel(Level.INFO);
	}
	
	/**
	 * Binds the non-blocking listening socket and registers it for accepts before starting the
	 * reactor thread, so no connection arrives before the accept handler exists.
	 */
	protected ForkedClientController( String host, int port ) {
		this.host = host;
		this.port = port;
		reactor = new Reactor();
		try{
			// A failure to open the reactor is ignored here.
			reactor.open();
		}catch(IOException e){
		}
		try {
			ssc = ServerSocketChannel.open();
			ssc.configureBlocking( false );
			ServerSocket ss = ssc.socket();
			ss.bind( new InetSocketAddress( host, port ) );
			reactor.register( ssc, new ForkedClientControllerEventHandler(this), SelectionKey.OP_ACCEPT);
		} catch( IOException e1 ) {
			// A bind or registration failure makes the constructor throw
			// ExceptionInInitializerError.
			throw new ExceptionInInitializerError( e1 );
		}
		
		reactorThread = new Thread("combination course controller reactor thread"){
			@Override
			public void run() {
			    reactor.startEventLoop();
			}
		};
		reactorThread.start();
		log.info("combination course controller is start, host is: "+host+", port is: "+port);
	}
	/**
	 * Stops the event loop and waits for the reactor thread to end before closing the listening
	 * socket.
	 */
	public void close() {
		reactor.endEventLoop();
		try {
			reactorThread.join();
			// If the join is interrupted, the listening socket is left open, because the close is
			// in the same try.
			ssc.close();
		} catch( InterruptedException e ) {
		} catch( IOException ioe ) { }
		
	}

	/**
	 * Synchronized so that the duplicate-name check and the id assignment are not interleaved with
	 * another startClient call; it returns false for a name already started, and otherwise returns
	 * the result of launching the child.
	 */
	public synchronized boolean startClient(String path,Object object, Configuration objectConfiguration ) {
		String objectName=getClientName(object);
		if(objectNameMap.containsKey(objectName)){
			log.error("the combination course is already started, name is: "+objectName);
			return false;
		}
		int id=usedExecutePlatformID.inc().intValue();
		log.info("will start a combination course, name is: "+objectName+", id is: "+id);
		objectMap.put(id, object);
		configurationMap.put(id, objectConfiguration);
		objectNameMap.put(objectName, id);
		return startExecutePlatform_i( path, id );
		
	}
	/**
	 * Launches the child and returns false only if starting it throws; for example, path "run -v",
	 * host "hostA", port 9000 and id 4 give the arguments run, -v, hostA, 9000, 4.
	 */
	protected boolean startExecutePlatform_i( String path, int id ) {
		try{
			log.info("will exec: "+path+" "+host +" "+port+" "+id);
			// the command is split at white space as Runtime.exec splits it; the child writes to this
			// program's output and error, so no pipe fills up, and its input is closed
			new ProcessBuilder((path+" "+host +" "+port+" "+id).trim().split("\\s+"))
					.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT)
					.start().getOutputStream().close();
		}catch(IOException e){
			log.error("exec error: "+path+" "+host +" "+port+" "+id, e);
			return false;
		}
		log.info("exec successed: "+path+" "+host +" "+port+" "+id);
		return true;    	
	}
	
	protected abstract Configuration generateBaseConfiguration();
	
	/**
	 * Handles a child's request for the base configuration: it records the child's channel,
	 * envelope and id, then replies with a ReplyConfig message.
	 */
	public void onRequestConfig(int id, Configuration conf, SocketChannel sc, Envelope envelope) {
		log.info("on request config, id is: "+id+", socket channel is: "+sc);
		channelMap.put(id, sc);
		envelopeMap.put(id, envelope);
		idMap.put(sc, id);
		
		// The configuration received from the child is discarded and replaced by the subclass's
		// base configuration.
		conf = generateBaseConfiguration();
		if(conf==null){
    		log.error("generic configuration error");
    		return;
    	}
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
        	// This first write only measures the body length, so both writes must produce the same
        	// bytes for the header to match the body.
        	conf.write(baos);
		} catch (IOException e) {
			log.error("write configuration to byte array output stream error", e);
			return;
		}
		byte[] content = baos.toByteArray();
        int length=content.length;
        
        baos = new ByteArrayOutputStream();
        try {
        	baos.write("Command: ReplyConfig\r\n".getBytes());
        	baos.write(("ID: "+id+"\r\n").getBytes());
        	// For example, a 12-byte body gives "Command: ReplyConfig", "ID: 4", "ContentLength:
        	// 12", then an empty line, then the 12 bytes, each line ending in CRLF.
        	baos.write(("ContentLength: "+length+"\r\n\r\n").getBytes());
        	conf.write(baos);
		} catch (IOException e) {
			log.error("write configuration to byte array output stream error", e);
			return;
		}
		content = baos.toByteArray();
		try {
			envelope.send(content);
		} catch (Exception e) {
			log.error("connection error, ", e);
		}
   
        log.info("on connection successed, id is: "+id+", socket channel is: "+sc);
		
	}
	
	/**
	 * Replies with the configuration that startClient stored for this id, framed as a
	 * ReplyConnection message.
	 */
	public void onConnection(int id, Configuration conf, SocketChannel sc, Envelope envelope) {
		log.info("on connection, id is: "+id+", socket channel is: "+sc);
		try {
			conf = configurationMap.get(id);
			if(conf==null){
				log.error("the id: "+id+" in configuration map is not exist!");
	    		return;
	    	}
			
			log.info("ForkedClientController::onConnection() will replay configuration, content : "+conf);
	    	
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        try {
	        	conf.write(baos);
			} catch (IOException e) {
				log.error("write configuration to byte array output stream error", e);
				return;
			}
			byte[] content = baos.toByteArray();
	        int length=content.length;
	        
	        baos = new ByteArrayOutputStream();
	        try {
	        	baos.write("Command: ReplyConnection\r\n".getBytes());
	        	baos.write(("ID: "+id+"\r\n").getBytes());
	        	baos.write(("ContentLength: "+length+"\r\n\r\n").getBytes());
	        	conf.write(baos);
			} catch (IOException e) {
				log.error("write configuration to byte array output stream error", e);
				return;
			}
			content = baos.toByteArray();
			try {
				envelope.send(content);
			} catch (Exception e) {
				log.error("connection error, ", e);
			}
		} finally {
			// Runs on every path, so a second Connection request for the same id finds no entry
			// and sends nothing.
			configurationMap.remove(id);
		}

        log.info("on connection successed, id is: "+id+", socket channel is: "+sc);
		
	}
	protected abstract Object generateClientByConfigurationFromClient(Configuration conf);
	protected abstract String getClientName(Object object);
	/**
	 * Re-registers a child that reports an existing id: it rebuilds the client object from the
	 * configuration the child sends and maps its id, name, channel and envelope again.
	 */
	public void onReConnection(int id, Configuration conf, SocketChannel sc, Envelope envelope) {
		// For example, if the counter is 3 and the child reports id 5, the counter becomes 6.
		if(usedExecutePlatformID.intValue()<=id) usedExecutePlatformID.setValue(id+1);
		Object combinationCourse = generateClientByConfigurationFromClient(conf);
		objectMap.put(id, combinationCourse);
		envelopeMap.put(id, envelope);
		idMap.put(sc, id);

		objectNameMap.put(getClientName(combinationCourse), id);
		try {
			// Closes the channel previously mapped to this id; any failure, including there being
			// no earlier channel, is ignored.
			channelMap.put(id, sc).close();
		} catch (Throwable ex) { 
		}
		
	}
	protected abstract void clientExecuteFinished(Object object, Configuration conf);
	/**
	 * Called both by a child's ExecuteFinished command and by handleClose with id -1; it reports
	 * the client object to the subclass, then unregisters the channel from the reactor.
	 */
	public void onExecuteFinished(int id, Configuration conf, SocketChannel sc, Envelope envelope) {
		if(id==-1){
			id=idMap.get(sc)==null? -1 : idMap.get(sc);
		}
		if(id==-1){
			log.error("can't find id in id map");
			return;
		}
		clientExecuteFinished(objectMap.get(id), conf);
        
		reactor.unregister(sc, true);
		
		log.info("execute finished, id is: "+id);

	}
	protected abstract void clientStatusChanged(Object object, Configuration conf);
	/**
	 * Passes a status update received from the child to the subclass, together with the client
	 * object mapped to the id.
	 */
	public void onChangeStatus(int id, Configuration conf, SocketChannel sc, Envelope envelope) {
		log.info("onChangeStatus() id is: "+id+", configuration is: \n"+conf);
		clientStatusChanged(objectMap.get(id), conf);
	}
	/**
	 * Sends an UpdateClient message carrying the given configuration to the child registered under
	 * the given name, with the same header framing as the replies.
	 */
	public void notifyClientToChangeConfiguration(String name, Configuration conf) {
		Integer id = objectNameMap.get(name);
		if(id==null){
			log.error("the name: "+name+" in course name map is not exist!");
    		return;
    	}
		
		// channelMap is filled only by onRequestConfig and onReConnection, so a child that has
		// done neither is reported as missing here.
		SocketChannel sc = channelMap.get(id);
    	if(sc==null){
    		log.error("the id: "+id+" in channel map is not exist!");
    		return;
    	}
    	Object combinationCourse = objectMap.get(id);
    	if(combinationCourse==null){
    		log.error("the id: "+id+" in course map is not exist!");
    		return;
    	}
    	
    	
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
        	conf.write(baos);
		} catch (IOException e) {
			log.error("write configuration to byte array output stream error", e);
			return;
		}
		byte[] content = baos.toByteArray();
        int length=content.length;
        
        baos = new ByteArrayOutputStream();
        try {
        	log.info( "ForkedClientController::notifyClientChangeConf(): Command: UpdateClient\r\n");
			log.info( "ID: "+id+"\r\n");
			log.info( "ContentLength: "+length+"\r\n\r\n");
			log.info( "Configrugation:\r\n"+conf);
        	
			baos.write("Command: UpdateClient\r\n".getBytes());
        	baos.write(("ID: "+id+"\r\n").getBytes());
        	baos.write(("ContentLength: "+length+"\r\n\r\n").getBytes());
        	conf.write(baos);
		} catch (IOException e) {
			log.error("write configuration to byte array output stream error", e);
			return;
		}
		content = baos.toByteArray();
		try {
			// The reply goes through the envelope stored for the id, not directly through the
			// channel looked up above.
			envelopeMap.get(id).send(content);
		} catch (Exception e) {
			log.error("connection error, ", e);
		}
		
	}
}
