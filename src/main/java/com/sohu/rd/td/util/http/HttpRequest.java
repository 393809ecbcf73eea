/*
 * Models an HTTP request as a TCP request. It is either built from a URL or parsed from raw lines;
 * known headers go into typed fields and all others into a name-sorted map. getRequestString
 * rebuilds the wire text. Parsing turns each header name, with '-' removed and lower-cased, into a
 * setter name and calls it by reflection, trying the String form and then the String[] form. Names
 * outside HEADER_FIELDS, or with no matching setter, go to unknownRequestMap. A usable Proxy
 * changes the address and port that getIpAddress and getPort return and makes the request line
 * carry an absolute URL, while super.getPort keeps the target's port. clone goes through
 * getRequestString and parser.
 */
package com.sohu.rd.td.util.http;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.Utility;
import com.sohu.rd.td.util.nio.TCPResponse;
import com.sohu.rd.td.util.nio.TextTCPRequest;

import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public class HttpRequest extends TextTCPRequest
{
    
    private static transient Logger log = Logger.getLogger(HttpRequest.class.getName());
    // header names (lower case, without '-') that are mapped to a setter of this class
    private static final Set<String> HEADER_FIELDS = new HashSet<String>(Arrays.asList(
            "accept", "useragent", "connection", "acceptencoding",
            "acceptlanguage", "cookie", "refer", "host"));
    private String filename = null;
    private String param = null;
    private String version = null;
    private String method = null;
    private String userAgent = null;
    private String connection = null;
    private String cookie = null;
    private String refer = null;
    private String[] accept = null;
    private String[] acceptEncoding = null;
    private String[] acceptLanguage = null;
    /**
     * The lines given to parser; they are read only for the message of the exception in
     * getRequestString.
     */
    private String[] originalStrings = null;
    private Proxy proxy = null;

    /**
     * A TreeMap, so unknown headers are written back sorted by name rather than in arrival order.
     * Lookups through getValue are case sensitive.
     */
    private Map unknownRequestMap = new TreeMap();
    /**
     * Written after the map, each element as a whole header line. getUnknownValue returns a copy
     * of it.
     */
    private List unknownRequestList = new ArrayList();
    
    static{
        Appender appender = new ConsoleAppender();
        Layout layout = new SimpleLayout();
        
        ((ConsoleAppender)appender).setLayout(layout);
        ((ConsoleAppender)appender).setWriter(new OutputStreamWriter(System.err));
        
        log.addAppender(appender);
        
        log.setLevel(Level.ERROR);
    }
    
    @Override
    public synchronized Object clone()
    {
        // The proxy is cleared while the text is built, so the request line holds the bare path.
        // Otherwise parser would take the absolute URL as the filename.
        Proxy proxy = getProxy();
        setProxy(null);
        HttpRequest newRequest = null;
        newRequest = HttpRequest.parser(getRequestString().split("\r\n"));
        setProxy(proxy);
        
        // parser returns null when the text has fewer than two lines.
        if(newRequest == null){
            return null;
        }
        
        // The parser stops at the blank line, so a POST's param, its body, is copied here and the
        // two headers written for it are not kept as unknown ones.
        if(getMethod().equalsIgnoreCase("POST") && getParam() != null){
            newRequest.setParam(getParam());
            newRequest.unknownRequestMap.remove("Content-Length");
            newRequest.unknownRequestMap.remove("Content-Type");
        }
        newRequest.setProxy(proxy);
        // These values are not carried in the request text, so they are copied directly. The
        // timeout is copied into a new TimeValue instead of sharing the same object.
        newRequest.setOperatorType(getOperatorType());
        newRequest.setId(getId());
        // the target's port, not the proxy's that getPort gives
        newRequest.setPort(super.getPort());
        
        newRequest.setHost(getHost());
        newRequest.setResponse(getResponse());
        if(getCrawlerTimeout() != null){
            newRequest.setCrawlerTimeout(new TimeValue(getCrawlerTimeout().sec(), getCrawlerTimeout().nanos()));
        }

        return newRequest;
    }

    /**
     * new URL throws MalformedURLException for a string it cannot parse.
     */
    public static HttpRequest parser(String url) throws MalformedURLException{
       return parser(new URL(url));
    }
    
    public static HttpRequest parser(URL url){
        // Only the plain http scheme is accepted; https and any other scheme give null.
        if(!url.getProtocol().equals("http")){
            return null;
        }
        
        String host = url.getHost();
        String filename = url.getFile();
        String param = null;
        
        // add '/' if necessary
        if(!filename.startsWith("/")){
            filename = "/" + filename;
        }
        
        String[] filenameParam = filename.split("\\?");
        filename = filenameParam[0];
        // A path with more than one '?' splits into three or more parts and leaves param null.
        if(filenameParam.length == 2){
            param = filenameParam[1];
        }
        
        // URL reports -1 when no port is written; the http default is then 80.
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort(); 
        HttpRequest request = new HttpRequest();
        request.setPort(port);
        // The host name stands in as the ip address until one is assigned.
        request.setIpAddress(host);
        request.setHost(host);
        request.setFilename(filename);
        request.setParam(param);
        request.setConnection("close");
        request.setMethod("GET");
        request.setVersion("HTTP/1.1");
        
        return request;
    }
    
    /**
     * Parse the http request and set the attribute
     * 
     * @param requestArray
     *            the request's every line
     * @return request
     */
    public static HttpRequest parser(String[] requestArray)
    {
        // Without at least a request line and one more line, nothing is built.
        if (requestArray.length < 2) {
            return null;
        }

        HttpRequest httpRequest = new HttpRequest();
        
        httpRequest.originalStrings = requestArray;
        
        
        String requestString = requestArray[0];
        log.debug("request line is: \"" + requestString+"\"");
        // The request line is split on single spaces. A line with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String method = requestString.split(" ")[0];
        String path = requestString.split(" ")[1];
        String version = requestString.split(" ")[2];

        httpRequest.setFilename(path.split("\\?")[0]);
        // For /s?q=a the filename is /s and param is q=a. More than one '?' leaves param null.
        httpRequest.setParam(path.split("\\?").length == 2 ? path.split("\\?")[1] : null);
        httpRequest.setMethod(method);
        httpRequest.setVersion(version);
        
        log.debug("method is: \""+httpRequest.getMethod()+"\"");
        log.debug("filename is: \""+httpRequest.getFilename()+"\"");
        log.debug("param is: \""+httpRequest.getParam()+"\"");
        log.debug("version is: \""+httpRequest.getVersion()+"\"");
        
        // now request string array contain all the rest lines of request
        for (int i = 1; i < requestArray.length; i++) {
            String headerLine = requestArray[i].trim();
            
            // if the request string is empty, ignore all the rest strings.
            if(headerLine.equals("")){
                 break;
            }
            
            // separated request
            log.debug("request is: " + headerLine);
            
            // A value containing ':' splits into more than two parts. Host: example.com:8080 is
            // rebuilt as key Host and value example.com:8080. A line with no ':' gets the whole
            // line as both key and value.
            String[] requestStringArray = headerLine.split(":");
            if(requestStringArray.length != 2){
                // keep everything after the first ':' as the value
                String[] keyValue = new String[2];
                keyValue[0] = requestStringArray[0];
                keyValue[1] = headerLine.substring(headerLine.indexOf(':') + 1);
                requestStringArray = keyValue;
            }
            String key = requestStringArray[0].trim();
            String value = requestStringArray[1].trim();
            // A list value is split on commas; gzip, deflate becomes gzip and deflate.
            String[] valueTemp = value.split(",");
            
            
            // if have not detailed value, ignore this line of request
            if(valueTemp.length == 0){
                continue;
            }
            
            // parser the valueTemp remove the all the empty string
            List<String> valueList = new ArrayList<String>(valueTemp.length);
            for(String valueString : valueTemp){
                valueString = valueString.trim();
                if(valueString.length() > 0){
                    valueList.add(valueString);
                }
            }
            // The gate uses the normalized name. X-Token becomes xtoken, which is not in the set,
            // so it is stored as unknown. Referer becomes referer, which also misses refer, so it
            // is stored as unknown too.
            if(valueList.size() > 0
                    && !HEADER_FIELDS.contains(key.replaceAll("-", "").toLowerCase())){
                log.info("unKnowRequest :  key=" + key + "   value=" + value);
                httpRequest.unknownRequestMap.put(key, value);
                continue;
            }
            // A single value tries the String setter first, then the String[] one. Accept:
            // text/html has no String setter, so it reaches setAccept as a one-element array. If
            // both lookups fail, the header is kept as unknown.
            if(valueList.size() == 1){
                try
                {
                    Method setter = HttpRequest.class.getMethod("set"
                            + Utility.toUpperCaseFirst((key.replaceAll("-", "").toLowerCase())),
                            String.class);
                    log.info("will invoke method : " + setter + "    value="
                            + valueList.get(0));
                    setter.invoke(httpRequest, valueList.get(0));
                    
                } catch (Exception e){
                    try
                    {
                        String[] values = new String[1];
                        values[0] = valueList.get(0);

                        Method setter = HttpRequest.class.getMethod("set"
                                + Utility.toUpperCaseFirst((key.replaceAll("-", "").toLowerCase())),
                                String[].class);
                        log.info("will invoke method : " + setter + "   value=" + values);
                        setter.invoke(httpRequest, (Object) values);
                        
                    } catch (Exception e2){
 
                        log.info("unKnowRequest :  key=" + key + "   value=" + value);
                        httpRequest.unknownRequestMap.put(key, value);
                    }
                }
            } else if (valueList.size() > 1){
                try{
                    // convert valueList to String array
                    String[] values = valueList.toArray(new String[0]);
                    Method setter = HttpRequest.class.getMethod("set"
                            + Utility.toUpperCaseFirst((key.replaceAll("-", "").toLowerCase())),
                            String[].class);
                    setter.invoke(httpRequest, (Object) values);
                    
                }catch (Exception e){
                    try{
                        Method setter = HttpRequest.class.getMethod("set"
                                + Utility.toUpperCaseFirst((key.replaceAll("-", "").toLowerCase())),
                                String.class);
                        setter.invoke(httpRequest, value);
                        
                    } catch (Exception e2) {
                        httpRequest.unknownRequestMap.put(key, value);
                    }
                }              
            }

        }
        return httpRequest;
    }

    public synchronized String[] getAccept()
    {
        return accept;
    }

    public synchronized void setAccept(String[] accept)
    {
        this.accept = accept;
    }

    public synchronized String getUserAgent()
    {
        return this.userAgent;
    }

    public synchronized void setUseragent(String agent)
    {
        this.userAgent = agent;
        
    }
    
    public synchronized String getConnection(){
        return connection;
    }
    public synchronized void setConnection(String connection){
        this.connection = connection;
    }

    public synchronized String[] getAcceptEncoding()
    {
        return acceptEncoding;
    }

    public synchronized void setAcceptencoding(String[] encoding)
    {
        this.acceptEncoding = encoding;
    }

    public synchronized String[] getAcceptLanguage()
    {
        return acceptLanguage;
    }

    public synchronized void setAcceptlanguage(String[] language)
    {
        this.acceptLanguage = language;
    }
    
    public synchronized String getFilename(){
        return filename;
    }
    
    public synchronized void setFilename(String filename){
        this.filename = filename;
    }
    
    public synchronized String getCookie(){
        return cookie;
    }
    
    public synchronized void setCookie(String cookies){
        this.cookie = cookies;
    }
    
    @Override
    public synchronized String getRequestString(){
        // The request line cannot be built without all three parts, so a NullPointerException
        // carries the values and the lines given to parser.
        if(getMethod() == null || getFilename() == null || getVersion() == null){
            throw new NullPointerException("method/filename/version is(are) null, " +
                    "method is: " + getMethod() + ", " +
                    "filename is: " + getFilename() + ", " +
                    "version is: " + getVersion() + ", " +
                    "original string array is: " + Arrays.asList(originalStrings));
        }
        // The output order is the request line, then known headers in a fixed order, then the
        // sorted unknown map, then the list, then the blank line and any POST body.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getMethod()).append(" ");
        if(isUseProxy()){
            buffer.append("http://").append(getHost()).append(":").append(super.getPort());
            buffer.append(getFilename());
        }
        else{
            buffer.append(getFilename());
        }
        // For POST the param is sent as the body instead of as a query string.
        if(!(method.equalsIgnoreCase("POST"))){
            if(param!=null){
                buffer.append("?").append(param);
            }
        }
        buffer.append(" ").append(getVersion()).append("\r\n");
        
        if(getAccept() != null){
            // Array headers are joined with ", ", which matches how parser splits them.
            buffer.append("Accept: ").append(Utility.StringArrayToString(getAccept(), ", ")).append("\r\n");
        }
        if(getAcceptLanguage() != null){
            buffer.append("Accept-Language: ").append(Utility.StringArrayToString(getAcceptLanguage(), ", ")).append("\r\n");
        }
        if(getAcceptEncoding() != null){
            buffer.append("Accept-Encoding: ").append(Utility.StringArrayToString(getAcceptEncoding(), ", ")).append("\r\n");
        }
        
        if(getCookie() != null){
            buffer.append("Cookie: ").append(getCookie()).append("\r\n");
        }
    
        if(getUserAgent() != null){
            buffer.append("User-Agent: ").append(getUserAgent()).append("\r\n");
        }
        
        if(getHost() != null){
            buffer.append("Host: ").append(getHost()).append("\r\n");
        }
        if(getConnection() != null){
            buffer.append("Connection: ").append(getConnection()).append("\r\n");
        }
        
        if(getRefer() != null){
            buffer.append("Refer: ").append(getRefer()).append("\r\n");
        }
        
        Iterator iter = this.unknownRequestMap.keySet().iterator();
        while(iter.hasNext()){
            Object key = iter.next();
            Object value = this.unknownRequestMap.get(key);
            buffer.append(key).append(": ").append(value).append("\r\n");
        }
        
        iter = this.unknownRequestList.listIterator();
        while(iter.hasNext()){
            buffer.append(iter.next()).append("\r\n");
        }
        
        if(method.equalsIgnoreCase("POST") && param != null){
            // The length is the number of bytes of param in the platform default charset. a=1&b=2
            // gives 7. The body is followed by an extra CRLF.
            buffer.append("Content-Length: ").append(param.getBytes().length).append("\r\n");
            buffer.append("Content-Type: application/x-www-form-urlencoded\r\n");
            buffer.append("\r\n");
            buffer.append(param).append("\r\n");
        }
        else{
            buffer.append("\r\n");
        }
        
        return buffer.toString();
    }
    
    public synchronized String getRefer(){
        return refer;
    }
    
    public synchronized void setRefer(String refer){
        this.refer = refer;
    }

    
    @Override
    public synchronized String getIpAddress()
    {
        // proxy address first, then the assigned ip address, then the host
        if(isUseProxy()){
            return getProxy().getIpAddress();
        }
        if(super.getIpAddress() != null){    
            return super.getIpAddress();
        }
        return super.getHost();
    }
 
    /**
     * When a usable proxy is set this returns the proxy's port; super.getPort still holds the
     * target's port.
     */
    @Override
    public synchronized int getPort()
    {
        if(isUseProxy()){
            return getProxy().getPort();
        }
        return super.getPort();
    }
    
    public final synchronized String getMethod(){
        return method;
    }
    
    public final synchronized String getVersion(){
        return version;
    }
    
    public final synchronized void setMethod(String methodString){
        method = methodString;
    }
    
    public final synchronized void setVersion(String versionString){
        version = versionString;
    }
    
    /**
     * Reads only unknownRequestMap, using the exact case of the stored name, so known headers such
     * as Cookie give null here.
     */
    public final synchronized String getValue(String key){
        return (String) unknownRequestMap.get(key);
    }
    
    public final synchronized String[] getUnknownValue(){
        String[] values = new String[unknownRequestList.size()];
        unknownRequestList.toArray(values);
        return values;
    }
    
    
    @Override
    public synchronized boolean equals(Object obj)
    {
        return this.toString().equals(obj.toString());
    }
    public final synchronized Proxy getProxy()
    {
        return proxy;
    }
    public final synchronized void setProxy(Proxy proxy)
    {
        this.proxy = proxy;
    }
    
    @Override
    public boolean isUseProxy()
    {
        // A proxy counts only with a non-null address and a port above 0; otherwise the request
        // goes straight to the target.
        if (getProxy() != null && getProxy().getIpAddress() != null && getProxy().getPort() > 0) {
            return true;
        }
        return false;
    }
    
    @Override
    public TCPResponse generateTCPResponse()
    {
        return new HttpResponse();
    }
    
    public final synchronized String getUrl()
    {
        // The port part is left out only for 80; through a proxy it is still the target's port,
        // and the query string is not included.
        return "http://"+getHost()+(super.getPort()==80?"":":"+super.getPort())+(getFilename());
    }

    /**
     * Holds the query string for GET and the form body for POST, as getRequestString writes it.
     */
    public synchronized String getParam()
    {
        return param;
    }

    public synchronized void setParam(String param)
    {
        this.param = param;
    }
}
