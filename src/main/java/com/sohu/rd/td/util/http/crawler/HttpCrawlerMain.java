/*
 * Reads a configuration file and a root section name from the command line, builds a reactor-based
 * TCP crawler from that section's throughput, interval and per-host flow settings, and sends it
 * one HTTP request for each line of an input file, with a URL prefix added to each line. When
 * SaveFileTo is not the literal text "null", an inner plugin method is attached to the crawler.
 * That plugin writes each response body into the directory under the last path segment of the
 * request's filename, adding a numeric suffix so existing files are not overwritten. main spins
 * until the crawler reports no pending requests and then closes it.
 */
package com.sohu.rd.td.util.http.crawler;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.config.ConfigFormatException;
import com.sohu.rd.td.util.config.Configuration;
import com.sohu.rd.td.util.config.GenericConfiguration;
import com.sohu.rd.td.util.config.Section;
import com.sohu.rd.td.util.flowcontroller.FlowController;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.nio.crawler.ReactorBasedCachedTCPCrawler;
import com.sohu.rd.td.util.nio.crawler.TCPCrawlerBase;
import com.sohu.rd.td.util.nio.crawler.util.TCPCrawlerEventHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>HttpCrawlerMain</code> 是TCPCrawlerBase的主程序模版类。它可以将Http flow的数据来自一个文件，
 * 并且支持将取来的Http flow保存到磁盘文件。在使用前，还可以对这个类进一步定制。允许的参数有：
 * <li>最大抓取能力 MaxThroughput</li>
 * <li>默认的客户端控制参数 DefaultInterval</li>
 * <li>流量控制字典 host[xx] flow[xx]</li>
 * <li>输入请求字典名称 InputFilename</li>
 * <li>HTTP Request URL 附加前缀 URLPrefix</li>
 * <li>结果保存目录，如果值为null，则不保存 SaveFileTo</li>
 * <li>默认存储文件名前缀 DefaultSaveToFilePrefix</li>
 * <p>典型的配置文件如下(根节点参数为default)：</p>
 * <code><pre>
 * [default]
 * "MaxThroughput" = "2048"
 * "DefaultInterval" = "500"
 * "InputFilename" = "../test-classes/testdata.txt"
 * "URLPrefix" = "http://"
 * "SaveFileTo" = "/tmp/test-dir"
 * "DefaultSaveToFilePrefix" = "file"
 *
 * [default/FlowControl]
 * "host0" = "&lt;host&gt;"
 * "host1" = "&lt;host&gt;"
 * "host0flow" = "500"
 * "host1flow" = "500"
 * </pre></code>
 *
 * @see TCPCrawlerBase
 * @see Request
 * @deprecated
 */
@Deprecated
public class HttpCrawlerMain
{
    public static void main(String []args)
        throws Exception
    {
        String configurationFilename = null;
        String rootName = null;
        // SaveHttpResponseToFilePluginMethod is a non-static inner class, so this enclosing
        // instance is needed to construct it below.
        HttpCrawlerMain object = new HttpCrawlerMain();

        // Exactly two arguments are accepted, the configuration path and the root section name;
        // anything else prints usage and exits with -1.
        if (args.length != 2) {
            System.out.println("Usage: java com.sohu.rd.td.util.http.crawler.HttpCrawlerMain config root");
            System.exit(-1);
        } else {
            configurationFilename = args[0];
            rootName = args[1];
        }

        Configuration configuration = new GenericConfiguration();
        configuration.read(configurationFilename);

        // The default throughput is overwritten on the next lines, so MaxThroughput and
        // DefaultInterval must both be present and numeric, or parseInt throws and main aborts.
        int maxThroughput = ReactorBasedCachedHttpCrawler.defaultMaxThroughput, defaultInterval = 0;
        String inputFile = null, urlPrefix = null;
        PluginMethod pluginMethod = null;
        Map<String, Long> flowControllerMap = new HashMap<String, Long>();
        // getPath is reached through a cast to GenericConfiguration, so this only works with that
        // configuration type; rootName such as "default" selects the section.
        Section root = ((GenericConfiguration) configuration).getPath(rootName);

        maxThroughput = Integer.parseInt(root.getProperty("MaxThroughput"));
        defaultInterval = Integer.parseInt(root.getProperty("DefaultInterval"));
        inputFile = root.getProperty("InputFilename");
        urlPrefix = root.getProperty("URLPrefix");

        // Only the exact text "null" disables saving; any other value is taken as a directory
        // path.
        if (root.getProperty("SaveFileTo").equals("null")) {
            pluginMethod = null;
        } else {
            // The constructor creates the directory if needed and throws NotDirectoryException if
            // it still is not a directory, which ends main before any crawling starts.
            pluginMethod =
                object.new SaveHttpResponseToFilePluginMethod(new File(root.getProperty("SaveFileTo")),
                                                              root.getProperty("DefaultSaveToFilePrefix"));
        }

        Section flowSection = root.getChild("FlowControl");
        String intervalStr = null;
        // a host without its own flow entry gets the default interval
        Long defaultFlow = Long.valueOf(defaultInterval);
        // Hosts are read as host0, host1, ... and the scan stops at the first missing index, so
        // with host0 and host2 only host0 is read. For example, host0 with host0flow=500 and host1
        // without a flow entry, plus DefaultInterval=500, gives {host0: 500, host1: 500}.
        for (int i = 0; ; ++i) {
            String hostKey = "host" + i;
            String host = flowSection.getProperty(hostKey);

            if (host != null) {
                Long flow = defaultFlow;
                String flowKey = hostKey + "flow";
                intervalStr = flowSection.getProperty(flowKey);

                if (intervalStr != null) {
                    // A non-numeric flow value makes Long.valueOf throw NumberFormatException out
                    // of main.
                    flow = Long.valueOf(intervalStr);

                }

                if (flow == null) {
                    throw new ConfigFormatException("host " + host + " in " + "FlowControl" + " can't get flow data.");
                } else {
                    flowControllerMap.put(host, flow);
                }
            } else {
                break;
            }
        }

        // The input file is opened before the crawler is built, so a missing file fails before any
        // crawler thread starts.
        BufferedReader reader = new BufferedReader(new FileReader(inputFile));
        TCPCrawlerEventHandler eventHandler = new TCPCrawlerEventHandler();
        TCPCrawlerBase crawler = new ReactorBasedCachedTCPCrawler(null, "for http crawler main", eventHandler,
                                                                  maxThroughput);

        // A null plugin method here means responses are not saved.
        crawler.setPluginMethod(pluginMethod);

        FlowController flowController = crawler.getFlowController();
        // Per-host intervals are installed before any request is sent; hosts not in the map fall
        // back to the default interval set next.
        for (Map.Entry<String, Long> entry : flowControllerMap.entrySet()) {
            flowController.addKey(entry.getKey(), entry.getValue());
        }
        flowController.setDefaultInterval(defaultInterval);

        String line = null;
        while ((line = reader.readLine()) != null) {
            HttpRequest request = null;

            try {
                request = HttpRequest.parser(urlPrefix + line);
                request.setNeedCache(false);
                crawler.sendOneRequest(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        while (crawler.size() != 0) ;

        // close is reached only after the loop above sees size() drop to zero; that loop spins
        // without sleeping.
        crawler.close();
    }

    protected class SaveHttpResponseToFilePluginMethod
        implements PluginMethod
    {
        /**
         * Both arguments are required, and a path that exists as a plain file, or cannot be
         * created, is rejected.
         */
        public SaveHttpResponseToFilePluginMethod(File directory, String defaultPrefix) throws NotDirectoryException {
            if (directory == null) {
                throw new NullPointerException("directory is null");
            } else if (defaultPrefix == null) {
                throw new NullPointerException("defaultPrefix is null");
            }

            if (!directory.exists()) {
                directory.mkdirs();
            }

            if (!directory.isDirectory() || !directory.exists()) {
                throw new NotDirectoryException(directory.toString());
            } else {
                targetDir = directory;
                this.defaultPrefix = defaultPrefix;
            }
        }

        /**
         * Arguments that are not HttpRequest are ignored. Text responses are written from their
         * text content bytes and all others from their raw content. The method returns null in
         * every case.
         */
        public Object method(Object arg) {
            if (!(arg instanceof HttpRequest)) {
                return null;
            }

            if (targetDir == null) {
                return null;
            }

            HttpResponse response = (HttpResponse) ((HttpRequest) arg).getResponse();
            byte [] content = (byte []) null;

            if (response.isText()) {
                content = response.getTextContentBytes();
            } else {
                content = response.getRawContent();
            }

            if (content == null) {
                return null;
            }

            int count = 0;
            // Splitting with limit -1 keeps a trailing empty segment. So "/dir/a.html" yields
            // "a.html", or "a.html.1" if that file exists, while "/dir/" yields "" and falls back
            // to the default prefix, giving "file.0", then "file.1" and so on.
            String []tempArray = ((HttpRequest) response.getRequest()).getFilename().split("/", -1);
            String file = tempArray[tempArray.length - 1];
            File target = null;

            if (file.length() < 1) {
                file = this.defaultPrefix;
                target = new File(targetDir, file + "." + count);
            } else {
                target = new File(targetDir, file);
            }

            // The suffix counts up until an unused name is found, so earlier results are kept.
            while (target.exists()) {
                target = new File(targetDir, file + "." + (++count));
            }

            FileOutputStream fos = null;

            // Any failure while creating or writing the file is ignored, and the stream is closed
            // if it was opened.
            try {
                target.createNewFile();
                fos = new FileOutputStream(target);
                fos.write(content);
            } catch (Exception e) {
                // do nothing
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }

        protected class NotDirectoryException extends Exception
        {
            public NotDirectoryException()
            {
                super();
            }

            public NotDirectoryException(String message, Throwable cause)
            {
                super(message, cause);
            }

            public NotDirectoryException(String message)
            {
                super(message);
            }

            public NotDirectoryException(Throwable cause)
            {
                super(cause);
            }
        }

        /**
         * These are set only when the constructor succeeds; method still checks targetDir for null
         * before using it.
         */
        private File targetDir = null;
        private String defaultPrefix = null;
    }
}
