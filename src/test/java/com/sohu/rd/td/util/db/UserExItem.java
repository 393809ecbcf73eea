/*
 * An ItemBaseEx used by UserExList that adds one property, age, declared through the private
 * property name and type arrays. Equality and hash depend on age alone. The database methods
 * return null or 0.
 */
package com.sohu.rd.td.util.db;

import java.util.List;

public class UserExItem extends ItemBaseEx {
	private Integer age;

	public void setAge(Integer age) {
		this.age = age;
	}

	public Integer getAge() {
		return age;
	}

	public boolean equals(Object obj) {
		// String.valueOf turns a null age into "null", so two items with no age are equal without
		// a null check.
		return obj instanceof UserExItem && String.valueOf(age).equals(String.valueOf(((UserExItem) obj).age));
	}

	public int hashCode() {
		return String.valueOf(age).hashCode();
	}

	public String[] getPrivatePropertyName() {
		return new String[] { "age" };
	}

	public Class[] getPrivatePropertyType() {
		return new Class[] { Integer.class };
	}

	public ListBaseEx query(DBClient cp) {
		return null;
	}

	public int update(DBClient cp) {
		return 0;
	}

	public int insert(DBClient cp, List<Number> autoIds) {
		return 0;
	}

	public int delete(DBClient cp) {
		return 0;
	}
}
