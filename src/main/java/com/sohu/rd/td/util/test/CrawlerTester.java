/*
 * Command-line driver for a reactor-based cached HTTP crawler: main looks up a public static
 * method named by args[0] that takes the full argument array and a Cache, and invokes it with a
 * null cache. spiderTester reads one request per line from a file, feeds them to a crawler capped
 * at a given throughput, saves each response through a plugin and waits until the crawler's size
 * drops to zero. singleTester sends five requests to one server under a flow-control key and
 * prints or saves what comes back. Both exit with -1 if the crawler is not open after
 * construction.
 */
package com.sohu.rd.td.util.test;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.cache.Cache;
import com.sohu.rd.td.util.flowcontroller.FlowController;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.http.crawler.CachedHttpCrawler;
import com.sohu.rd.td.util.http.crawler.HttpCrawlerBase;
import com.sohu.rd.td.util.http.crawler.HttpCrawlerEventHandler;
import com.sohu.rd.td.util.http.crawler.ReactorBasedCachedHttpCrawler;
import com.sohu.rd.td.util.nio.TCPRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;

import org.apache.commons.httpclient.HttpParser;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

@Deprecated
public class CrawlerTester
{
    private static Logger log = Logger.getLogger(CrawlerTester.class.getName());
    /**
     * Adds a console appender with a simple layout writing to System.err, so this class's log
     * lines reach standard error.
     */
    static
    {
        Appender appender = new ConsoleAppender();
        Layout layout = new SimpleLayout();
        ((ConsoleAppender)appender).setLayout(layout);
        ((ConsoleAppender)appender).setWriter(new OutputStreamWriter(System.err));
        log.addAppender(appender);
    }
    public static void spiderTester(String[] args, Cache cache) throws Exception
    {
        // args[0] is the method name, so the expected form is spiderTester <filename> <target>
        // <maxthroughput>, for example spiderTester urls.txt out 200.
        if(args.length != 4)
        {
            log.error("Usage: CrawlerTester spiderTester filename target maxthroughput");
            return;
        }
        String filename = args[1];
        String target = args[2];
        int maxThroughput = Integer.parseInt(args[3]);
        // The reader is opened before the target checks, which is why each early return below
        // closes it.
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        File targetDir = new File(target);
        // A target that already exists as a plain file is rejected.
        if(targetDir.exists() && targetDir.isFile())
        {
            log.error("the " + targetDir + " is an exist file, not a dir!");
            reader.close();
            return;
        }
        // Creates any missing parent directories, but no directory named "null".
        if(!target.equals("null") && !targetDir.exists())
            targetDir.mkdirs();
        // After mkdirs the target must be a directory; the literal target null skips both this
        // check and every file write.
        if(!targetDir.exists() || !targetDir.isDirectory())
        {
            if(!target.equals("null"))
            {
                log.error("the " + targetDir + " has some error, please check and rerun");
                reader.close();
                return;
            }
        }
        // A null targetDir makes the plugin return before writing, so such a run measures crawling
        // without disk output.
        if(target.equals("null"))
            targetDir = null;
        // Its crawler field is assigned after the crawler is built and before the thread starts,
        // since the local crawler is declared later in the method.
        class Monitor implements Runnable//for monitor crawler :)
        {
            public void run()
            {
                try
                {
                    // Waits 10 seconds before polling, then prints both sizes each second until
                    // the crawler's size is zero; if it is already zero by then, nothing is
                    // printed.
                    Thread.sleep(10*1000);
                } catch (InterruptedException e)
                {
                }
                while(crawler.size() != 0)
                {
                    System.err.println("crawler's size is: " + crawler.size());
                    // The cast holds because the crawler is always built as a
                    // ReactorBasedCachedHttpCrawler here.
                    System.err.println("reactor's size is: " + ((ReactorBasedCachedHttpCrawler)crawler).getReactor().size());
                    try
                    {
                        Thread.sleep(1000);
                    } catch (InterruptedException e)
                    {
                    }
                }
            }
            public HttpCrawlerBase crawler = null;
        }
        Monitor monitor = new Monitor();
        class TestPluginMethod implements PluginMethod//used for write content to a file
        {
            public Object method(Object arg)
            {
                if(!(arg instanceof HttpResponse))
                {
                    log.error("the attachment is not HttpResponse");
                    return null;
                }
                HttpResponse response = (HttpResponse)arg;
                byte[] content = null;
                // Text responses are saved from getTextContentBytes, all others from the raw
                // content.
                if(response.isText())
                    content = response.getTextContentBytes();
                else
                    content = response.getRawContent();
                if(content == null)
                {
                    log.error("get content error");
                    return null;
                }
                int count = 0;
                if(targetDir == null)//to see the time that write to file using. :)
                    return null;
                // The file name is the request param's text after picid= plus a counter: for a
                // param picid=42 the first try is 42.0.html, then 42.1.html if that exists, and so
                // on; a param without picid= makes split return one element, so index 1 throws.
                File target = new File(targetDir,((HttpRequest)response.getRequest()).getParam().split("picid=")[1] + "." + count + ".html");//the file that will write to
                while(target.exists())//in order to save the content in the same url in same time.
                    target = new File(targetDir,((HttpRequest)response.getRequest()).getParam().split("picid=")[1] + "." + (++count) + ".html");
                // Write errors are logged and the method returns null; the finally block closes
                // the stream in every case and ignores close errors.
                FileOutputStream fos = null;
                try
                {
                    target.createNewFile();
                    fos = new FileOutputStream(target);
                    fos.write(content);
                    log.debug("write content to file: " + target + " successed");
                } catch (Exception e)
                {
                    log.error("write to file: " + target + " error!");
                    return null;
                }
                finally
                {
                    try
                    {
                        if(fos != null)
                            fos.close();
                    }
                    catch(Exception e)
                    {
                    }
                }
                return null;
            }
            /**
             * A field rather than a captured local, because the method's targetDir is reassigned;
             * it is set right after construction, and null means skip writing.
             */
            protected File targetDir = null;
        }
        TestPluginMethod pluginMethod = new TestPluginMethod();
        pluginMethod.targetDir = targetDir;
        HttpCrawlerEventHandler eventHandler = new HttpCrawlerEventHandler(HttpCrawlerEventHandler.defaultReadBuffer,pluginMethod);
        HttpCrawlerBase crawler = new ReactorBasedCachedHttpCrawler(cache,eventHandler,maxThroughput);
        // Set before the monitor thread starts, so the thread never reads a null crawler.
        monitor.crawler = crawler;
        if(crawler.isOpen())
            log.info("crawler open successed");
        else
        {
            log.error("crawler open fail!");
            System.exit(-1);
        }
        new Thread(monitor,"Monitor").start();
        String line = null;
        // Each line is parsed as a request; a parse or send failure is logged and the next line is
        // tried.
        while((line = reader.readLine()) != null)
        {
            HttpRequest request = null;
            try
            {
                request = HttpRequest.parser(line);
                crawler.sendOneRequest(request);
            } catch (Exception e)
            {
                log.error("create request error!");
            }
        }
        reader.close();
        // wait releases the size lock until another thread notifies it; the loop rechecks the size
        // after every wake-up, so close runs only once the size is zero.
        synchronized(crawler.getSizeLock())
        {
            while(crawler.size() != 0)
            {
                log.info("crawler's size is: " + crawler.size());
                crawler.getSizeLock().wait();
            }
        }
        crawler.close();
    }

    public static void singleTester(String[] args, Cache cache) throws Exception
    {
        HttpCrawlerBase crawler = new ReactorBasedCachedHttpCrawler(cache);
        FlowController fc = crawler.getFlowController();//test for flowcontroller
        // args[1] names the server as host:port, by default 192.168.11.239:8080; the flow-control
        // key with the value 1000 is its host.
        String server = args.length > 1 ? args[1] : "192.168.11.239:8080";
        fc.addKey(server.split(":")[0],1000l);
        if(crawler.isOpen())
            log.info("crawler open successed");
        else
        {
            log.error("crawler open fail!");
            System.exit(-1);
        }
        HttpRequest request01 = HttpRequest.parser("http://" + server + "/ses/1");
        HttpRequest request02 = HttpRequest.parser("http://" + server + "/ses/2");
        HttpRequest request03 = HttpRequest.parser("http://" + server + "/ses/3");
        HttpRequest request04 = HttpRequest.parser("http://" + server + "/ses/4");
        HttpRequest request05 = HttpRequest.parser("http://" + server + "/ses/5");

        // Only requests marked canGetOneFinishedRequest come back through getOneFinishedRequest.
        HttpRequest[] requests = {request01, request02, request03, request04, request05};
        for(HttpRequest request : requests)
            request.setOperatorType(request.getOperatorType() | TCPRequest.canGetOneFinishedRequest);
        crawler.sendOneRequest(request01);
        crawler.sendOneRequest(request02);
        crawler.sendOneRequest(request03);
        crawler.sendOneRequest(request04);
        crawler.sendOneRequest(request05);

        HttpRequest newRequest = null;
        // One take per request sent; each finished request's body is printed when it is text.
        for(int i=0;i<5;++i)
        {
            newRequest = crawler.getOneFinishedRequest(null);
            if(newRequest.getResponse().isText())
            {
                System.out.println("\n" + newRequest.getResponse().getTextContent());
            }
        }

        // request05 is shown again directly; if its body is not text, the raw bytes are written to
        // c:/logo.jpg instead.
        if(request05.getResponse().isText())
        {
            System.out.println("\n" + request05.getResponse().getTextContent());
        }
        else
        {
            System.out.println("content is not text, length is: " + request05.getResponse().getRawContent().length);
            FileOutputStream fos = new FileOutputStream("c:/logo.jpg");
            fos.write(request05.getResponse().getRawContent());
            fos.close();
        }
        Thread.sleep(1000);

        crawler.close();
    }
    public static void main(String[] args) throws Exception
    {
        if(args.length < 1)
        {
            log.error("Usage CrawlerTester type\n\ttype:\nsingleTester\nspiderTester");
            System.exit(-1);
        }

        //set logger
        Logger.getLogger(CachedHttpCrawler.class.getName()).setLevel(Level.INFO);
        Logger.getLogger(HttpCrawlerBase.class.getName()).setLevel(Level.INFO);
        // HttpParser's logger gets the appender named ConsolAppender from HttpCrawlerBase's
        // logger, so the name has to match exactly.
        Logger.getLogger(HttpParser.class.getName()).addAppender(Logger.getLogger(HttpCrawlerBase.class.getName()).getAppender("ConsolAppender"));

        // Neither test method is given a cache.
        Cache cache = null;

        // getMethod finds only public methods taking exactly (String[], Cache), so args[0] must be
        // spiderTester or singleTester; any other name throws NoSuchMethodException.
        Method method = CrawlerTester.class.getMethod(args[0],new Class[]{String[].class,Cache.class});
        // The null target works because both methods are static; the whole args array is passed
        // on, so args[0] is still the method name inside them.
        method.invoke(null,new Object[]{args,cache});
    }
}
