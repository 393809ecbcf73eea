/*
 * Exposes servlet context init parameters as a flat Configuration. init or init(option) calls
 * read, which copies every context init parameter whose name starts with the option prefix into
 * the root section of a GenericConfiguration, with the prefix stripped. The getProperty methods
 * then read from that root. File reading, writing, clearing and direct root access all throw
 * UnsupportedOperationException.
 */
package com.sohu.rd.td.util.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Titel: Servlet配置接口实现类</p>
 * <p>Description: 用于Servlet中读取配置文件。用法同配置器。configuration是protected属性，
 *   直接使用ServletConfiguration对象本身方法。没有提供写文件功能。更新的具体实现方式就是，
 * 扫描所有init-param变量，以前缀匹配设置项。更新不报告。</p>
 */
public class ServletConfiguration extends HttpServlet implements Configuration {
	
	/**
	 * 创建具体实现。
	 */
	protected GenericConfiguration configuration = new GenericConfiguration();
	
	/**
	 * Passes requests straight to HttpServlet, which dispatches on the HTTP method.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		super.service(request, response);
		
	}
	
	
	/**
	 * 由子类调用。配置中更新的init-param设置，决定于option取值。
	 * init-param的名称前缀=option。
	 */
	public void init(String option) throws ServletException {
		// super.init() runs first so that getServletContext is usable in read.
		super.init();
		this.read(getServletContext(), option);
	}
	
	@Deprecated
	public void init() throws ServletException {
		super.init();
		// With no prefix, every context init parameter is read as it is.
		this.read(getServletContext(), "");
	}
	
	
	public void read(ServletContext servletContext, String option) {
		// These are the context-wide init parameters from ServletContext, not this servlet's own
		// init-param entries.
		Enumeration nameEnumer = servletContext.getInitParameterNames();
		Section root = configuration.getRootSecton();
		
		while (nameEnumer.hasMoreElements()) {
			// init-param的key。
			String key = (String)nameEnumer.nextElement();
			// init-param的value。
			String value = servletContext.getInitParameter(key);
			
			// Matching is a plain prefix test. For example, option "db." maps key "db.url" to
			// property "url", and an empty option keeps every key whole.
			if (key.startsWith(option)) {
				// addProperty never overwrites, so calling read again keeps the first value for
				// any key already loaded and silently drops the newer one.
				root.addProperty(key.substring(option.length()), value);
			}
		}
	}
	
	
	/**
	 * 读取配置项。等同于 getProperty(key, true)。实现GenericConfiguration.getProperty(key, true)。
	 */
	public String getProperty(String key) {
		return getProperty(key, true);
	}
	
	/**
	 * 读取配置项。实现GenericConfiguration.getProperty(key, iterative)。
	 */
	public String getProperty(String key, boolean iterative) {
		// The root has no father, so the iterative flag does not change the result here.
		return configuration.getRootSecton().getProperty(key, iterative);
	}
	
	/**
	 * 取得非迭代根节点的所有属性键名集合。
	 */
	public Set<String> getAllPropertyKey() {
		// Returns the root's live key view.
		return configuration.getRootSecton().getAllPropertyKey();
	}
	
	
	/**
	 * 取得具体的配置实现对象。
	 */
	@Deprecated
	public GenericConfiguration getConfiguration() {
		return configuration;
	}
	
	
	
	
	//////////////////////////////////////////////////////////////////////////////////
	/////////////////////////// Deprecated method ///////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 * @deprecated 断言。不支持
	 */
	@Deprecated
	public void read(String fileName) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @deprecated 断言。不支持
	 */
	@Deprecated
	public void read(File file) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @deprecated 断言。不支持
	 */
	@Deprecated
	public void read(InputStream inputStream) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @deprecated 断言。不支持
	 */
	@Deprecated
	public void write(String fileName) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @deprecated 断言。不支持
	 */
	@Deprecated
	public void write(File file) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @deprecated 断言。不支持
	 */
	@Deprecated
	public void write(OutputStream outputStream) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @deprecated 断言。不支持
	 */
	@Deprecated
	public void clear() {
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * @deprecated 断言。不支持
	 */
	@Deprecated
	public Section getRootSecton() {
		throw new UnsupportedOperationException();
	}
	
	
}
