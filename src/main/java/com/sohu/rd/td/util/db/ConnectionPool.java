/*
 * Holds JDBC connection settings and a commons-pool GenericObjectPool of DBClient objects. The
 * pool's ConnectionFactory reads those settings back from this object whenever it opens a
 * connection. Callers borrow a client, use it, and give it back with returnClient, and the pool
 * checks each client on borrow and on return and evicts idle ones in the background. Settings may
 * be filled in after construction, as with getInstance, provided that happens before the first
 * borrow. The tuning getters and setters pass straight through to the underlying pool.
 */
package com.sohu.rd.td.util.db;

import java.io.FileWriter;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public final class ConnectionPool {
	protected static Logger connectionPoolLogger = Logger.getLogger("ConnectionPool");
	
	private String connectString = null;

	private String driverName = null;
	
	private String username = null;
	
	private String password = null;

	/**
	 * Always the GenericObjectPool built in init, which is what makes the casts in the tuning
	 * accessors hold.
	 */
	private ObjectPool pool = null;

	private static ConnectionPool instance = null;

	static {
		// Sends this logger's output to connection_pool.log in the working directory. If the file
		// cannot be opened, the stack trace is printed and the appender is added anyway.
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		appender.setName("ConsolAppender");
		((ConsoleAppender)appender).setLayout(layout);
		try {
			((ConsoleAppender) appender).setWriter(new FileWriter(
					"connection_pool.log"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		connectionPoolLogger.addAppender(appender);
		// With the level OFF, none of the debug calls below produce output until the level is
		// changed.
		connectionPoolLogger.setLevel(Level.OFF);
	}

	/**
	 * Lazy singleton, made once under the class lock. The instance built here has no connect
	 * string or driver until the setters run.
	 */
	public static synchronized ConnectionPool getInstance() {
		if (instance == null) {
			instance = new ConnectionPool();
		}
		
		return instance;
	}

	public ConnectionPool(String connectString, String driverName) {
		this.connectString = connectString;

		this.driverName = driverName;

		init();
	}

	/**
	 * Leaves all four settings null, so they must be set before borrowClient opens a connection.
	 */
	public ConnectionPool() {
		init();
	}
	
	private void init() {
		GenericObjectPool.Config poolConfig = new GenericObjectPool.Config();

		// At most 64 clients can be out at once. With maxWait -1 and the default
		// block-when-exhausted action, the 65th borrower waits with no time limit.
		poolConfig.maxActive = 64;
		
		poolConfig.maxWait = -1;
		
		// 是否在从pool里取出对象的时候进行检测
		poolConfig.testOnBorrow = true;
		
		// 是否在归还对象到pool的时候进行检测
		poolConfig.testOnReturn = true;
		
		// 对象被闲置idle 达到“一定时间”的时候，就要被拿去检测是否还有效
		poolConfig.minEvictableIdleTimeMillis = 600000;
		
		// 把pool里的对象拿出来进行一次检测，哪些是不符合的
		// 把它踢出pool
		poolConfig.numTestsPerEvictionRun = 4;
		// Every 300000 ms (5 minutes) the evictor looks at up to 4 idle clients and drops those
		// idle for 600000 ms (10 minutes) or more.
		poolConfig.timeBetweenEvictionRunsMillis = 300000;

		// Passing this before pool is assigned works because the factory calls back into the
		// getters only when a client is created.
		ConnectionFactory factory = new ConnectionFactory(this);
		
		pool = new GenericObjectPool(factory, poolConfig);
	}

	public void close() throws Exception {
		pool.close();
	}

	public DBClient borrowClient() throws Exception {
		// Because testOnBorrow is set, a client whose validate returns false is destroyed rather
		// than handed out.
		DBClient client =  (DBClient) pool.borrowObject();
		
		// the exception only carries the caller's stack trace into the debug log
		try {
			throw new Exception();
		} catch (Exception e) {
			connectionPoolLogger.debug("someone borrow client, client code is: " + 
				client.hashCode(), e);
		}
		
		return client;
	}

	public void returnClient(DBClient client) throws Exception {
		// A null client is ignored. Because testOnReturn is set, a returned client that fails
		// validate is destroyed instead of kept idle.
		if (client != null) {
			connectionPoolLogger.debug("some one return client, client code is: " + client.hashCode());
			
			pool.returnObject(client);
		}
	}

	public int getMaxConnections() {
		return ((GenericObjectPool) pool).getMaxActive();
	}

	public long getPoolTimeOutMillseconds() {
		return ((GenericObjectPool) pool).getMaxWait();
	}

	public synchronized long getMinEvictableIdleTimeMillis() {
		return ((GenericObjectPool) pool).getMinEvictableIdleTimeMillis();
	}

	public synchronized int getNumTestsPerEvictionRun() {
		return ((GenericObjectPool) pool).getNumTestsPerEvictionRun();
	}

	public synchronized long getTimeBetweenEvictionRunsMillis() {
		return ((GenericObjectPool) pool).getTimeBetweenEvictionRunsMillis();
	}

	public void setMaxConnections(int maxActive) {
		((GenericObjectPool) pool).setMaxActive(maxActive);
	}

	public void setPoolTimeOutMillseconds(long maxWait) {
		((GenericObjectPool) pool).setMaxWait(maxWait);
	}

	public synchronized void setMinEvictableIdleTimeMillis(
			long minEvictableIdleTimeMillis) {
		((GenericObjectPool) pool)
				.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
	}

	public synchronized void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
		((GenericObjectPool) pool)
				.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
	}

	public synchronized void setTimeBetweenEvictionRunsMillis(
			long timeBetweenEvictionRunsMillis) {
		((GenericObjectPool) pool)
				.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
	}

	public String getConnectString() {
		return connectString;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setConnectString(String connectString) {
		this.connectString = connectString;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
