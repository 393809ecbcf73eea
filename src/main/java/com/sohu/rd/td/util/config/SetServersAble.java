/*
 * Receives the server table that Section.setServers builds: an id bit width and id-ordered
 * addresses, plus the table's size and bit width.
 */
package com.sohu.rd.td.util.config;

import java.io.IOException;

public interface SetServersAble {
	
	/**
	 * 初始化,
	 */
	public void init(int serverIdCount);
	
	/**
	 * 设置2R服务器的表
	 */
	public void setServerMapping(int serverId, String server) throws IOException;
	
	/**
	 * 统一接口,设置所有的ServerId->server映射
	 */
	public void setServers(int serverIdBits, String[] array) throws IOException;
	
	/**
	 * 得到表的大小
	 */
	public int getServerIdCount();
	
	public int getServerIdBits();
}
