/*
 * Acts as a Task worker that, for each message block, takes the HttpRequest it carries and fetches
 * it synchronously through HttpCrawlerBase.synchCrawler, making up to retryAccount attempts. It
 * wraps the result in a new HttpResponse, hands the request and response back to the owning
 * crawler through unregister, and then runs the optional plugin method on the response. Log output
 * goes to standard error through a console appender that a static block adds.
 */
package com.sohu.rd.td.util.http.crawler;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.asx.MessageBlock;
import com.sohu.rd.td.util.asx.Task;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * <code>HttpCrawlerTask</code> 是个抓取异步处理器，代替HttpCrawlerBase执行抓取的任务。
 *
 * @see HttpCrawlerBase
 * @deprecated
 */
@Deprecated
final public class HttpCrawlerTask extends Task
{
    /**
     * Both a null result and an IOException count as one failed attempt.
     */
    public static final int retryAccount = 5;
    private static Logger log = Logger.getLogger(HttpCrawlerTask.class.getName());

    static {
        Appender appender = new ConsoleAppender();
        Layout layout = new SimpleLayout();

        ((ConsoleAppender)appender).setLayout(layout);
        ((ConsoleAppender)appender).setWriter(new OutputStreamWriter(System.err));

        log.addAppender(appender);
    }

    protected final PluginMethod getPluginMethod() {
        return pluginMethod;
    }

    protected final void setPluginMethod(PluginMethod pluginMethod) {
        this.pluginMethod = pluginMethod;
    }

    protected HttpCrawlerBase getCrawler()
    {
        return crawler;
    }

    protected void setCrawler(HttpCrawlerBase crawler)
    {
        this.crawler = crawler;
    }

    public HttpCrawlerTask(HttpCrawlerBase crawler)
    {
        setCrawler(crawler);
    }

    public HttpCrawlerTask(HttpCrawlerBase crawler, PluginMethod pluginMethod)
    {
        setCrawler(crawler);
        setPluginMethod(pluginMethod);
    }

    public void svcclose(int thread_num)
    {
    }

    public boolean svcinit(int thread_num)
    {
        return true;
    }

    public void worker(MessageBlock mb, int thread_num)
    {
        HttpRequest request = (HttpRequest) mb.obj();
        byte []content = null;
        int tryAccount = 0;

        // If synchCrawler returns null three times and content on the fourth call, the loop breaks
        // with tryAccount 4. Five failures in a row leave content null.
        while (tryAccount < retryAccount) {
            ++tryAccount;

            try {
                content = HttpCrawlerBase.synchCrawler(request);
                if (content == null) { // do retry
                    continue;
                }

                break;
            } catch (IOException ioe) {
                log.error("crawler error : ", ioe);
                continue;
            }
        }

        if (content == null) {
            log.error("crawler fail , for request : " + request.getRequestString());
        } else {
            log.debug(" crawler success for request : " + request.getRequestString());
        }

        // A response is built even when every attempt failed, so the crawler still unregisters the
        // request, with null original content.
        HttpResponse response = new HttpResponse();

        response.setOriginalContent(content);
        response.setRequest(request);

        // unregister runs before the plugin. Failures in each step are logged separately, so the
        // plugin still runs when unregister throws.
        try {
            getCrawler().unregister(request, response);
        } catch (Exception e) {
            log.error("unregister error!", e);
        }

        try {
            if (getPluginMethod() != null) {
                getPluginMethod().method(response);
            }
        } catch (Throwable t) {
            log.error("execute plugin method error: ", t);
        }
    }

    private PluginMethod pluginMethod = null;
    private HttpCrawlerBase crawler = null;
}
