package com.sohu.rd.td.util.db;

/**
 * ORM对象基类，方法增加库连接参数，实现自己控制连接
 */
public abstract class ItemBase extends ItemBaseUtil {
	/**
	 * 查询本身子对象
	 */
	public abstract ListBase<ItemBase> query(ConnectionPool cp);

	/**
	 * 更新对象
	 */
	public abstract ListBase<ItemBase> update(ConnectionPool cp);

	/**
	 * 删除对象
	 */
	public abstract ListBase<ItemBase> remove(ConnectionPool cp);

	/**
	 * 插入对象
	 */
	public abstract ItemBase insert(ConnectionPool cp);

}
