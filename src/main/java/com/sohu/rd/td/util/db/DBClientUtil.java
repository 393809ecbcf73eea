/*
 * Maps Java beans to and from table rows over a connection taken from a DBClient. The write paths
 * (insert, modifyById) and the query path turn a bean's getters into a sorted column-to-value map
 * with generateMapByBean. They render that map as backtick-quoted "`col` = ?" pieces with
 * generateKeyValueStringByMap, then bind values in the same map order so placeholders and
 * parameters line up. The read paths (query, callProcess) execute and pass the result set to
 * generateBeanSetByResultSet, which calls matching setters on new instances of a bean class. Every
 * operation catches its own exceptions, closes its statement, and calls returnSelf on the client
 * only when needReturn is true.
 */
package com.sohu.rd.td.util.db;

import com.sohu.rd.td.util.Utility;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DBClientUtil {
	/**
	 * 包装类型到基本类型的映射
	 */
	private static final Map<Class, Class> classMap = new HashMap<Class, Class>();
	/**
	 * 单件模式
	 */
	private static final DBClientUtil instance = new DBClientUtil();

	static {
		// Used by generateBeanSetByResultSet to try a primitive-typed setter first, e.g. an
		// Integer column looks for setX(int) before setX(Integer).
		classMap.put(Integer.class, Integer.TYPE);
		classMap.put(Long.class, Long.TYPE);
		classMap.put(Float.class, Float.TYPE);
		classMap.put(Double.class, Double.TYPE);
		classMap.put(Character.class, Character.TYPE);
		classMap.put(Byte.class, Byte.TYPE);
		classMap.put(Boolean.class, Boolean.TYPE);
	}

	/**
	 * 取回单件实例
	 * 
	 * @return 返回单件实例化
	 */
	public static DBClientUtil getInstance() {
		return instance;
	}
	
	/**
	 * 返回client
	 * 
	 * @param client
	 */
	public void returnDBClient(DBClient client) {
		client.returnSelf();
	}

	/**
	 * 使用ORM进行插入操作
	 * 
	 * @param table
	 * @param obj
	 * @param client
	 * @param needReturn
	 * @param removeId
	 * @return 成功返回插入记录的自动增值列的值，没有自动增值时返回更新行数；错误返回<code>-1</code>
	 */
	public long insert(String table, Object obj, DBClient client, boolean needReturn, boolean removeId) {
		// Declared outside the try so the finally block can close it on every path.
		PreparedStatement ps = null;
		try {
			Connection con = client.getConnection();
			// The TreeMap keeps keys sorted, and the SQL text and the bind loop both walk this
			// same map, so the placeholder order matches the parameter order.
			Map<String, Object> map = generateMapByBean(obj);
			// Only the exact key "id" is dropped, letting the database assign the auto-increment
			// value.
			if (removeId) {
				map.remove("id");
			}
			StringBuffer sb = new StringBuffer();
			sb.append("insert ignore into `").append(escapeIdentifier(table)).append("` set ");
			String s = generateKeyValueStringByMap(map, ", ", true, true);
			// An empty string means no getter survived filtering; -1 is returned, and the finally
			// block still runs.
			if (s == null || s.length() == 0) {
				return -1;
			}
			sb.append(s);
			// Two deletions strip the trailing ", " separator, e.g. "`a` = ?, `b` = ?, " becomes
			// "`a` = ?, `b` = ?".
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
			// RETURN_GENERATED_KEYS makes the auto-increment value readable through
			// getGeneratedKeys below.
			ps = con.prepareStatement(sb.toString(), Statement.RETURN_GENERATED_KEYS);
			int paramIndex = 1;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				// Null values come from generateMapByBean turning empty strings and MIN_VALUE into
				// null, and are bound as SQL NULL.
				if (entry.getValue() == null) {
					ps.setNull(paramIndex, Types.NULL);
				} else {
					ps.setObject(paramIndex, entry.getValue());
				}
				paramIndex += 1;
			}
			boolean hasRS = false;
			int autoIncKey = 0;
			int tmpUpdateCount = 0;
			int updateCount = 0;
			hasRS = ps.execute();
			ResultSet rs = null;
			rs = ps.getGeneratedKeys();
			if (rs != null && rs.next()) {
				autoIncKey = rs.getInt(1);
			}
			// Drains every result. The loop continues while the current result is a result set or
			// an update count other than -1, and keeps the last update count seen.
			while (hasRS || (tmpUpdateCount = ps.getUpdateCount()) != -1) {
				if (!hasRS) {
					updateCount = tmpUpdateCount;
				}
				hasRS = ps.getMoreResults();
			}
			// With generated key 42 this returns 42. If the row was ignored or the table has no
			// auto-increment column, the key stays 0 and the update count (0 or 1) is returned.
			return autoIncKey == 0 ? updateCount : autoIncKey;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
			}
			if (client != null && needReturn) {
				client.returnSelf();
			}
		}
		// Reached only after an exception was caught and printed.
		return -1;
	}

	/**
	 * 根据外部传入的参数删除数据库记录
	 * 
	 * @param table
	 *            删除的数据库表
	 * @param param
	 *            字段:字段值结构的Map，作为删除的条件
	 * @param client
	 * @param needReturn
	 * @return
	 */
	public boolean removeByFields(String table, Map<String, Object> param, DBClient client, boolean needReturn) {
		// Returns false before the client's connection is touched.
		if (param.size() <= 0) {
			return false;
		}
		PreparedStatement ps = null;
		try {
			Connection con = client.getConnection();
			StringBuffer sb = new StringBuffer().append("delete from `" + escapeIdentifier(table) + "` where ");
			// Null values still get a "?" here because prepared mode is on, and the bind loop
			// below walks param in the same iteration order.
			String s = generateKeyValueStringByMap(param, " and ", true, true);
			if (s == null || s.length() == 0) {
				return false;
			}
			sb.append(s);
			// Removes the trailing " and " (five characters) left by separatorAfterItem = true.
			for (int i = 0; i < " and ".length(); i++) {
				sb.deleteCharAt(sb.length() - 1);
			}

			ps = con.prepareStatement(sb.toString());
			int index = 1;
			for (Map.Entry<String, Object> entry : param.entrySet()) {
				ps.setObject(index, entry.getValue());
				index += 1;
			}
			boolean result = ps.execute();
			// execute returns false when the first result is an update count; true is returned
			// only if at least one row was deleted.
			if (result == false) {
				return ps.getUpdateCount() != 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
			}
			if (client != null && needReturn) {
				client.returnSelf();
			}
		}
		return false;
	}

	/**
	 * 根据<code>id</code>删除数据库记录
	 * 
	 * @param table
	 * @param idColumn
	 * @param id
	 * @param client
	 * @param needReturn
	 * @return
	 */
	public boolean removeById(String table, String idColumn, long id, DBClient client, boolean needReturn) {
		// A plain Statement is used; the long id is written into the SQL as a double-quoted
		// literal, e.g. `id` = "17".
		Statement stmt = null;
		try {
			Connection con = client.getConnection();
			stmt = con.createStatement();
			StringBuilder sb = new StringBuilder();
			sb.append("delete from `").append(escapeIdentifier(table)).append("` where `").append(escapeIdentifier(idColumn)).append("` = \"").append(id)
					.append("\"");
			int row = stmt.executeUpdate(sb.toString());
			return row == 0 ? false : true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
			if (client != null && needReturn) {
				client.returnSelf();
			}
		}
		return false;
	}

	/**
	 * 根据obj更改<code>id = ?</code>记录的字段值
	 * 
	 * @param table
	 * @param idColumn
	 * @param id
	 * @param obj
	 * @param client
	 * @param needReturn
	 * @return
	 */
	public boolean modifyById(String table, String idColumn, long id, Object obj, DBClient client, boolean needReturn) {
		PreparedStatement ps = null;
		try {
			Connection con = client.getConnection();
			Map<String, Object> map = generateMapByBean(obj);
			// The id key is removed so the SET list never includes it; the row is chosen by
			// idColumn instead.
			map.remove("id");
			StringBuffer sb = new StringBuffer();
			sb.append("update `").append(escapeIdentifier(table)).append("`");
			String s = generateKeyValueStringByMap(map, ", ", true, true);
			if (s == null || s.length() == 0) {
				return false;
			}
			sb.append(" set ").append(s);
			sb.deleteCharAt(sb.length() - 1);
			sb.deleteCharAt(sb.length() - 1);
			// Appended after the trailing ", " is stripped, e.g. for age=3 and name="a": update
			// `t` set `age` = ?, `name` = ? where `id` = "5".
			sb.append(" where `").append(escapeIdentifier(idColumn)).append("` = \"").append(id).append("\"");
			ps = con.prepareStatement(sb.toString());
			int paramIndex = 1;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				ps.setObject(paramIndex, entry.getValue());
				paramIndex += 1;
			}
			boolean result = ps.execute();
			if (result == false) {
				return ps.getUpdateCount() != 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
			}
			if (client != null && needReturn) {
				client.returnSelf();
			}
		}
		return false;
	}

	/**
	 * 无排序的查询数据结果
	 * 
	 * @param table
	 *            表的名称
	 * @param obj
	 *            查询的条件样例
	 * @param client
	 *            查询执行的源
	 * @param needReturn
	 * @return 查询结果集
	 */
	public Set<Serializable> query(String table, Object obj, DBClient client, boolean needReturn) {
		return query(table, obj, null, client, needReturn, -1, -1);
	}

	/**
	 * 通过有排序的条件进行查询，不采用分页的方式
	 * 
	 * @param table
	 *            表的名称
	 * @param obj
	 *            查询的条件样例
	 * @param client
	 *            连接数据库的源
	 * @param orderFieldSet
	 *            排序的字段集合
	 * @param needReturn
	 *            是否释放连接线程
	 * @return
	 */
	public Set<Serializable> query(String table, Object obj, SortedSet<String> orderFieldSet, DBClient client,
			boolean needReturn) {
		return query(table, obj, orderFieldSet, client, needReturn, -1, -1);
	}

	/**
	 * 通过有排序的条件进行查询，采用分页的方式获取结果集
	 * 
	 * @param table
	 *            表的名称
	 * @param obj
	 *            查询的条件样例
	 * @param client
	 *            连接数据库的源
	 * @param orderFieldSet
	 *            排序的字段集合
	 * @param needReturn
	 *            是否释放连接线程
	 * @param offset
	 *            limit的第一个参数，-1表示不限制
	 * @param count
	 *            limit的第二个参数，-1表示不使用
	 * @return
	 */
	public Set<Serializable> query(String table, Object obj, SortedSet<String> orderFieldSet, DBClient client,
			boolean needReturn, int offset, int count) {
		PreparedStatement ps = null;
		try {
			Connection con = client.getConnection();
			Map<String, Object> map = generateMapByBean(obj);
			// An empty string or a MIN_VALUE, which generateMapByBean turns into null, leaves the
			// field out of the conditions, as an unset field.
			map.values().removeAll(Collections.singleton(null));
			StringBuffer sb = new StringBuffer();
			sb.append("select * from `").append(escapeIdentifier(table)).append("`");
			// After null values are removed, each "?" has a non-null value to bind; an empty map
			// yields no where clause and selects every row.
			String s = generateKeyValueStringByMap(map, " and ", true, true);
			if (s != null && s.length() != 0) {
				sb.append(" where ").append(s);
				for (int i = 0; i < " and ".length(); i++) {
					sb.deleteCharAt(sb.length() - 1);
				}
			}
			if (orderFieldSet != null && orderFieldSet.size() > 0) {
				// The copy keeps the caller's set unchanged by the remove below and keeps its
				// comparator. Entries are appended unescaped, so a value such as "age desc" passes
				// straight through.
				SortedSet<String> tmpOrderFieldSet = new TreeSet<String>(orderFieldSet);
				sb.append(" order by ");
				sb.append(tmpOrderFieldSet.first());
				tmpOrderFieldSet.remove(tmpOrderFieldSet.first());
				if (tmpOrderFieldSet.size() > 0) {
					Iterator<String> it = tmpOrderFieldSet.iterator();
					while (it.hasNext()) {
						String column = it.next();
						sb.append(", ").append(column);
					}
				}
			}
			// offset 20 with count 10 gives " limit 20, 10"; count -1 gives " limit 20"; offset -1
			// adds no limit.
			if (offset != -1) {
				sb.append(" limit ").append(offset);
				if (count != -1) {
					sb.append(", ").append(count);
				}
			}
			ps = con.prepareStatement(sb.toString());
			int index = 1;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				ps.setObject(index, entry.getValue());
				index += 1;
			}
			if (ps.execute()) {
				// Rows are mapped into new instances of the example object's own class.
				return generateBeanSetByResultSet(ps.getResultSet(), obj.getClass());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
			}
			if (client != null && needReturn) {
				client.returnSelf();
			}
		}
		// null signals an exception or a statement that produced no result set, unlike an empty
		// set for zero rows.
		return null;
	}

	/**
	 * 由查询的结果集生成Java对象
	 * 
	 * @param rs
	 * @param beanClass
	 * @return
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public Set<Serializable> generateBeanSetByResultSet(ResultSet rs, Class beanClass) throws SQLException,
			ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Column names and their Java classes are read once from metadata; Class.forName loads
		// each class named by getColumnClassName.
		ResultSetMetaData rsMeta = rs.getMetaData();
		Map<String, Class> columnMap = new LinkedHashMap<String, Class>();
		for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
			columnMap.put(rsMeta.getColumnName(i), Class.forName(rsMeta.getColumnClassName(i)));
		}
		// The LinkedHashSet keeps row order; rows collapse only if the bean's equals and hashCode
		// treat them as equal.
		Set<Serializable> set = new LinkedHashSet<Serializable>();
		while (rs.next()) {
			// The bean class needs an accessible no-argument constructor and must implement
			// Serializable, or the exception leaves this method.
			Serializable beanObj = (Serializable) beanClass.newInstance();
			for (Map.Entry<String, Class> entry : columnMap.entrySet()) {
				Method m = null;
				// A SQL NULL skips the setter, leaving the bean's default value.
				Object obj = rs.getObject(entry.getKey());
				if (obj == null) {
					continue;
				}
				try {
					// e.g. column user_name becomes userName, so the setter looked up is
					// setUserName.
					String fieldName = convert2JavaName(entry.getKey());
					Class c = classMap.get(entry.getValue());
					boolean needConvertToString = false;
					if (c != null) {
						try {
							m = beanClass.getMethod("set" + Utility.toUpperCaseFirst(fieldName), c);
						} catch (NoSuchMethodException e1) {
							// Falls back to the wrapper-typed setter when no primitive one exists.
							m = beanClass.getMethod("set" + Utility.toUpperCaseFirst(fieldName), entry.getValue());
						}
					} else {
						try {
							m = beanClass.getMethod("set" + Utility.toUpperCaseFirst(fieldName), entry.getValue());
						} catch (NoSuchMethodException e1) {
							// 没有同类型的setter时，退回到String参数的setter
							m = beanClass.getMethod("set" + Utility.toUpperCaseFirst(fieldName), String.class);
							needConvertToString = true;
						}
					}
					if (needConvertToString) {
						// e.g. a Timestamp column whose bean only has setX(String) receives the
						// Timestamp's toString().
						m.invoke(beanObj, obj.toString());
					} else {
						m.invoke(beanObj, obj);
					}
				} catch (Exception e) {
					// 单个字段设置失败不影响其余字段
					e.printStackTrace();
				}
			}
			set.add(beanObj);
		}
		return set;
	}

	/**
	 * 调用存储过程
	 * 
	 * @param processName
	 * @param params
	 * @param beanClass
	 * @param client
	 * @param needReturn
	 * @return
	 */
	public Set<Serializable> callProcess(String processName, Object[] params, Class beanClass, DBClient client,
			boolean needReturn) {
		Connection con = null;
		CallableStatement stmt = null;
		try {
			con = client.getConnection();
			StringBuffer sb = new StringBuffer();
			// Builds "call name(?, ?, ?)" with one placeholder per parameter; null or empty params
			// give "call name()".
			sb.append("call ").append(processName).append("(");
			if (params != null && params.length > 0) {
				sb.append("?");
				for (int i = 1; i < params.length; i++) {
					sb.append(", ?");
				}
			}
			sb.append(")");
			stmt = con.prepareCall(sb.toString());
			if (params != null) {
				for (int i = 0; i < params.length; i++) {
					// JDBC parameter indexes start at 1, hence i + 1.
					stmt.setObject(i + 1, params[i]);
				}
			}
			boolean result = stmt.execute();
			// false means the first result is an update count or nothing, so there are no rows to
			// map.
			if (result == false) {
				return null;
			}
			return generateBeanSetByResultSet(stmt.getResultSet(), beanClass);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
			}
			if (client != null && needReturn) {
				client.returnSelf();
			}
		}
		return null;
	}

	/**
	 * 将给定的map遍历成条件语句
	 * 
	 * @param map
	 *            字段：字段值结构的java.util.Map
	 * @param controlChar
	 *            分隔字符
	 * @param separatorAfterItem
	 *            为true时分隔字符放在每一项之后，否则放在每一项之前
	 * @return
	 */
	public String generateKeyValueStringByMap(Map<String, Object> map, String controlChar, boolean separatorAfterItem) {
		// Defaults to inline mode, in which values are written into the text in double quotes
		// instead of as "?".
		return generateKeyValueStringByMap(map, controlChar, separatorAfterItem, false);
	}

	/**
	 * 将给定的map遍历成条件语句
	 * 
	 * @param map
	 *            字段：字段值结构的java.util.Map
	 * @param controlChar
	 *            分隔字符
	 * @param separatorAfterItem
	 *            为true时分隔字符放在每一项之后，否则放在每一项之前
	 * @param usePreparedStatement
	 *            如果使用的是PreparedStatement预处理，那么通配符为"?"
	 * @return
	 */
	public String generateKeyValueStringByMap(Map<String, Object> map, String controlChar, boolean separatorAfterItem,
			boolean usePreparedStatement) {
		StringBuffer buf = new StringBuffer();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// Null values are skipped only in inline mode; in prepared mode they still get a "?",
			// so the placeholder count equals the map size.
			if (entry.getValue() == null && !usePreparedStatement) {
				continue;
			}
			// e.g. {a=1, b=2} with " and " gives "`a` = ? and `b` = ? and " when the separator
			// comes after each item, or " and `a` = ? and `b` = ?" when it comes before; the
			// caller trims the extra separator.
			if (!separatorAfterItem) {
				buf.append(controlChar);
			}
			buf.append("`").append(escapeIdentifier(entry.getKey())).append("` = ");
			if (usePreparedStatement) {
				buf.append("?");
			} else {
				buf.append("\"").append(entry.getValue()).append("\"");
			}
			if (separatorAfterItem) {
				buf.append(controlChar);
			}
		}
		return buf.toString();
	}

	/**
	 * 由Java Bean生成属性对和属性值的Map，映射过程遵循DB命名规则。
	 * 
	 * @param bean
	 * @return
	 */
	public Map<String, Object> generateMapByBean(Object bean) {
		// 将javaName 驼峰转 到 dbName这下划线的规则
		Map<String, Object> map = new TreeMap<String, Object>();
		// getMethods includes inherited public methods; a get-method that needs arguments throws
		// on the no-argument invoke and is skipped by the catch.
		for (Method method : bean.getClass().getMethods()) {
			String methodName = method.getName();
			if (methodName.startsWith("get") && !methodName.equals("getClass")) {
				// e.g. getUserName yields "UserName", then "User_name", then "user_name".
				methodName = convert2DbName(methodName.substring(3)).toLowerCase();
				Object value = null;
				try {
					Object obj = method.invoke(bean);
					// 过滤空值以及-1、0这类默认值
					if (obj == null || obj.toString().equals("-1") || obj.toString().equals("0")) {
						continue;
					}
					// 空串和各类型的MIN_VALUE视为null
					if (obj.equals("") || obj.equals(Long.MIN_VALUE) || obj.equals(Integer.MIN_VALUE)
							|| obj.equals(Double.MIN_VALUE) || obj.equals(Float.MIN_VALUE)) {
						obj = null;
					}
					value = obj;
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				// A value set to null above is still stored, so the column appears with a null
				// value.
				map.put(methodName, value);
			}
		}
		return map;
	}

	/**
	 * 转义反引号包围的标识符中的反引号
	 */
	private static String escapeIdentifier(String name) {
		// Doubling backticks keeps the whole name inside one quoted identifier, e.g. a`b becomes
		// a``b.
		return name == null ? null : name.replace("`", "``");
	}

	/**
	 * The first character is copied as-is; each later uppercase letter becomes "_" plus its
	 * lowercase form, e.g. "UserName" becomes "User_name" and "URL" becomes "U_r_l".
	 */
	public String convert2DbName(String name) {
		StringBuffer sb = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (i == 0) {
				sb.append(ch);
				continue;
			}
			if (Character.isUpperCase(ch)) {
				sb.append("_").append(Character.toLowerCase(ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Underscores after the first character are dropped and the next character is uppercased, e.g.
	 * "user_name" becomes "userName"; a leading underscore is kept.
	 */
	public String convert2JavaName(String name) {
		StringBuffer sb = new StringBuffer(name.length());
		boolean isBlank = false;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (i == 0) {
				sb.append(ch);
				continue;
			}
			if (ch == '_') {
				isBlank = true;
				continue;
			}
			if (isBlank) {
				sb.append(Character.toUpperCase(ch));
				isBlank = false;
				continue;
			}
			sb.append(ch);
		}
		return sb.toString();
	}
}
