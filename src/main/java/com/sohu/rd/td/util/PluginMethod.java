package com.sohu.rd.td.util;

/**
 * 用于实现插入式方法的类型。
 * 通过定义此方法类型的变量来做插入式方法调用。
 * 需要实现接口中的方法，并将实现类的对象赋值给此方法类型的变量。
 * 然后通过调用method方法来调用实现类中的方法。
 */
public interface PluginMethod {
	/**
	 * 插入式方法标准定义。
	 * @param param 要通过插入式方法传递的参数。
	 * @return 由插入式方法调用产生的返回值。
	 */
	Object method(Object param);
	
}
