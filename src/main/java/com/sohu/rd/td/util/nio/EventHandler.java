package com.sohu.rd.td.util.nio;

import com.sohu.rd.td.util.TimeValue;

import java.nio.channels.SelectableChannel;

/**
 * 事件回调接口
 */
public interface EventHandler {
	/**
	 * 接受连接事件的回调<br>
	 * <pre>
	 * 1. 所有的异常在函数内处理就是, 不要抛出来<br>
	 * 注意区分正常返回和非正常返回的关闭连接方式
	 * </pre>
	 * @param sc 触发该事件的channel
	 * @param arg register时关联的参数
	 * @param reactor 所在的Reactor
	 * @return -1-关闭连接, 1-不再关注该事件, 其他-保持不变
	 */
	public int handleAccept	(	SelectableChannel	sc,
								Object				arg,
								Reactor				reactor );

	/**
	 * 定时回调<br>
	 * <pre>
	 * 1. 所有的异常在函数内处理就是, 不要抛出来<br>
	 * </pre>
	 * @param tm 定时参数
	 * @param arg 定时回调参数
	 * @param reactor 所在的Reactor
	 */
	public int handleTimeout(	TimeValue			tm,
								Object				arg,
								Reactor				reactor);


	/**
	 * 可读事件的回调<br>
	 * <pre>
	 * 1. 所有的异常在函数内处理就是, 不要抛出来<br>
	 * 注意区分正常返回和非正常返回的关闭连接方式
	 * </pre>
	 * @param sc channel
	 * @param arg register时关联的参数
	 * @param reactor 所在的Reactor
	 * @return -1-关闭连接, 1-不再关注该事件, 其他-保持不变
	 */
	public int handleRead	(	SelectableChannel	sc,
								Object				arg,
								Reactor				reactor );

	/**
	 * 可写事件的回调<br>
	 * <pre>
	 * 1. 所有的异常在函数内处理就是, 不要抛出来<br>
	 * 注意区分正常返回和非正常返回的关闭连接方式
	 * </pre>
	 * @param sc channel
	 * @param arg register时关联的参数
	 * @param reactor 所在的Reactor
	 * @return -1-关闭连接, 1-不再关注该事件, 其他-保持不变
	 */
	public int handleWrite	(	SelectableChannel	sc,
								Object				arg,
								Reactor				reactor );


	/**
	 * 连接事件的回调<br>
	 * <pre>
	 * 1. 所有的异常在函数内处理就是, 不要抛出来<br>
	 * 注意区分正常返回和非正常返回的关闭连接方式
	 * </pre>
	 * @param sc 触发连接事件的channel
	 * @param arg register时关联的参数
	 * @param reactor 所在的Reactor
	 * @return -1-关闭连接, 1-不再关注该事件, 其他-保持不变
	 */
	public int handleConnection(SelectableChannel	sc,
								Object				arg,
								Reactor				reactor );
	/**
	 * 
	 * <pre>
	 * 1. 回调抛出异常或者返回-1时，会调用这个函数用来扫尾工作<br>
	 *    handleClose返回的int不会作为处理，最后的channel一定会被close<br>
	 * 2. 所有的异常在函数内处理就是, 不要抛出来
	 * </pre>
	 * @param sc channel
	 * @param arg register时关联的参数
	 * @param reactor 所在的Reactor
	 * @return 不会被处理
	 */
	public int handleClose(		SelectableChannel	sc,
								Object				arg,
								Reactor				reactor );
}
