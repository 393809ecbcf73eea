/*
 * Typed list base for ItemBaseEx items, adding nothing to ListBaseUtil.
 */
package com.sohu.rd.td.util.db;

public abstract class ListBaseEx<Item extends ItemBaseEx> extends ListBaseUtil<Item> {

};
