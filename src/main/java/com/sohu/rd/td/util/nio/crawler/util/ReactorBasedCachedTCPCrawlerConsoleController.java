/*
 * Runs a console service on port 65001 that reports on registered reactor-based crawlers and can
 * force the removal of one of their channels. Crawlers join and leave the monitored set through
 * registerCrawler and unRegisterCrawler. A crawler that leaves adds its connection and byte counts
 * to a removed total, so the totals printed by the detail and list commands still include crawlers
 * that are gone. Each command runs under the controller's lock and, for each crawler, under that
 * crawler's reactor lock, so one crawler's counts, keys and flow-control entries are read
 * together. One instance is created lazily by getInstance.
 */
package com.sohu.rd.td.util.nio.crawler.util;

import com.sohu.rd.td.util.flowcontroller.FlowController;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.nio.EventHandler;
import com.sohu.rd.td.util.nio.crawler.ReactorBasedCachedTCPCrawler;
import com.sohu.rd.td.util.reference.Pair;
import com.sohu.rd.td.util.reference.Triple;
import com.sohu.rd.td.util.service.ConsoleControllerServiceTask;
import com.sohu.rd.td.util.service.ServiceTaskBasedAcceptorService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ReactorBasedCachedTCPCrawlerConsoleController extends ConsoleControllerServiceTask {

	// instance reference
	private static ReactorBasedCachedTCPCrawlerConsoleController instance = null;

	/**
	 * get this instance
	 * 
	 * @return a instance object
	 */
	public static synchronized ReactorBasedCachedTCPCrawlerConsoleController getInstance() {

		// Synchronized on the class, so concurrent first calls build only one instance and one
		// service on port 65001.
		if (instance == null) {
			instance = new ReactorBasedCachedTCPCrawlerConsoleController();
		}

		return instance;
	}

	// the monitored crawler list
	private Set<ReactorBasedCachedTCPCrawler> crawlerList = new LinkedHashSet<ReactorBasedCachedTCPCrawler>();
	/**
	 * 第１项为连接数<br>
	 * 第２项为读取字节数<br>
	 * 第３项为写取字节数
	 */
	private Triple<Long, Long, Long> totalCountsCurrent = new Triple<Long, Long, Long>(0L, 0L, 0L);
	/**
	 * 第１项为连接数<br>
	 * 第２项为读取字节数<br>
	 * 第３项为写取字节数
	 */
	private Triple<Long, Long, Long> totalCountsRemoved = new Triple<Long, Long, Long>(0L, 0L, 0L);

	/**
	 * Built by the constructor; the setter only swaps this reference.
	 */
	private ServiceTaskBasedAcceptorService consoleControllerService = null;

	protected ReactorBasedCachedTCPCrawlerConsoleController() {
		// Building the controller builds its acceptor service on port 65001, with this object
		// passed as its task.
		consoleControllerService = new ServiceTaskBasedAcceptorService(this, 65001, true);
	}

	/**
	 * 注册到监控队列中
	 * 
	 * @param crawler the crawler you want to register
	 */
	public synchronized void registerCrawler(ReactorBasedCachedTCPCrawler crawler) {

		// A crawler already present is ignored; the LinkedHashSet keeps registration order, which
		// is the order the commands print crawlers in.
		if (crawlerList.contains(crawler)) {
			return;
		}

		crawlerList.add(crawler);
	}

	/**
	 * 移出监控队列
	 * 
	 * @param crawler the crawler you want to unregister
	 */
	public synchronized void unRegisterCrawler(ReactorBasedCachedTCPCrawler crawler) {

		// An unknown crawler is ignored, so a crawler's counts never go into the removed totals
		// twice.
		if (!crawlerList.contains(crawler)) {
			return;
		}

		// Counts are read before the crawler leaves the set; removed totals (10, 500, 300) plus
		// counts (2, 40, 30) become (12, 540, 330).
		Triple<Long, Long, Long> counts = crawler.getHandler().getTotalCounts();
		// 加到总和变量中，以方便保留下连接通道的个数和读写字节数
		totalCountsRemoved.setFirst(totalCountsRemoved.getFirst() + counts.getFirst());
		totalCountsRemoved.setSecond(totalCountsRemoved.getSecond() + counts.getSecond());
		totalCountsRemoved.setThird(totalCountsRemoved.getThird() + counts.getThird());

		crawlerList.remove(crawler);
	}

	/**
	 * detail command
	 * 
	 * @param br a BufferedReader object
	 * @param bw a BufferedWriter object
	 * @param paraMap args to the command
	 * 
	 * @return always null
	 * @throws IOException
	 */
	public synchronized Object onCommandDetail(BufferedReader br, BufferedWriter bw, Map paraMap) throws IOException {

		// clear the current total counts
		totalCountsCurrent = new Triple<Long, Long, Long>(0L, 0L, 0L);

		// For each crawler this prints its counts, then one block per channel in its reactor, then
		// each flow-controller host with a nonzero remain and the sum over all hosts.
		for (ReactorBasedCachedTCPCrawler crawler : crawlerList) {
			// 此锁将保证线程安全,即所列数据是正确的
			synchronized (crawler.getReactor().getReactorLock()) {
				Triple<Long, Long, Long> counts = crawler.getHandler().getTotalCounts();
				// The running totals restart from zero at the top of each command, so repeated
				// commands do not add up earlier results.
				totalCountsCurrent.setFirst(totalCountsCurrent.getFirst() + counts.getFirst());
				totalCountsCurrent.setSecond(totalCountsCurrent.getSecond() + counts.getSecond());
				totalCountsCurrent.setThird(totalCountsCurrent.getThird() + counts.getThird());

				bw.write("crawler: " + crawler.getName() + ", code is: " + crawler.hashCode() + ", connected channels: " + counts.getFirst() + ", read bytes: " + counts.getSecond()
						+ ", write bytes: " + counts.getThird() + "\r\n" + "\r\n");
				bw.write("channels in reactor:" + "\r\n");
				// keySetClone返回Reactor中键集合的副本
				Set<SelectionKey> keySet = crawler.getReactor().keySetClone();
				for (SelectionKey key : keySet) {
					SelectableChannel channel = key.channel();
					// Attachment layout: first is the request, third is the timer id; the second
					// item is not used here. A request that is not an HttpRequest shows its own text.
					Triple<Object, HttpResponse, Integer> att = (Triple) key.attachment();
					Object request = att.getFirst();

					// The code printed here is channel.hashCode(), the value the unregister
					// command takes as its code parameter.
					bw.write("\tchannel code is: [" + channel.hashCode() + "]" + "\r\n");
					// Keeps the channel's text from its first '[' onward.
					bw.write("\tchannel is: " + channel.toString().substring(channel.toString().indexOf('[')) + "\r\n");
					// Line breaks are stripped from a non-HTTP request's text so it stays on one
					// output line.
					bw.write("\trequest is: " + (request instanceof HttpRequest ? ((HttpRequest) request).getUrl()
							: request.toString().replaceAll("\r\n", "").replaceAll("\n", "")) + "\r\n");
					bw.write("\ttimer id is: " + att.getThird() + "\r\n" + "\r\n");
				}

				bw.write("channels in flow controller:" + "\r\n");
				long sum = 0;
				FlowController flowController = crawler.getFlowController();
				Map<Object, FlowController.Entry> flowControlMap = flowController.getFlowControlMap();

				for (Map.Entry<Object, FlowController.Entry> entry : flowControlMap.entrySet()) {
					Object host = entry.getKey();
					FlowController.Entry e = entry.getValue();
					long r = e.getRemain();
					sum += r;
					// Every host goes into the sum, but only nonzero remains are listed; remains
					// 2, 0 and 3 print two lines and a sum of 5.
					if (r != 0) {
						bw.write(host + ": " + r + "\r\n");
					}
				}
				bw.write("channels accoount in flow controller is: " + sum + "\r\n");
			}
		}

		// 补上已删除的的个数与字节数
		totalCountsCurrent.setFirst(totalCountsCurrent.getFirst() + totalCountsRemoved.getFirst());
		// The removed crawlers' counts are added after the live sums; live connections 3 and 4
		// plus 5 removed print 12.
		totalCountsCurrent.setSecond(totalCountsCurrent.getSecond() + totalCountsRemoved.getSecond());
		totalCountsCurrent.setThird(totalCountsCurrent.getThird() + totalCountsRemoved.getThird());

		bw.write("total connected channels: " + totalCountsCurrent.getFirst() + ", total read bytes: " + totalCountsCurrent.getSecond() + ", total write bytes: "
				+ totalCountsCurrent.getThird() + "\r\n");

		bw.flush();

		return null;
	}

	/**
	 * list command
	 * 
	 * @param br a BufferedReader object
	 * @param bw a BufferedWriter object
	 * @param paraMap args to the command
	 * 
	 * @return always null
	 * @throws IOException
	 */
	public synchronized Object onCommandList(BufferedReader br, BufferedWriter bw, Map paraMap) throws IOException {
		// clear the current total counts
		totalCountsCurrent = new Triple<Long, Long, Long>(0L, 0L, 0L);

		// Builds the same totals as the detail command, but prints only one line per crawler plus
		// its flow-controller sum, with no channel or per-host lines.
		for (ReactorBasedCachedTCPCrawler crawler : crawlerList) {
			// 此锁将保证线程安全,即所列数据是正确的
			synchronized (crawler.getReactor().getReactorLock()) {
				Triple<Long, Long, Long> counts = crawler.getHandler().getTotalCounts();
				totalCountsCurrent.setFirst(totalCountsCurrent.getFirst() + counts.getFirst());
				totalCountsCurrent.setSecond(totalCountsCurrent.getSecond() + counts.getSecond());
				totalCountsCurrent.setThird(totalCountsCurrent.getThird() + counts.getThird());

				bw.write("crawler: " + crawler.getName() + ", code is: " + crawler.hashCode() + ", connected channels: " + counts.getFirst() + ", read bytes: " + counts.getSecond()
						+ ", write bytes: " + counts.getThird() + "\r\n");

				long sum = 0;
				Map<Object, FlowController.Entry> flowControlMap = crawler.getFlowController().getFlowControlMap();

				for (Map.Entry<Object, FlowController.Entry> entry : flowControlMap.entrySet()) {
					FlowController.Entry e = entry.getValue();
					sum += e.getRemain();
				}
				bw.write("channels accoount in flow controller is: " + sum + "\r\n");
			}
		}

		// 补上已删除的的个数与字节数
		totalCountsCurrent.setFirst(totalCountsCurrent.getFirst() + totalCountsRemoved.getFirst());
		totalCountsCurrent.setSecond(totalCountsCurrent.getSecond() + totalCountsRemoved.getSecond());
		totalCountsCurrent.setThird(totalCountsCurrent.getThird() + totalCountsRemoved.getThird());

		bw.write("total connected channels: " + totalCountsCurrent.getFirst() + ", total read bytes: " + totalCountsCurrent.getSecond() + ", total write bytes: "
				+ totalCountsCurrent.getThird() + "\r\n");

		bw.flush();

		return null;
	}

	/**
	 * unregister command
	 * 
	 * @param br a BufferedReader object
	 * @param bw a BufferedWriter object
	 * @param paraMap args to the command
	 * 
	 * @return null if success, else return the result string
	 * @throws IOException
	 */
	public synchronized Object onCommandUnregister(BufferedReader br, BufferedWriter bw, Map paraMap) throws IOException {

		// Stays 0 when the code parameter is missing or not an integer, and 0 means show usage, so
		// a channel whose hash code is 0 cannot be named.
		int code = 0;
		try {
			code = (Integer.parseInt((String) paraMap.get("code")));
		} catch (Exception e) {
			// ignore it
		}

		if (code == 0) {
			String ret = "usage: unregister<CR><LF>code: <Channel Code><CR><LF><CR><LF>" + "\r\n";
			bw.write(ret);
			bw.flush();
			return null;
		}

		boolean found = false;

		for (ReactorBasedCachedTCPCrawler crawler : crawlerList) {
			// 此锁将保证线程安全,即所列数据是正确的
			synchronized (crawler.getReactor().getReactorLock()) {
				Set<SelectionKey> keySet = crawler.getReactor().keySetClone();
				// The loop goes on after a match, so every channel with this hash code, in any
				// registered crawler, is handled.
				for (SelectionKey key : keySet) {
					SelectableChannel channel = key.channel();
					Triple<HttpRequest, HttpResponse, Integer> att = (Triple) key.attachment();

					// Matches against the same hashCode the detail command prints.
					if (channel.hashCode() != code) {
						continue;
					}
					found = true;

					// 取消此通道上的定时
					// a request sent without a crawler timeout has no timer to cancel
					if (att.getThird() != null) {
						crawler.getReactor().cancelTimer(att.getThird());
					}
					// 获得并执行此通道的超时处理函数
					EventHandler handler = crawler.getReactor().getEventHandler(channel);
					// found is already true here, so a matching channel with no handler still
					// makes the command return no error.
					if (handler != null) {
						bw.write("start remove channel: " + code + "\r\n");
						// Removal goes through the handler's timeout path, with a null first
						// argument and the channel paired with its whole attachment.
						handler.handleTimeout(null, new Pair((SocketChannel) channel, att), crawler.getReactor());
						bw.write("remove channel: " + code + " finished" + "\r\n");
					} else {
						bw.write("channel: " + code + "'s handler is not exist!" + "\r\n");
						continue;
					}
				}
			}
		}

		bw.flush();

		// null tells the caller the command succeeded; otherwise the message is returned to the
		// caller, not written to bw.
		return found ? null : "channel: " + code + " is not found" + "\r\n";
	}

	/**
	 * @return the consoleControllerService
	 */
	public synchronized ServiceTaskBasedAcceptorService getConsoleControllerService() {
		return consoleControllerService;
	}

	/**
	 * @param consoleControllerService the consoleControllerService to set
	 */
	public synchronized void setConsoleControllerService(ServiceTaskBasedAcceptorService consoleControllerService) {
		// Only the reference changes; the service built in the constructor is not stopped here.
		this.consoleControllerService = consoleControllerService;
	}

}
