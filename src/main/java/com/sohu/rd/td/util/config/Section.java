/*
 * Holds one node of a configuration tree: string properties in a sorted map, and named child nodes
 * that each point back to their father. A root (no father) is either flat and holds only
 * properties, or is a tree and holds only children; the add methods enforce this by throwing.
 * Lookups can walk up the father chain, export writes the subtree in bracketed text form, and
 * autoSetProperty and setServers push property values into other objects by reflection or through
 * SetServersAble. clone copies the whole subtree so copyChild can duplicate a branch.
 */
package com.sohu.rd.td.util.config;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>Titel: 配置节类</p>
 * <p>Description: 配置的一个节点。节内配置项的操作</p>
 */
public final class Section implements Cloneable {
	
	/** 配置名称。可以为空。root节点的name为null(默认)   */
	private String name = null;
	
	/** 父配置。root节点的father为null(默认)。 */
	private Section father = null;
	
	/** 子配置集合。以子配置名称为索引。   */
	private Map<String,Section> childMap = null;
	
	/** 配置项集合  */
	private Map<String,String>  propertyMap = null;
	
	
	/**
	 * 构造。
	 */
	Section(String name, Section father) {
		this.name = name;
		this.father = father;
		// TreeMap keeps children and properties sorted by name, so getAllChild, getAllPropertyKey
		// and export all yield names in ascending order.
		this.childMap = new TreeMap<String,Section>();
		this.propertyMap = new TreeMap<String,String>();
	}
	
	
	/**
	 * 得到子配置节。如果不存在，则建立一个新的子配置节。并返回它。
	 * @param name 配置节的名称
	 * @return 子配置节，如果存在同名子配置节则返回null。
	 */
	public Section createChild(String name) {
		// A root that already holds properties is a flat configuration and may not gain children;
		// non-root sections may hold both.
		if (father == null && propertyMap.size() > 0)
			throw new UnsupportedOperationException("can't create child Section in flat configuration.");
		
		// An existing name yields null rather than the existing child, so a caller cannot tell
		// "created" from "found" except by the null.
		if (childMap.containsKey(name)) {
			return null;
		} else {
			Section section = new Section(name, this);
			childMap.put(section.getName(), section);
			return section;
		}
			
	}
	
	/**
	 * 添加子节点配置。不修改子节点名。
	 * @param child 子节点配置
	 * @return 成功返回true。同名添加失败返回false，且不作任何修改。
	 */
	@Deprecated
	public boolean addChild(Section child) {
		return addChild(child, null);
	}
	
	/**
	 * 添加子节点配置。如果父节点的子节点同名，且newName为null，则按同名处理(不作修改并添加失败)；
	 *                   否则按照newName修改子节点名。
	 *                   且如果newName为null，则按同名处理，直接返回。
	 * @param child 子节点配置
	 * @param newName 修改子节点名
	 * @return 成功返回true。其余情况不作任何修改并返回false。
	 */
	@Deprecated
	public boolean addChild(Section child, String newName) {
		if (father == null && propertyMap.size() > 0)
			throw new UnsupportedOperationException("can't add child Section in flat configuration.");
		
		// A clash on the child's current name returns false even when newName would avoid it,
		// while a clash on newName throws, so both names must be free for the add to succeed.
		if (childMap.containsKey(child.getName())) // 本地已存在同名子节点
			return false;
		else if (newName != null && childMap.containsKey(newName)) // 新名称已存在
			throw new UnsupportedOperationException("can't set because " + // UnsupportRuntime
					this.name + " has exist " + newName + " child!");
		
		// Only the name changes; the child's father field is left as it was, so its inherited
		// lookups still go to its old parent.
		if (newName != null) child.name = newName;
		childMap.put(child.getName(), child);
		
		return true;
	}
	
	/**
	 * 删除子节点配置。
	 * @param name 子节点名称
	 * @return 配置节点。如果本地不存在子节点则返回null
	 */
	public Section removeChild(String name) {
		return childMap.remove(name);
	}
	
	/**
	 * 删除属性。
	 * @param key 属性名。
	 * @return 对应的value。如果不存在则放回null。如果key为null，抛出NullPointException。
	 */
	public String removeProperty(String key) {
		return propertyMap.remove(key);
	}
	
	/**
	 * 添加属性
	 * @param key 属性名。
	 * @return 如果新属性名已经存在，则不作任何修改，直接返回false；
	 *         否则添加属性名key并将value转换为字符串对待值，返回true。
	 *         如果key或value为null，抛出NullPointException。
	 */
	public boolean addProperty(String key, int value) {
		return addProperty(key, String.valueOf(value));
	}
	
	/**
	 * 添加属性
	 * @param key 属性名。
	 * @return 如果新属性名已经存在，则不作任何修改，直接返回false；
	 *         否则添加属性名key并将value转换为字符串对待值，返回true。
	 *         如果key或value为null，抛出NullPointException。
	 */
	public boolean addProperty(String key, long value) {
		return addProperty(key, String.valueOf(value));
	}
	
	/**
	 * 添加属性
	 * @param key 属性名。
	 * @return 如果新属性名已经存在，则不作任何修改，直接返回false；
	 *         否则添加属性名key并将value转换为字符串对待值，返回true。
	 *         如果key或value为null，抛出NullPointException。
	 */
	public boolean addProperty(String key, float value) {
		return addProperty(key, String.valueOf(value));
	}
	
	/**
	 * 添加属性
	 * @param key 属性名。
	 * @param value 属性值，必须重载toString()
	 * @return 如果新属性名已经存在，则不作任何修改，直接返回false；
	 *         否则添加属性名key并将value转换为字符串对待值，返回true。
	 *         如果key或value为null，抛出NullPointException。
	 */
	public boolean addProperty(Object key, Object value) {
		// Both arguments are turned into strings with toString, so a null key or value throws
		// NullPointerException here before the String overload runs.
		return addProperty(key.toString(), value.toString());
	}
	
	/**
	 * 添加属性。如果新属属性名已经存在，则不作任何修改，直接返回false。
	 * @param key 新属性名。
	 * @param value 属性值或路径地址。如果是路径地址，则路径必须在实现印证。由实现来印证路径有效性。
	 *        如value值存在‘\r’或‘\n’，认定为引用型值。
	 * @return 属性名已经存在返回false，添加成功返回true。如果key或value为null，抛出NullPointException。
	 */
	public boolean addProperty(String key, String value) {
		// This is the counterpart of the check in createChild: a root that already has children
		// may not gain properties.
		if (father == null && childMap.size() > 0)
			throw new UnsupportedOperationException("can't add property in root Section of tree configuration.");
		
		// The duplicate check comes before the null-value check, so a null value for a key that
		// already exists returns false instead of throwing.
		if (propertyMap.containsKey(key)) {
			return false;
		} else {
			if (value == null)
				throw new NullPointerException("key = " + key); // UnsupportRuntime
			
			propertyMap.put(key, value);
			return true;
		}
	}
	
	/**
	 * 检查与源配置节的属性名是否存在冲突。目标与源是同一个非空元素返回false。
	 * @param source 源配置节。
	 * @return 如果没有属性名冲突则返回true，否则返回false。
	 */
	public boolean checkKeyConflict(Section source) {
		// Returns false on the first source key already present here. Checking a section against
		// itself with any property therefore reports a conflict.
		for (Iterator<String> itr = source.propertyMap.keySet().iterator(); itr.hasNext(); ) {
			if (propertyMap.containsKey(itr.next())) {
				// 出现属性名冲突。
				return false;
			}
		}
		// 没有属性名冲突。
		return true;
	}
	
	/**
	 * 将源配置节的属性项全部复制到本配置节。
	 * 本地已存在的属性名不作修改。
	 * 
	 * @param source 源配置节
	 */
	public void addAllProperty(Section source) {
		if (father == null && childMap.size() > 0)
			throw new UnsupportedOperationException("can't add property in root Section of tree configuration.");
		
		// Raw entries route through addProperty(Object, Object), so keys already present here keep
		// their local values and are silently skipped.
		for (Map.Entry entry : source.propertyMap.entrySet()) {
			addProperty(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * 修改属性。
	 * @param key 要修改的属性名。
	 * @param value 新属性值或路径地址。如果是路径地址，则路径必须在实现印证。由实现来印证路径有效性。
	 *        如value值存在‘\r’或‘\n’，认定为引用型值。
	 * @return 返回原属性值或路径地址。如果key或value为null，抛出NullPointException。
	 */
	public String setProperty(String key, String value) {
		if (father == null && childMap.size() > 0)
			throw new UnsupportedOperationException("can't add property in root Section of tree configuration.");
		
		if (value == null)
			throw new NullPointerException("key = " + key); // UnsupportRuntime
		
		// Unlike addProperty this overwrites, returning the previous value, or null if the key was
		// new.
		return propertyMap.put(key, value);
	}
	
	/**
	 * 本据配置名称，取得子配置节。
	 * @param key 子配置名称。
	 * @return 子配置节。不存在则返回null。
	 */
	public Section getChild(String key) {
		return childMap.get(key);
	}
	
	/**
	 * 取得所有子节点的集合。
	 * @return 子节点的集合。map.values()。
	 */
	public Collection getAllChild() {
		return childMap.values();
	}
	
	/**
	 * 本据属性名取得属性值或路田地址。迭代判断父配置。等同于getProperty(key, true)
	 * @param key 属性名
	 * @return 属性名对应属性值或路径地址。不存在则返回null。
	 */
	public String getProperty(String key) {
		return getProperty(key, true);
	}
	
	/**
	 * 本据属性名取得属性值或路田地址。可选是否迭代判断父配置。
	 * @param key 属性名
	 * @param iterative 迭代取得父配置。
	 * @return 属性名对应属性值或路径地址。不存在则返回null。
	 */
	public String getProperty(String key, boolean iterative) {
		String value = propertyMap.get(key);
		
		// The chain is walked up until a value is found. For example, if a child lacks "port" and
		// its father has port=80, the child returns "80". The root ends the walk with null.
		if (value == null && iterative && father != null) {
			value = father.getProperty(key, iterative);
		}
		
		return value;
	}
	
	/**
	 * 取得所有属性key的集合。
	 * @return 属性key的集合。map.keySet();
	 */
	public Set<String> getAllPropertyKey() {
		// This is the map's live key view, so removing from it removes properties from this
		// section.
		return propertyMap.keySet();
	}
	
	/**
	 * 取得父配置节。
	 * @return 父配置节。root节点配置对象返回null
	 */
	public Section getFather() {
		return father;
	}
	
	
	/**
	 * 取得配置节名称。
	 * @return 配置节名称。root节点配置对象返回null
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 以配置格式输出本节和所有子节点。
	 * @param printStream 输出流。
	 * @param path 本配置的绝对路径。
	 */
	void export(PrintStream printStream, String path) {
		// The root prints no header line, and the path passed down starts empty, so top-level
		// children get a path with no leading separator.
		if (father != null) {
			if (path.equals(""))
				path = name;
			else
				path += GenericConfiguration.pathSeparator.charAt(0) + name;
			
			printStream.print(GenericConfiguration.pathBracket.charAt(0));
			printStream.print(path);
			printStream.print(GenericConfiguration.pathBracket.charAt(1));
			printStream.println();
		}
		
		Map.Entry[] entryArray = new Map.Entry[propertyMap.size()];
		propertyMap.entrySet().toArray(entryArray);
		
		for (int i = 0; i < entryArray.length; i++) {
			printStream.print(GenericConfiguration.propertyBracket.charAt(0));
			printStream.print(entryArray[i].getKey());
			printStream.print(GenericConfiguration.propertyBracket.charAt(1));
			printStream.print(" ");
			printStream.print(GenericConfiguration.assignTag);
			printStream.print(" ");
			
			// 输出引用型或是属性型。
			String value = (String)entryArray[i].getValue();
			// A value containing CR or LF is a reference-type value and is written unbracketed on
			// its own lines, followed by a blank line. Single-line values are wrapped in the
			// property brackets.
			if (value.indexOf("\r") >= 0 || value.indexOf("\n") >= 0) { // 引用型
				// 输出引用型。
				printStream.println();
				printStream.print(entryArray[i].getValue());
				printStream.println();
				printStream.println();
			} else {
				printStream.print(GenericConfiguration.propertyBracket.charAt(0));
				printStream.print(entryArray[i].getValue());
				printStream.print(GenericConfiguration.propertyBracket.charAt(1));
				printStream.println();
			}
		}
		
		// A blank line separates a section's properties from the next section header. It is
		// omitted when the section has no properties.
		if (entryArray.length > 0) printStream.println();
		
		// Children are exported depth-first after this section's own properties, each with the
		// path extended by its own name.
		for (Iterator itr = getAllChild().iterator(); itr.hasNext(); ) {
			Section tempSection = (Section)itr.next();
			tempSection.export(printStream, path);
		}
	}
	
	
	/**
	 * 自动设置配置集合到实现对象。
	 * 例如有配置节
	 * cache.size  1000
	 * cache.life_time 60
	 * <pre>
	 *   section.autoSetProperty(myCache, "cache.", true);
	 *
	 *   // 等效于。大小写敏感
	 *   myCache.setSize(1000);
	 *   myCache.setLife_time(60);
	 * </pre>
	 *
	 * @param wrapper 依据该配置节所设置的实现对象。
	 * @param prefix 搜索的配置前缀。空串为全部。
	 * @param cutPrefix true:将搜索到的属性名去掉前缀后作为设置方法名。
	 */
	public void autoSetProperty(Object wrapper, String prefix, boolean cutPrefix) {
		Set propertyKeySet = getAllPropertyKey();
		for (Iterator keyIterator = propertyKeySet.iterator(); keyIterator.hasNext(); ) {
			String key = (String)keyIterator.next();
			
			// An empty prefix matches every key. The value is read with the full key before the
			// prefix is cut off.
			if (!key.startsWith(prefix)) continue;
			String value = getProperty(key);
			if (cutPrefix) key = key.substring(prefix.length());
			
			// The setter name is "set" plus the key with only its first character upper-cased. For
			// example, "cache.size" with prefix "cache." and cutPrefix true gives setSize;
			// "life_time" gives setLife_time.
			String methodName = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
			Method method = null;
			boolean ok = false;
			
			try {
				// Types are tried in paramClasses order, and the first setter that exists and
				// accepts the converted value wins. Because String comes first, a setX(String) is
				// preferred over any numeric overload.
				for (int i = 0; i < paramClasses.length; i++) {
					Class[] paramClassArray = paramClassArrays[i];
					try {
						// Only the first class of each row is looked up, so for numbers this
						// matches setSize(int), not setSize(Integer).
						method = wrapper.getClass().getMethod(methodName, paramClassArray);
						// Non-primitive types are built with their String constructor. Primitives
						// go through the wrapper's static valueOf(String), and reflection unboxes
						// the result for the primitive parameter. A parse failure surfaces as
						// InvocationTargetException, which is caught so the next type is tried.
						Object v = paramClassConstructors[i] != null ? paramClassConstructors[i].newInstance(value) :
									paramClassValueOfs[i].invoke(null, value);
						
						method.invoke(wrapper, v);
						
						ok = true;
						break;
					} catch (NoSuchMethodException e) {
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// If no type matched, the failure is only reported on stderr and the remaining keys
			// are still processed.
			if (!ok) {
				System.err.println(getClass().getName() + ": no such method " + wrapper.getClass().getName() + "." + methodName + "(value).");
			}
		}
	}
	
	/**
	 * Each row lists the parameter type to look up first; for primitives, the second entry is the
	 * wrapper that supplies valueOf.
	 */
	private static final Class[][] paramClasses = {
			{String.class},
			{boolean.class, Boolean.class},
			{byte.class, Byte.class},
			{short.class, Short.class},
			{int.class, Integer.class},
			{long.class, Long.class},
			{double.class, Double.class},
			{float.class, Float.class},
			{BigDecimal.class},
			{BigInteger.class},
			{Date.class},
	};
	
	private static final Class[][] paramClassArrays = new Class[paramClasses.length][];
	
	static {
		for (int i = 0; i < paramClasses.length; i++) {
			// Single-element parameter arrays are precomputed once for getMethod, holding the
			// row's first (possibly primitive) class.
			paramClassArrays[i] = new Class[]{paramClasses[i][0]};
		}
	}
	
	private static final Constructor[] paramClassConstructors = new Constructor[paramClasses.length];
	
	private static final Method[] paramClassValueOfs = new Method[paramClasses.length];
	
	private static final Class[] stringParamClassArray = new Class[]{String.class};
	
	static {
		for (int i = 0; i < paramClasses.length; i++) {
			// Exactly one of paramClassConstructors[i] or paramClassValueOfs[i] is set for each
			// row, which is what the conditional in autoSetProperty relies on. A missing
			// constructor or valueOf fails class loading with AssertionError.
			if (!(paramClasses[i][0].isPrimitive())) {
				try {
					paramClassConstructors[i] = paramClasses[i][0].getConstructor(stringParamClassArray);
				} catch (NoSuchMethodException e) {
					throw (AssertionError)new AssertionError().initCause(e);
				}
			} else {
				try {
					paramClassValueOfs[i] = paramClasses[i][1].getMethod("valueOf", stringParamClassArray);
				} catch (NoSuchMethodException e) {
					throw (AssertionError)new AssertionError().initCause(e);
				}
			}
		}
	}
	

	/**
	 * 从配置中取值，适用于KeyValue(Sid)配置对象设置内部的key表的元数据，
	 * 也就是信息2r服务器列表的集合，包括ServerId和地址和端口。
	 *
	 * @param wrapper
	 * @param paramName
	 * @throws java.io.IOException
	 */
	public void setServers(SetServersAble wrapper, String paramName) throws IOException {
		String cacheServers = getProperty(paramName);
		// The property is split on single whitespace characters. Runs of whitespace produce empty
		// tokens, which the loop skips.
		String list[] = cacheServers.split("\\p{Space}");
		ArrayList<String> servers = new ArrayList<String>();
		servers.ensureCapacity(list.length);
		
		for (int i = 0; i < list.length; i++) {
			if (list[i].length() == 0) continue;
			
			// Each token has the form serverId@address; the id is the list index where the address
			// is inserted.
			String[] tmp = list[i].split("@"); // serverId@address
			// ArrayList.add(index, element) requires each id to be at most the current list size,
			// or it throws IndexOutOfBoundsException. Ids listed as 0, 1, 2 in order give an
			// id-ordered array.
			servers.add(Integer.parseInt(tmp[0]), tmp[1]);
		}
		
		// 根据id个数计算位移
		int serverIdBits = 0;
		// This picks the smallest i up to 8 with 2^i at least the server count. For example, 5
		// servers give 3 bits (8 >= 5), 1 server gives 0, and 2 servers give 1.
		for (int i = 0; i <= 8; i++) {
			if ((1 << i) >= servers.size()) {
				serverIdBits = i;
				break;
			}
		}
		
		wrapper.setServers(serverIdBits, servers.toArray(new String[servers.size()]));
	}
	
	/**
	 * 打印本子树。conf.getRootSecton().addChild(this).toString();
	 * 所以输出以根配置背景输出。
	 */
	public String toString() {
		// A fresh root is used so the output carries full paths from the top. addChild leaves this
		// section's father unchanged.
		GenericConfiguration conf = new GenericConfiguration();
		conf.getRootSecton().addChild(this);
		return conf.toString();
	}
	
	/**
	 * 复制子节点
	 */
	public boolean copyChild(String sourceKey, String targetKey) throws CloneNotSupportedException {
		if (this.childMap == null || this.childMap.isEmpty())
			return false;
		Section src = this.childMap.get(sourceKey);
		if (src == null)
			return false;
		
		// The clone keeps src's father, which is this section, so the copy inherits the same
		// properties as the original.
		Section target = (Section)src.clone();
		target.name = targetKey;
		// put replaces any existing child already named targetKey.
		childMap.put(targetKey, target);
		return true;
	}
	
	
	/**
	 * 复制本配置节的属性map，并递归复制所有子节点。
	 */
	protected Object clone() throws CloneNotSupportedException {
		// The top clone keeps the original father, so inherited lookups still resolve, but the
		// father's childMap is not updated here.
		Section newSection = new Section(this.name, this.father);
		
		if (this.propertyMap != null) {
			newSection.propertyMap = new TreeMap<String,String>();
			String[] keys = new String[propertyMap.keySet().size()];
			keys = propertyMap.keySet().toArray(keys);
			for (int i = 0; i < keys.length; i++) {
				newSection.propertyMap.put(keys[i], this.propertyMap.get(keys[i]));
			}
		}
		
		if (this.childMap != null) {
			Object[] keys = this.childMap.keySet().toArray();
			newSection.childMap = new TreeMap<String,Section>();
			for (int i = 0; i < keys.length; i++) {
				Section tempSection = this.childMap.get(keys[i]);
				// Nested sections are cloned recursively, and each clone belongs to the new copy.
				Section childCopy = (Section)tempSection.clone();
				// Re-parenting makes lookups from the copied descendants climb the new copy rather
				// than the original subtree.
				childCopy.father = newSection;
				newSection.childMap.put(tempSection.name, childCopy);
			}
			return newSection;
		}
		return newSection;
	}
}
