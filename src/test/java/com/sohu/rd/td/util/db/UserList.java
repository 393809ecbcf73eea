/*
 * A list of UserItem that gives this test package, with its trailing dot, as both the item and the
 * list package.
 */
package com.sohu.rd.td.util.db;

public class UserList extends ListBase<UserItem> {
	public String getDBItemPackageName() {
		return "com.sohu.rd.td.util.db.";
	}

	public String getDBListPackageName() {
		return "com.sohu.rd.td.util.db.";
	}
}
