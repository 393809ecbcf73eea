/*
 * Sends a mail by speaking SMTP directly over a TCP socket, without JavaMail. execute checks the
 * fields, then sends HELO, MAIL FROM, one RCPT TO per to, cc and bcc address, and DATA. The DATA
 * block holds hand-built headers and a dot-stuffed body, followed by QUIT. Each server reply is
 * read as one line and printed to standard output without being inspected. A true result therefore
 * means the exchange finished without an I/O error. The fields are set through the full
 * constructor or the setters before execute.
 */
package com.sohu.rd.td.util.mail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class SMTPSender {
	
	private String from = null;
	private String[] to = null;
	private String[] cc = null;
	private String[] bcc = null;
	private String subject = null;
	private String content = null;
	private boolean isHTML = false;
	
	public SMTPSender(){
		
	}
	
	public SMTPSender(String from, String[] to, String[] cc, String[] bcc, String subject, String content, boolean isHTML){
		this.from = from;
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
		this.subject = subject;
		this.content = content;
		this.isHTML = isHTML;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String[] getTo() {
		return to;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public String[] getCc() {
		return cc;
	}

	public void setCc(String[] cc) {
		this.cc = cc;
	}

	public String[] getBcc() {
		return bcc;
	}

	public void setBcc(String[] bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isHTML() {
		return isHTML;
	}

	public void setHTML(boolean html) {
		isHTML = html;
	}
	
	/**
	 * Uses gb2312 as the default charset.
	 */
	public boolean execute(){
		return execute("gb2312");
	}
	
	/**
	 * Returns false without connecting when from is null or to is null or empty. It also returns
	 * false when any header value or the charset name holds CR or LF, which could otherwise start
	 * a new SMTP command or header line.
	 */
	public boolean execute(String encode) {
		
		boolean isSuccess = false;
		if(this.from==null || to==null || to.length==0){
			return isSuccess;
		}
		if(hasLineBreak(from) || hasLineBreak(to) || hasLineBreak(cc) || hasLineBreak(bcc)
				|| hasLineBreak(subject) || hasLineBreak(encode)){
			return isSuccess;
		}
		
		Socket socket = null;
		try {
			// The server is the one of the JavaMail properties mail.smtp.host and mail.smtp.port.
			socket = new Socket(System.getProperty("mail.smtp.host", "smtp.mailhost.example"),
					Integer.getInteger("mail.smtp.port", 25).intValue());
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// Commands, headers and body are all encoded in the given charset. Autoflush is off,
			// so each command is flushed before its reply is read.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), encode), false);
			System.out.println(in.readLine());
			out.print("HELO mailhost.example\r\n");
			out.flush();
			System.out.println(in.readLine());
			out.print("MAIL FROM:"+from+"\r\n");
			out.flush();
			System.out.println(in.readLine());
			// cc and bcc addresses each get their own RCPT so the server delivers to them too; the
			// message carries no BCC header.
			for(int n=0;n<to.length;n++){
				out.print("RCPT TO:"+to[n]+"\r\n");
				out.flush();
				System.out.println(in.readLine());
			}
			if(cc!=null && cc.length>0){
				for(int n=0;n<cc.length;n++){
					out.print("RCPT TO:"+cc[n]+"\r\n");
					out.flush();
					System.out.println(in.readLine());
				}
			}
			if(bcc!=null && bcc.length>0){
				for(int n=0;n<bcc.length;n++){
					out.print("RCPT TO:"+bcc[n]+"\r\n");
					out.flush();
					System.out.println(in.readLine());
				}
			}
			out.print("DATA\r\n");
			out.flush();
			System.out.println(in.readLine());
			out.print("FROM:"+from+"\r\n");
			StringBuffer buf = new StringBuffer();
			// Addresses are joined with ";", so to {"a@x", "b@y"} gives the header "TO:a@x;b@y".
			for(int n=0;n<to.length;n++){
				buf.append((n>0?";":"")+to[n]);
			}
			out.print("TO:"+buf+"\r\n");
			if(cc!=null && cc.length>0){
				buf = new StringBuffer();
				for(int n=0;n<cc.length;n++){
					buf.append((n>0?";":"")+cc[n]);
				}
				out.print("CC:"+buf+"\r\n");
			}
			if(subject!=null){
				out.print("SUBJECT:"+subject+"\r\n");
			}
			// Only HTML mail gets a Content-Type line. Plain mail carries no charset header.
			if(isHTML){
				out.print("Content-Type:text/html;charset="+encode+"\r\n");
			}
			// An empty line ends the headers.
			out.print("\r\n");
			if(content!=null){
				// Dot-stuffing keeps a body line that starts with "." from being read as the end
				// of DATA. The line ".\r\n" below is what ends the message.
				out.print(dotStuff(content)+"\r\n");
			}
			out.print(".\r\n");
			out.flush();
			System.out.println(in.readLine());
			out.print("QUIT\r\n");
			out.flush();
			System.out.println(in.readLine());
			// Reached only after the final QUIT reply line was read, whatever that reply said.
			isSuccess = true;
System.out.println("isSuccess: "+isSuccess);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The socket is closed in every case, and an error on close is ignored.
			if(socket!=null){
				try{socket.close();}catch(Exception e){}
			}
		}
		return isSuccess;
	}
	
	/**
	 * A null value counts as having no line break, so optional null fields pass the check.
	 */
	private static boolean hasLineBreak(String s){
		return s!=null && (s.indexOf('\r')>=0 || s.indexOf('\n')>=0);
	}
	
	private static boolean hasLineBreak(String[] values){
		if(values!=null){
			for(int n=0;n<values.length;n++){
				if(hasLineBreak(values[n])){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Doubles a '.' that opens the text or follows a CR or LF. Tracing "a\n.b": 'a' clears
	 * lineStart, '\n' sets it, and the '.' gets an extra dot, giving "a\n..b". A null argument
	 * throws, so execute calls this only for non-null content.
	 */
	private static String dotStuff(String s){
		StringBuffer buf = new StringBuffer(s.length());
		boolean lineStart = true;
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if(lineStart && c=='.'){
				buf.append('.');
			}
			buf.append(c);
			lineStart = (c=='\r' || c=='\n');
		}
		return buf.toString();
	}
	
	/**
	 * Sends one sample HTML message with cc and bcc, using execute's default charset, and prints
	 * the result.
	 */
	public static void main(String[] args){
		String from = "sender@mailhost.example";
		String[] to = { "recipient@corp.example" };
		String[] cc = { "copy@webmail.example" };
		String[] bcc = { "blindcopy@freemail.example" };
		String subject = "hello";
		String content = "<html><head><title>hello</title></head><body>hello</body></html>";
		boolean isHTML = true;
		SMTPSender ss = new SMTPSender();
		ss.setFrom(from);
		ss.setTo(to);
		ss.setCc(cc);
		ss.setBcc(bcc);
		ss.setSubject(subject);
		ss.setContent(content);
		ss.setHTML(isHTML);
		boolean isSuccess = ss.execute();
		System.out.println(isSuccess);
	}
}
