/*
 * Keeps arbitrary Java objects in a database table, serialized into a binary data column and keyed
 * by execute_time plus the parameter text and its md5. Every operation gets its client the same
 * way: from the pool when one was given at construction, otherwise from the DBClient argument.
 * Pooled clients are handed back in finally, while a caller's client is left open. The short
 * overloads pass a null client, so they only reach the database when a pool exists. Failures are
 * logged and turned into null, -1 or a plain return rather than thrown.
 */
package com.sohu.rd.td.util.cache;

import com.sohu.rd.td.util.db.ConnectionPool;
import com.sohu.rd.td.util.db.DBClient;
import com.sohu.rd.td.util.reference.Triple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public class GenericObjectDBCache implements Cache{
	/**
	 * Shared by all instances; the static block attaches a console appender that writes
	 * SimpleLayout lines to standard error.
	 */
	private static Logger log;
	/**
	 * Concatenated into every statement, since an identifier cannot be a bound parameter. The
	 * table needs data, execute_time, update_time, parameter and parameter_md5 columns.
	 */
	private String tableName = null;
	/**
	 * Null means each call must pass its own DBClient.
	 */
	private ConnectionPool connectionPool = null;
	static {
		log = Logger.getLogger(GenericObjectDBCache.class.getName());
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		
		((ConsoleAppender) appender).setWriter(new OutputStreamWriter(System.err));

		log.addAppender(appender);
		
	}
	
	/**
	 * Pooled mode: every call borrows and returns a client, and any DBClient argument is ignored.
	 */
	public GenericObjectDBCache(ConnectionPool dbpool, String tableName) {
		connectionPool = dbpool;
		this.tableName = tableName;
	}
	/**
	 * Client mode: only the overloads that take a DBClient can reach the database.
	 */
	public GenericObjectDBCache(String tableName) {
		connectionPool = null;
		this.tableName = tableName;
	}
	
	public Triple<Object,Long,Long> query(String executeTime, String parameter){
		return query(executeTime, parameter, null);
	}

	/*
	Triple<x,y,z>
	1. x是 执行结果
	2. y是 数据入库时间
	3. z是 查询时刻DB的时间
	*/
	public Triple<Object,Long,Long> query(String executeTime, String parameter, DBClient dbClient)
	{
		log.debug("query() ");
		DBClient client = dbClient;
		PreparedStatement statement = null;
		try {
			// A pool, when present, wins over the argument.
			client = (connectionPool == null ?  dbClient : connectionPool.borrowClient());
			if (client == null)
				return null;
			try {
				Connection conn = client.getConnection();
				//严禁使用Select *
				String prepare = "select data, UNIX_TIMESTAMP(update_time), UNIX_TIMESTAMP(current_timestamp) from " + tableName + " where " + tableName + ".execute_time = ? and parameter_md5 = md5(?) and parameter = ?";
				statement = conn.prepareStatement(prepare);
				// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form. Anything else, or
				// null, throws IllegalArgumentException, which is logged and yields null.
				statement.setTimestamp(1,
						Timestamp.valueOf(executeTime));
				statement.setString(2, parameter);
				statement.setString(3, parameter);
				ResultSet rs = statement.executeQuery();
				// Only the first matching row is read; no match falls through to return null.
				if (rs.next()) {
					// Reverses the ObjectOutputStream encoding written by update. A class missing
					// from the classpath throws, and the call ends in null.
					ObjectInputStream ois = new ObjectInputStream(rs.getBinaryStream(1));
					Object ret = ois.readObject();
					//blob的类型为二进制流，需要反序列化
					ois.close();
					Long updateTime = rs.getLong(2);
					Long currentTime = rs.getLong(3);
					Triple<Object,Long,Long> rst = new Triple<Object,Long,Long>(ret, updateTime, currentTime);
					return rst;
				}
				
			} catch (Exception e) {
				log.error("query() ", e);
			}
		} catch (Exception e) {
			log.error("query() ", e);
		} finally {
			try {
				if (statement != null)
					statement.close();
			} catch (Exception e) {
				log.error("query() ", e);
			}
			try {
				// Only pooled clients are returned; a caller's client stays theirs to close.
				if (client != null && connectionPool != null) {
					connectionPool.returnClient(client);
					client = null;
				}
			} catch (Exception e) {
				log.error("query() ", e);
			}
		}
		return null;
	}
	
	public int update(String executeTime, String parameter, Object data){
		return update(executeTime, parameter, data, null);
	}
	/*
	parameter : 参数（input）
	data : 执行结果（data）
	execute_time : 执行时间 (date)
	*/
	public int update(String executeTime, String parameter, Object data, DBClient dbClient) {
		
		log.debug("update() ");

		// Checked before borrowing, so bad input never takes a client from the pool.
		if (executeTime == null || parameter == null || data == null) {
			log.error("update() input is null. ");
			return -1;
		}
		DBClient client = dbClient;
		PreparedStatement statement = null;
		ByteArrayInputStream contentStream = null;
		
		try {
			client = (connectionPool == null ?  dbClient : connectionPool.borrowClient());
			if (client == null)
				return -1;

			byte[] buf = null;
			//序列化object对象
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// data must be Serializable; otherwise writeObject throws, the error is logged and -1
			// comes back.
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(data);
			//将序列化的object对象写入二进制流
			buf = out.toByteArray();
			os.close();
			//二进制流加入预处理状态
			contentStream = new ByteArrayInputStream(buf);
			
			Connection conn = client.getConnection();
			//较update语句，REPLACE能避免重复插入的出现,语句结尾勿忘空格
			String prepare ="REPLACE into "+tableName+" set data = ?, execute_time = ?, update_time = current_timestamp, parameter = ?, parameter_md5 = md5(?) ";
			statement = conn.prepareStatement(prepare);
			// available() on a fresh ByteArrayInputStream is the whole buffer length, e.g. 300
			// serialized bytes gives length 300.
			statement.setBinaryStream(1, contentStream, contentStream.available());
			statement.setTimestamp(2, Timestamp.valueOf(executeTime));
			statement.setString(3, parameter);
			statement.setString(4, parameter);
			// Callers see 0 once the statement runs, and -1 for null input, no client or any
			// exception.
			int ret = statement.executeUpdate();
			if (ret > 0)
				return 0;
			else
				return 0;
		} catch (Exception e) {
			log.error("update() ", e);
		} finally {
			try {
				if (contentStream != null)
					contentStream.close();
			} catch (Exception e) {
				log.error("update() ", e);
			}
			try {
				if (statement != null)
					statement.close();
			} catch (Exception e) {
				log.error("update() ", e);
			}
			try {
				if (client != null && connectionPool != null) {
					connectionPool.returnClient(client);
					client = null;
				}
			} catch (Exception e) {
				log.error("update() ", e);
			}
		}
		return -1;
	}
	
	public void remove(String executeTime, String parameter){
		remove(executeTime, parameter, null);
	}
	/*
	parameter : 参数（input）	
	execute_time : 执行时间 (date)
	*/
	public void remove(String executeTime, String parameter, DBClient dbClient) {
		log.debug("remove() ");

		// Logging only: execution continues, and a null executeTime is then rejected by
		// Timestamp.valueOf inside the try.
		if (executeTime == null || parameter == null) {
			log.error("remove() input is null. ");
		}
		DBClient client = dbClient;
		PreparedStatement statement = null;
		try {
			client = (connectionPool == null ?  dbClient : connectionPool.borrowClient());
			if (client == null)
				return;
			try {
				Connection conn = client.getConnection();
				// Same key match as query, so it deletes the rows query would match.
				String prepare = "delete from " + tableName + " where execute_time = ? and parameter_md5 = md5(?) and parameter = ?";
				statement = conn.prepareStatement(prepare);
				statement.setTimestamp(1,
						Timestamp.valueOf(executeTime));
				statement.setString(2, parameter);
				statement.setString(3, parameter);
				statement.executeUpdate();

			} catch (Exception e) {
				log.error("remove() ", e);
			}
		} catch (Exception e) {
			log.error("remove() ", e);
		} finally {
			try {
				if (statement != null)
					statement.close();
			} catch (Exception e) {
				log.error("query() ", e);
			}
			try {
				if (client != null && connectionPool != null) {
					connectionPool.returnClient(client);
					client = null;
				}
			} catch (Exception e) {
				log.error("remove() ", e);
			}
		}
	}
	
	public void clean(){
		clean(null);
	}
	
    public void clean(String executeTime){
    	clean(executeTime, null);
    }

	public void clean(String executeTime, DBClient dbClient) {
		log.debug("clean() ");
		DBClient client = dbClient;
		PreparedStatement statement = null;
		try {
			client = (connectionPool == null ?  dbClient : connectionPool.borrowClient());
			if (client == null)
				return;
			try {
				Connection conn = client.getConnection();
				// Without executeTime this empties the whole table; the no-argument clean takes
				// this path.
				String prepare = "delete from " + tableName;
				if (executeTime != null) {
					prepare = prepare + " where execute_time = ?";
				}
				statement = conn.prepareStatement(prepare);
				if (executeTime != null) {
					// Binds the raw string and leaves its conversion to the database, unlike the
					// Timestamp parsing in query, update and remove.
					statement.setString(1, executeTime);
				}
				statement.executeUpdate();
			}
			catch (Exception e) {
				log.error("clean() ", e);
			}
		} catch (Exception e) {
			log.error("clean() ", e);
		} finally {
			try {
				if (statement != null)
					statement.close();
			} catch (Exception e) {
				log.error("clean() ", e);
			}
			try {
				if (client != null && connectionPool != null) {
					connectionPool.returnClient(client);
					client = null;
				}
			} catch (Exception e) {
				log.error("clean() ", e);
			}
		}
	}

}
