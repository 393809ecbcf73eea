package com.sohu.rd.td.util.db;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 行对象基类: ItemBase与ItemBaseEx共用的属性描述与自动赋值
 */
public abstract class ItemBaseUtil implements Serializable, Cloneable {
	public ItemBaseUtil() {
	}

	/**
	 * @return the names of the item's own properties
	 */
	public abstract String[] getPrivatePropertyName();

	/**
	 * @return the types of the item's own properties, in the order of their names
	 */
	public abstract Class[] getPrivatePropertyType();

	/**
	 * Calls, for each column of row <code>row</code>, the setter that methodMap holds for that
	 * column with the row's value; columns without a setter are skipped.
	 * 
	 * @param ignore true: a setter that fails is skipped; false: its error is thrown
	 */
	public void autoSetProperty(ResultTable rt, Map methodMap, int row, boolean ignore) throws Exception {
		String[] column = rt.getColumn();
		// values[i] belongs to column[i]; row must lie within the result rows.
		Object[] values = rt.getResultObject()[row];
		for (int i = 0; i < column.length; i++) {
			Method method = (Method) methodMap.get(column[i]);
			if (method == null)
				continue;
			try {
				// The setter must take one parameter that accepts the column's value. With ignore
				// false its exception is thrown as invoke wraps it.
				method.invoke(this, values[i]);
			} catch (Exception e) {
				if (!ignore)
					throw e;
			}
		}
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable; the copy is shallow.
			throw new InternalError(e.toString());
		}
	}
}
