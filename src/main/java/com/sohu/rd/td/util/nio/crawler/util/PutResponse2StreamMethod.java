package com.sohu.rd.td.util.nio.crawler.util;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.asx.MessageBlock;
import com.sohu.rd.td.util.asx.Stream;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.unuselist.UnUseList;

/**
 * 取回的网页使用这个plugin method后进入流式队列
 * 
 * 
 */
public class PutResponse2StreamMethod implements PluginMethod {
	private Stream stream = null;

	public PutResponse2StreamMethod(Stream stream) {
		this.stream = stream;
	}

	/**
	 * Arguments that are not an HttpRequest are ignored. The return value is always null, and the
	 * response goes to the stream instead.
	 */
	public Object method(Object arg) {
		if (!(arg instanceof HttpRequest)) {
			return null;
		}
		HttpRequest req = (HttpRequest) arg;
		// 转变为响应对象输出
		MessageBlock messageBlock = (MessageBlock) UnUseList.instance().newInstance("com.sohu.rd.td.util.asx.MessageBlock");
		// The block carries the response, not the request, so consumers of the stream receive
		// HttpResponse objects.
		messageBlock.init((HttpResponse) req.getResponse());
		// The null second argument is passed to Stream.put unchanged. The put takes its own
		// reference, so this one is released, as TaskBasedCachedTCPCrawler.enqueue does.
		stream.put(messageBlock, null);
		messageBlock.release();
		return null;
	}
}
