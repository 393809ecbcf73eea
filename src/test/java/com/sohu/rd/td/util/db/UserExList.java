/*
 * Both methods return the same package prefix, which locates this list's item and list classes.
 */
package com.sohu.rd.td.util.db;

public class UserExList extends ListBaseEx<UserExItem> {
	public String getDBItemPackageName() {
		return "com.sohu.rd.td.util.db.";
	}

	public String getDBListPackageName() {
		return "com.sohu.rd.td.util.db.";
	}
}
