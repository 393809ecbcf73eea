package com.sohu.rd.td.util.db;

import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * 用于DBItemUtil父类的实现
 *
 * @param <Item> - the type of elements in this list
 */
public abstract class ListBaseUtil<Item extends ItemBaseUtil> implements Serializable, Cloneable, Iterable<Item>{
	/*
	 * static attribute
	 */
	/**
	 * The <code>ListBaseUtil</code> logging
	 */
	public static final Logger log = Logger.getLogger(ListBaseUtil.class.getName());
	static {
		Appender console = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender)console).setLayout(layout);
		((ConsoleAppender)console).setWriter(new OutputStreamWriter(System.err));
		log.addAppender(console);
		// Logging is switched off here, so the error calls below print nothing unless the level is
		// raised elsewhere.
		log.setLevel(Level.OFF);
	}
	
	/*
	 * attribute
	 */
	/** The private property names of the list **/
	protected String[] privatePropertyName = null;
	/** The private property types of the list **/
	protected Class[] privatePropertyType = null;
	/** The item list **/
	protected List<Item> itemList = new ArrayList<Item>();
	
	/*
	 * get/set method
	 */
	/** Return String type of DBItemUtil package name **/
	public abstract String getDBItemPackageName();
	/** Return String type of DBListUtil package name **/
	public abstract String getDBListPackageName();
	/** Returns the item list  **/
	public List<Item> getItemList () { return itemList; }
	/** Set the item list **/
	public void setItemList (List<Item> itemList ) {
		// Replaces the list without resetting the stored property names and types, which stay as
		// set by the earlier first item.
		this.itemList = itemList; 
	}
	
	/*
	 * operation method
	 */
	/**
	 * Take out the records in the result set, add it to the list in a single
	 *
	 * @param rt - result set
	 *
	 * @throws Exception  - Automatic parsing error
	 * @throws NullPointerException - If the parameter is null
	 */
	
	public void autoSetItem(ResultTable rt) throws Exception {
		this.autoSetItem(rt, false);
	}
	/**
	 * With ignore false, each item receives the same flag through autoSetProperty; the
	 * one-argument overload passes false.
	 */
	public void autoSetItem(ResultTable rt, boolean ignore) throws Exception {
		Object[] object = rt.getResultObject();                     // 结果集数据
		Class[] type = rt.getType();
		String[] name = rt.getColumn();
		Method method = null;                                       // 建立的方法
		Map methodMap = new HashMap();                              // 方法集
		// rt is already dereferenced above, so a null rt fails before this line; this check only
		// throws when both are null.
		if(rt == null && object == null) throw new NullPointerException();
		
		/**
		 * 完成反射类方法
		 */
		// 查找类位置
		String listname = this.getClass().getName();                // list字段名
		// Derives the item class from this list's own class name: the text after the list package
		// name up to the last "List" is kept, then "Item" is appended under the item package. A
		// subclass whose name lacks "List" or sits outside that package makes substring fail.
		int start = listname.indexOf(this.getDBListPackageName()) + this.getDBListPackageName().length(); // 类名首位置
		int end = listname.lastIndexOf("List");                     // 类名尾位置
		String itemname = this.getDBItemPackageName() +
			listname.substring(start, end) + "Item";                // item字段名
		Class itemClass = Class.forName(itemname);                  // item的Class类
		
		// 创建类状态描述
		for(int i = 0; i < name.length; i++){
			// 获得方法名
			String methodname = "set" + Character.toUpperCase(name[i].charAt(0)) + name[i].substring(1);
			// A column with no matching setter of exactly that parameter type is logged and left
			// out of the method map, so that column is silently skipped for every row.
			try{
				// 创建方法
				method = itemClass.getMethod(
						methodname,
						type[i]);
				// 放入方法集
				methodMap.put(name[i], method);
			} catch (NoSuchMethodException e) {
				log.error("ListBaseUtil::autoSetItem() invoke method " + methodname + "() fail!" , e);
			} catch (SecurityException e) {
				log.error("ListBaseUtil::autoSetItem() invoke method " + methodname + "() fail!" , e);
			}
		}
		
		// 添加元素
		for(int i = 0; i < object.length; i++){
			// Any null row aborts the whole load, but rows added before it stay in the list.
			if(object[i] == null) throw new NullPointerException();
			Item item = (Item)itemClass.newInstance(); // 实例化行类
			// A failure setting one row's properties is only logged; the partly filled item is
			// still added below.
			try {
				item.autoSetProperty(rt, methodMap, i, ignore);
			} catch (Exception e) {
				log.error("ListBaseUtil::autoSetItem() invoke method " + item + "() fail!" , e);
			} // 设置行属性
			
			// Goes through addItem so each row is checked against the property names and types
			// fixed by the first item.
			this.addItem(item);
		}
	}
	
	/**
	 * Append the record to the end of the list of the
	 *
	 * @param item - Records need to add
	 *
	 * @throws NullPointerException - If the parameter is null
	 * @throws ClassCastException - If The record value is not 
	 *         satisfy with the record of list
	 *
	 */
	public void addItem(Item item) {
		// 检查可添加性
		if(itemList.isEmpty()) { // 列表为空
			// The first item added fixes the list's property names and types; every later item
			// must match them in length, order and class, or ClassCastException is thrown.
			this.setPrivatePropertyName(item.getPrivatePropertyName());
			this.setPrivatePropertyType(item.getPrivatePropertyType());
		} else {
			String[] name = item.getPrivatePropertyName();
			Class[] type = item.getPrivatePropertyType();
			// 检查空数值问题
			if(privatePropertyName == null && name != null) throw new ClassCastException();
			if(privatePropertyName != null && name == null) throw new ClassCastException();
			if(privatePropertyType == null && type != null) throw new ClassCastException();
			if(privatePropertyType != null && type == null) throw new ClassCastException();
			// 检查数量问题
			if((name == null && type != null)||(name != null  && type == null)) throw new ClassCastException();
			if(name != null) {
				if(privatePropertyName.length != name.length) throw new ClassCastException();
				if(privatePropertyType.length != type.length) throw new ClassCastException();
				if(name.length != type.length) throw new ClassCastException();
				// 检查一致性
				for(int i = 0; i < name.length; i++){
					// Comparison is positional, so the same names in a different order are
					// rejected.
					if(!name[i].equals(privatePropertyName[i])) throw new ClassCastException();
					if(!type[i].equals(privatePropertyType[i])) throw new ClassCastException();
				}
			}
				
		}
		// 添加列
		itemList.add(item);
	}
	/** Set the private property names  **/
	private void setPrivatePropertyName (String[] privatePropertyName) {
		this.privatePropertyName = privatePropertyName;
	}
	/** Set the private property types **/
	private void setPrivatePropertyType (Class[] privatePropertyType) {
		this.privatePropertyType = privatePropertyType;
	}
	
	
	/**
	 * Returns the number of the list length
	 */
	public int size(){
		return this.itemList.size();
	}
	
	/**
	 * Return the number of list length 
	 */
	@Deprecated
	public int getItemCount(){
		return this.itemList.size();
	}
	
	/**
	 * Return the item of the index
	 *
	 * @param index - the index of the item
	 *
	 * @throws IndexOutOfBoundsException - the index can not bigger than list.size() or less zero
	 * 
	 */
	public Item getItem(int index){
		return this.itemList.get(index);
	}
	
	/**
	 * Remove the item with the index
	 *
	 * @param index - the index of the item
	 *
	 * @throws IndexOutOfBoundsException - the index can not bigger than list.size() or less zero
	 * 
	 */
	public Item removeItem(int index) {
		return this.itemList.remove(index);
	}
	
	/**
	 * Return the first element of the list
	 */
	public Item getFirstItem() {
		// Throws IndexOutOfBoundsException on an empty list.
		return this.itemList.get(0);
	}
	
	/**
	 * Return the last element of the list
	 */
	public Item getLastItem() {
		// Throws IndexOutOfBoundsException on an empty list, since the index is -1.
		return this.itemList.get(this.itemList.size() - 1);
	}

	/**
	 * Return the private property count of the list
	 */
	public int getPrivatePropertyCount(){
		return privatePropertyName == null ? 0 : privatePropertyName.length;
	}
	
	/**
	 * Return the property name with the index
	 *
	 * @param index - the index of the property
	 *
	 * @throws IndexOutOfBoundsException -  the index can not bigger than list.size() or less zero
	 */
	public String getPrivatePropertyName(int index){
		return privatePropertyName == null ? null : privatePropertyName[index];
	}
	
	/**
	 * Return the property type with the index
	 *
	 * @param index - the index of the property
	 *
	 * @throws IndexOutOfBoundsException -  the index can not bigger than list.size() or less zero
	 */
	public Class getPrivatePropertyType(int index){
		// Tests privatePropertyName rather than privatePropertyType; addItem keeps both null or
		// both non-null.
		return privatePropertyName == null ? null : privatePropertyType[index];
	}
	
	/**
	 * Construct and return the string of the list
	 */
	@Override
	public String toString(){
		return this.itemList.toString();
	}
	
	/**
	 * Construct and return the string ending in the return of the list
	 */
	public String toStringln(){
		StringBuffer str = new StringBuffer();
		for(int i = 0; i < itemList.size(); i++) {
			str.append(this.itemList.get(i)).append("\n");
		}
		return str.toString();
	}
	/**
	 * Returns an array contains all of the records in this list
	 */
	public ItemBaseUtil[] toArray() {
		ItemBaseUtil[] array = new ItemBaseUtil[this.itemList.size()];
		this.itemList.toArray(array);
		return array;
	}
	/**
	 * Returns an array contains all of the records in this list; the parameter is the
	 * type of output array; if the record contained by the list can fit in the specified array,
	 * it is returned therein; otherwise a new array of the list's size is made.
	 *
	 * @param array —— the array into which the list need to output
	 *
	 * @throws ArrayStoreException - if the runtime type of the array is not a super-type of the
	 *         runtime type of the records
	 */
	public Item[] toArray(Item[] array) {
		return this.itemList.toArray(array);
	}
	
	/**
	 * Compares the specified object with this list for equality of the contained records.
	 *
	 * @param list - to be compared for equality with this list
	 */
	@Override
	public boolean equals(Object list) {
		// Compares with ListBaseUtil, the type that ListBase and ListBaseEx share; any other type
		// gives false.
		return list instanceof ListBaseUtil && this.itemList.equals(((ListBaseUtil)list).itemList);
	}
	/**
	 * Returns a copy of this <tt>Object</tt> instance. (The object itself is not
	 * copied, but its contents are.)
	 *
	 * @return a clone of this object with contents equal to the contents of this
	 *         object
	 */
	@Override
	public Object clone() {
		// Needs a public no-argument constructor on the concrete class; without one the clone
		// returns null.
		ListBaseUtil list = null;
		Iterator iter = null;

		try {
			// create a new instance of the same list class
			list = (ListBaseUtil) (this.getClass().newInstance());
		}
		catch (Exception e) {
			return null;
		}
		
		// get the values for the clone
		for (iter = this.itemList.listIterator(); iter.hasNext(); ) {
			// Items are cloned one by one, so the copy shares no item objects with this list.
			list.itemList.add(((ItemBaseUtil)iter.next()).clone());
  		}  
		if (this.privatePropertyName != null) {
			list.privatePropertyName = new String[this.privatePropertyName.length];
			for (int i = 0; i < this.privatePropertyName.length; i++) {
				list.privatePropertyName[i] = new String(this.privatePropertyName[i]);
			}
		}
		if (this.privatePropertyType != null) {
			list.privatePropertyType = new Class[this.privatePropertyType.length];
			// Class objects are shared; only the array is new.
			System.arraycopy(this.privatePropertyType, 0, 
					list.privatePropertyType, 0, this.privatePropertyType.length);
		}
		return list;
	}
	
	/**
	 * Returns an iterator over the elements in this list in proper sequence;
	 * @return an iterator over the elements in this list in proper sequence
	 */
	public Iterator<Item> iterator() {
		return this.itemList.iterator();
	}
}
