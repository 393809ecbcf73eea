/*
 * Typed list base for ItemBase items, adding nothing to ListBaseUtil.
 */
package com.sohu.rd.td.util.db;

public abstract class ListBase<Item extends ItemBase> extends ListBaseUtil<Item> {

};
