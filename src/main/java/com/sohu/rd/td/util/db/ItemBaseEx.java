/*
 * Gives ORM items no-argument forms of query, update, insert and delete that pass a null DBClient
 * to the abstract connection-taking forms that subclasses implement. All insert overloads lead
 * into insert(cp, autoIds).
 */
package com.sohu.rd.td.util.db;

import java.util.List;

/**
 * ORM对象基类，方法增加库连接参数，实现自己控制连接；不传连接时使用null
 */
public abstract class ItemBaseEx extends ItemBaseUtil {

	/**
	 * 查询对象
	 * 
	 * @return
	 */
	public ListBaseEx query() {
		return query(null);
	}

	public abstract ListBaseEx query(DBClient cp);

	/**
	 * 更新对象本身
	 */
	public int update() {
		return update(null);
	}

	public abstract int update(DBClient cp);

	/**
	 * 插入对象
	 */
	public int insert() {
		// The cast is needed because insert(null) would be ambiguous between insert(DBClient) and
		// insert(List).
		return insert((DBClient) null);
	}

	public int insert(DBClient cp) {
		return insert(cp, null);
	}

	public int insert(List<Number> autoIds) {
		return insert(null, autoIds);
	}

	public abstract int insert(DBClient cp, List<Number> autoIds);

	/**
	 * 删除对象本身
	 */
	public int delete() {
		return delete(null);
	}

	public abstract int delete(DBClient cp);
}
