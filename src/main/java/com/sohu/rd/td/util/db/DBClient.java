/*
 * Wraps one JDBC Connection, opened with serializable isolation when the object is built, and
 * serves it to ConnectionPool through the hooks the factory calls. activate and passivate clear
 * warnings, validate reports whether the connection is open, and destroy closes it. executeUpdate
 * and executeQuery retry a failed statement up to six times and reopen the connection through
 * reConnect when the failure looks like a lost link, while execute runs only once. returnSelf
 * turns auto-commit back on and gives the client back to the pool it came from.
 */
package com.sohu.rd.td.util.db;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public class DBClient {

	/**
	 * Replaced by connect on every reconnect and set to null by destroy. Each statement method
	 * reads it directly.
	 */
	private Connection conn = null;

	/**
	 * Holds the statement of the executeQuery call in progress and is reset to null before and
	 * after each attempt.
	 */
	private PreparedStatement statment = null;

	private final ConnectionPool connectionPool;

	private final String connectString;

	private final String driverName;
	
	private final String username;
	
	private final String password;

	private static Logger log = Logger.getLogger(DBClient.class.getName());

	static {
		// Only errors reach standard error, so the debug calls in connect and reConnect produce
		// nothing at this level.
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		((ConsoleAppender) appender).setWriter(new OutputStreamWriter(System.err));
		log.addAppender(appender);
		log.setLevel(Level.ERROR);
	}

	public DBClient(String connectString, String driverName,
			ConnectionPool connectionPool) throws SQLException, ClassNotFoundException {
		// Null credentials make connect look for the user and password in the connect string
		// instead.
		this(connectString, driverName, null, null, connectionPool);
	}

	public DBClient(String connectString, String driverName, String username, String password,
			ConnectionPool connectionPool) throws SQLException, ClassNotFoundException {
		this.connectString = connectString;
		
		this.driverName = driverName;

		this.username = username;
		
		this.password = password;
		
		this.connectionPool = connectionPool;
		
		connect();
	}
	
	public void returnSelf() {
		try {
			// Auto-commit is switched back on so the next borrower does not inherit an open
			// transaction. Any failure here or in the return is swallowed, and the client then
			// stays out of the pool.
			getConnection().setAutoCommit(true);
			connectionPool.returnClient(this);
		} catch (Exception e) {
		}
	}

	private void connect() throws SQLException, ClassNotFoundException {
		log.debug("connect()");
		Class.forName(driverName);
		// This branch runs when either value is missing, and then both values come only from the
		// connect string, because the local password shadows the field.
		if (username == null || password == null) {
			// take user and password out of the connect string's query parameters
			String user = null;
			String password = null;
			String finalConnectString = connectString;
			String baseConnectString = null;
			boolean changed = false;
			// Example: "base?user=u&password=p&ssl=1" gives user u, password p and the string
			// "base?ssl=1". With no "?" or more than one, parts.length is not 2, so the string is
			// used unchanged with null credentials.
			String[] parts = finalConnectString.split("\\?");
			if (parts.length == 2) {
				baseConnectString = parts[0];
				String[] params = parts[1].split("&");
				boolean first = true;
				for (String entry : params) {
					String[] pair = entry.split("=");
					boolean isTarget = false;
					// An entry without exactly one "=", such as "flag" or "a=b=c", is never taken
					// as a credential and is copied through as it is.
					if (pair.length == 2) {
						if (pair[0].equals("user")) {
							user = pair[1];
							changed = true;
							isTarget = true;
						}
						if (pair[0].equals("password")) {
							password = pair[1];
							changed = true;
							isTarget = true;
						}
					}
					if (!isTarget) {
						// The first kept parameter is joined with "?" and later ones with "&", so
						// removed credentials leave no stray separators.
						if (first) {
							baseConnectString = baseConnectString + "?" + entry;
						} else {
							baseConnectString = baseConnectString + "&" + entry;
						}
						first = false;
					}
				}
			}
			// Without a user or password parameter, the string is left exactly as given, query
			// included.
			if(changed)
				finalConnectString = baseConnectString;
			
			conn = DriverManager.getConnection(finalConnectString, user, password);
		} else {
			conn = DriverManager
					.getConnection(connectString, username, password);
		}

		conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
	}

	public void activate() {
		try {
			conn.clearWarnings();
		} catch (SQLException e) {
			log.error("activate error!", e);
		}
	}

	/**
	 * The close error is only logged, and conn is nulled even when close fails.
	 */
	public void destroy() {
		try {
			conn.close();
		} catch (SQLException e) {
			log.error("destroy error!", e);
		}

		conn = null;
	}
	
	/**
	 * Errors are only logged, so after a failed reconnect conn may be left closed. A connection
	 * that is already closed or broken still gets a new one.
	 */
	public void reConnect() {
		log.debug("reConnect()");
		try {
			try {
				conn.clearWarnings();
				if (!(conn.isClosed()))
					conn.close();
			} catch (SQLException e) {
				log.error("close before reConnect error!", e);
			}
			connect();
		} catch (Exception e) {
			log.error("reConnect error!", e);
		}
	}
	
	public void passivate() {
		try {
			conn.clearWarnings();
		} catch (SQLException e) {
			log.error("passivate error!", e);
		}
	}

	/**
	 * The pool calls this on borrow and on return. It checks only isClosed, so nothing is sent to
	 * the server.
	 */
	public boolean validate() {
		try {
			return !conn.isClosed();
		} catch (SQLException e) {
			log.error("validate error!", e);
			return false;
		}
	}

	public Connection getConnection() {
		return conn;
	}

	public int executeUpdate(String sql) {
		return executeUpdate(sql, null);
	}


	/**
	 * Tries the statement up to 6 times. A reconnect happens only for a "Server shutdown in
	 * progress" SQLException or a lost connection (a SocketException, or an SQLException of
	 * SQLState class 08); other errors are retried on the same connection. Returns 0 when every
	 * attempt fails.
	 */
	public int executeUpdate(String sql, List<Number> autoGeneratedKeys) {
		int ret = 0, iTry;
		// ret keeps the count from the one successful attempt. The break leaves iTry below 6, so
		// the give-up log below fires only after six failures.
		for (iTry = 0; iTry < 6; iTry++) {
			try {
				Statement stmt = null;
				ResultSet rs = null;
				try {
					stmt = conn.createStatement();
					// When a list is given, each generated key is read from column 1 as an int and
					// appended. The list is not cleared first, so entries already in it stay.
					if(autoGeneratedKeys != null){
						ret = stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS); 
					
						rs = stmt.getGeneratedKeys();
						rs.getMetaData();
						// This moves a scrollable cursor to the end and back to before the first
						// row, so the loop reads every key from the start; a forward-only one is
						// there already, and scrolling it would throw after the insert ran.
						if (rs.getType() != ResultSet.TYPE_FORWARD_ONLY) {
							rs.afterLast();
							rs.previous();
							rs.beforeFirst();
						}
						while (rs.next()) {
							autoGeneratedKeys.add(new Integer(rs.getInt(1)));
						}
					} else {
						ret = stmt.executeUpdate(sql, Statement.NO_GENERATED_KEYS); 
					}
					
					break;
				} finally {
					// Result set and statement are closed before the next attempt or the return.
					// Close errors are logged and do not count as a failed attempt.
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException sqlEx) {
							log.error("when rs.close(): ", sqlEx);
						}
						rs = null;
					}
					if (stmt != null) {
						try {
							stmt.close();
						} catch (SQLException sqlEx) {
							log.error("when stmt.close(): ", sqlEx);
						}
						stmt = null;
					}
				}
			} catch (Exception ex) {
				log.error("when stmt.executeUpdate: ", ex);
				if ((ex instanceof SQLException && "Server shutdown in progress".equals(
						ex.getMessage()))
						|| (ex instanceof SocketException) || isConnectionLost(ex)) {
					try {
						// reConnect catches its own errors, so a failed reconnect still uses up
						// the attempt and the loop tries again.
						reConnect();
					} catch (Exception ex2) {
						log.error(ex2);
					}
				}
			}
		}
		if (iTry >= 6)
			log.error("executeQuery() reTry excess. give up. SQL: " + sql);
		
		return ret;
	}

	/**
	 * JDBC drivers report a lost link as an SQLException of SQLState class 08 (connection
	 * exception), the socket error only as its cause.
	 */
	private static boolean isConnectionLost(Exception ex) {
		// For example, SQLState 08S01 counts as lost, while 42000 or a null state does not.
		return ex instanceof SQLException && ((SQLException) ex).getSQLState() != null
				&& ((SQLException) ex).getSQLState().startsWith("08");
	}

	/**
	 * Reads the whole result into a ResultTable of column names, column classes and one Object[]
	 * per row, retrying like executeUpdate. Returns null when all six attempts fail.
	 */
	public ResultTable executeQuery(String sql) {
		ResultTable rt = null;
		String[] column = null;
		Class[] type = null;
		int iTry;
		for (iTry = 0; iTry < 6; iTry++) {
			try {
				statment = null;
				ResultSet rs = null;
				ResultSetMetaData rsmd = null;
				try {
					statment = conn.prepareStatement(sql);
					rs = statment.executeQuery();
					rsmd = rs.getMetaData();
					int col_count = rsmd.getColumnCount();
					List<Object[]> objectArrayList = new LinkedList<Object[]>();
					column = new String[col_count];
					type = new Class[col_count];
					for (int i = 1; i <= col_count; ++i) {
						column[i - 1] = rsmd.getColumnName(i);
					}
					for (int i = 1; i <= col_count; i++) {
						// Column classes are loaded by the name the driver reports, so a name the
						// JVM cannot load fails the attempt and it is retried.
						type[i - 1] = Class.forName(rsmd.getColumnClassName(i));
					}
					while (rs.next()) {
						Object[] objects = new Object[col_count];
						for (int i = 1; i <= col_count; i++) {
							Object obj = rs.getObject(i);
							// byte[] values are handed out as Blob
							if((obj != null) && (obj.getClass().getName().equals("[B"))) {
								objects[i - 1] = rs.getBlob(i);
							}else {
								objects[i - 1] = obj;
							}
						}
						objectArrayList.add(objects);
					}
					rt = new ResultTable();
					rt.setColumnName(column);
					// Rows keep their query order. With no rows, the table gets an empty array
					// rather than null.
					rt.setResultObject(objectArrayList.toArray(new Object[0][0]));
					rt.setColumnType(type);
					break;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException sqlEx) {
							log.error("when rs.close(): ", sqlEx);
						}
						rs = null;
					}
					if (statment != null) {
						try {
							statment.close();
						} catch (SQLException sqlEx) {
							log.error("when stmt.close(): ", sqlEx);
						}
						statment = null;
					}
				}
			} catch (Exception ex) {
				log.error("when stmt.executeQuery: ", ex);
				if ((ex instanceof SQLException && "Server shutdown in progress".equals(
						ex.getMessage()))
						|| (ex instanceof SocketException) || isConnectionLost(ex)) {
					try {
						reConnect();
					} catch (Exception ex2) {
						log.error(ex2);
					}
				}
			}
		}
		if (iTry >= 6)
			log.error("executeQuery() reTry excess. give up. SQL: " + sql);
		return rt;
	}
	
	/**
	 * Runs once with no retry; it returns false both on error and when the statement gives no
	 * result set. The statement is closed afterwards.
	 */
	public boolean execute(String sql) {
		boolean s = false;
		try (Statement stmt = conn.createStatement()) {
			s = stmt.execute(sql);
		} catch (SQLException e) {
			log.error("when execute: ", e);
		}
		return s;
	}
	
	/**
	 * Reads, in one call, as many bytes as available() reports and decodes them with the platform
	 * default charset. Any exception, including the one from the null stream of an SQL NULL value,
	 * makes it return null.
	 */
	public static String getString(int index, ResultSet rs){
		try{
			InputStream in = rs.getBinaryStream(index);
			int avail = in.available();
			byte[] b = new byte[avail];
			in.read(b, 0, avail);
			in.close();
			return new String(b);
		}catch (Exception ex){
		}
		return null;
	}
	
	/**
	 * Errors from setString are printed and swallowed, so the caller gets no sign that the
	 * parameter was not set.
	 */
	public static void setString(int index, PreparedStatement ps, String value) {
		try{
			ps.setString(index, value);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
}
