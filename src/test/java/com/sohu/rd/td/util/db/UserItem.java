/*
 * A test item for the db package: it reports three column names and their types as two parallel
 * arrays, takes values through setters named after those columns, and compares items by id alone.
 * Its query, update, remove and insert methods all return null.
 */
package com.sohu.rd.td.util.db;

/** The library's callers write their items and lists; these are the tests'. */
public class UserItem extends ItemBase {
	private Integer id;
	private String userName;
	private Integer age;

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * The setter is named after the column user_name, not after the field it fills.
	 */
	public void setUser_name(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public String[] getPrivatePropertyName() {
		return new String[] { "id", "user_name", "age" };
	}

	public Class[] getPrivatePropertyType() {
		return new Class[] { Integer.class, String.class, Integer.class };
	}

	public boolean equals(Object obj) {
		// Comparing the String.valueOf of both ids makes two items with null ids equal, since each
		// id becomes the text null; hashCode uses the same text so equal items hash alike.
		return obj instanceof UserItem && String.valueOf(id).equals(String.valueOf(((UserItem) obj).id));
	}

	public int hashCode() {
		return String.valueOf(id).hashCode();
	}

	public ListBase<ItemBase> query(ConnectionPool cp) {
		return null;
	}

	public ListBase<ItemBase> update(ConnectionPool cp) {
		return null;
	}

	public ListBase<ItemBase> remove(ConnectionPool cp) {
		return null;
	}

	public ItemBase insert(ConnectionPool cp) {
		return null;
	}
}
