/*
 * Sends one mail through JavaMail from fields set beforehand with the setters. send() sends plain
 * text to the TO list only, unless isHtml is set; then it hands off to sendHtml with the encode
 * field. In each path the recipient arrays are joined with commas through
 * StringTools.arrayToString, then parsed by InternetAddress.parse. The HTML paths also add cc and
 * bcc when those arrays are non-null. Every send method catches all exceptions and returns false
 * instead of throwing. The HTML methods write the SMTP host into JVM system properties.
 */
package com.sohu.rd.td.util.mail;

import com.sohu.rd.td.util.text.StringTools;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class MailSender {
	
    private String fromUser = null;
    
	/**
	 * Must be set before any send, because every path parses it. In the HTML methods a null cc or
	 * bcc array just skips that header.
	 */
	private String[] toUsers = null;
	
	private String[] ccUsers = null;
	
	private String[] bccUsers = null;
	
    private String subject = null;
    
    private String content = null;

    /**
     * Only send() reads this flag. It picks the HTML path over plain text.
     */
    private boolean isHtml = false;
    
    //smtp
    private String smtp = null;
    
    /**
     * Charset name for the HTML path of send(). When it is null, sendHtml falls back to gbk.
     */
    private String encode = null;
    
	/**
	 * A failure here returns false without printing the exception, unlike the HTML methods.
	 */
	public boolean send() {
		if (isHtml) {
			return sendHtml(encode);
		}

		try {
			// The system properties are the defaults, so mail.smtp.port is read from them.
			Properties props = new Properties(System.getProperties());
			Session sendMailSession = Session.getInstance(props, null);
			// props is a new object whose defaults are the system properties, so the host put here
			// stays local to this message.
			props.put("mail.smtp.host", this.smtp);
	
			Message newMessage = new MimeMessage(sendMailSession);
			newMessage.setFrom(new InternetAddress(fromUser));
			newMessage.setRecipients(Message.RecipientType.TO,
					InternetAddress.parse(StringTools.arrayToString(toUsers, ",")));
			newMessage.setSubject(this.subject);
			newMessage.setSentDate(new Date());
			newMessage.setText(this.content);
			Transport.send(newMessage);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
    /**
     * Sends a multipart message with one HTML part. The charset is fixed at gb2312, the encode
     * field is ignored, and the body is prefixed with a meta tag that names the charset.
     */
    public boolean sendHtml_bp() {
        try {
        	
            // The host is written into the JVM system properties, so it changes mail.smtp.host for
            // the whole process.
            Properties props = System.getProperties();
            props.put("mail.smtp.host", this.smtp);
            
            Session sendMailSession = Session.getInstance(props, null);
            MimeMessage mimeMsg = new MimeMessage(sendMailSession);

            mimeMsg.setSentDate(new Date());
            mimeMsg.setFrom(new InternetAddress(fromUser));
            mimeMsg.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(StringTools.arrayToString(toUsers, ",")));
            
            if(ccUsers != null)
                mimeMsg.setRecipients(Message.RecipientType.CC,
                        InternetAddress.parse(StringTools.arrayToString(ccUsers, ",")));
            
            if(bccUsers != null)
                mimeMsg.setRecipients(Message.RecipientType.BCC,
	                    InternetAddress.parse(StringTools.arrayToString(bccUsers, ",")));
            
            // The "b" argument base64-encodes the subject as a MIME encoded word, so non-ASCII
            // subjects survive in the header.
            mimeMsg.setSubject(MimeUtility.encodeText(subject, "gb2312", "b"));
			BodyPart mdp = new MimeBodyPart();
			mdp.setContent("<meta http-equiv=Content-Type content=text/html; charset=gb2312>"
                            +content, "text/html;charset=gb2312;");
        
            Multipart mm = new MimeMultipart();
            mm.addBodyPart(mdp);
            mimeMsg.setContent(mm);
            mimeMsg.saveChanges();
            Transport.send(mimeMsg);
            return true;

        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Always uses gbk, whatever the encode field holds.
     */
    public boolean sendHtml() {
        return sendHtml("gbk");
    }
    
    /**
     * With encode "utf-8" the subject is base64-encoded in UTF-8 and the body type becomes
     * "text/html;charset=utf-8". A null encode becomes gbk.
     */
    public boolean sendHtml(String encode) {
        
        if(encode==null)encode="gbk";
        
        try {
            
            // As in sendHtml_bp, this changes mail.smtp.host for the whole JVM, not only for this
            // session.
            Properties props = System.getProperties();
            props.put("mail.smtp.host", this.smtp);

            Session sendMailSession = Session.getInstance(props, null);
            MimeMessage mimeMsg = new MimeMessage(sendMailSession);
            
            mimeMsg.setFrom(new InternetAddress(fromUser));
            mimeMsg.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(StringTools.arrayToString(toUsers, ",")));
            
            if(ccUsers != null)
                mimeMsg.setRecipients(Message.RecipientType.CC,
                        InternetAddress.parse(StringTools.arrayToString(ccUsers, ",")));
            
            if(bccUsers != null)
                mimeMsg.setRecipients(Message.RecipientType.BCC,
	                    InternetAddress.parse(StringTools.arrayToString(bccUsers, ",")));
            
            mimeMsg.setSubject(MimeUtility.encodeText(subject, encode, "b"));
            // The HTML string becomes the single body part; no multipart wrapper is added.
            mimeMsg.setContent(content, "text/html;charset=" + encode);
            
            Transport.send(mimeMsg);
            return true;

        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Builds the same headers as sendHtml, but supplies the body as bytes already encoded in
     * encode, through a DataHandler over MailDataEx. It then sets Content-Type by hand.
     */
    public boolean sendHtmlEx(String encode) {
        
        if(encode == null) encode="gbk";
        
        try {
            
            Properties props = System.getProperties();
            props.put("mail.smtp.host", this.smtp);

            Session sendMailSession = Session.getInstance(props, null);
            MimeMessage mimeMsg = new MimeMessage(sendMailSession);
            
            mimeMsg.setFrom(new InternetAddress(fromUser));
            mimeMsg.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(StringTools.arrayToString(toUsers, ",")));
            
            if(ccUsers != null)
                mimeMsg.setRecipients(Message.RecipientType.CC,
                        InternetAddress.parse(StringTools.arrayToString(ccUsers, ",")));
            
            if(bccUsers != null)
                mimeMsg.setRecipients(Message.RecipientType.BCC,
	                    InternetAddress.parse(StringTools.arrayToString(bccUsers, ",")));
            
            // The subject's charset is passed both to the encoder and to setSubject.
            mimeMsg.setSubject(MimeUtility.encodeText(subject, encode, "b"), encode);
            // content must not be null.
            mimeMsg.setDataHandler(new DataHandler(new MailDataEx(this.content.getBytes(encode))));
            // Content-Type is set after the data handler, so this header is the one that carries
            // the charset.
            mimeMsg.setHeader("Content-Type", "text/html; charset="+encode+";");
            Transport.send(mimeMsg);
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

	public String[] getBccUsers() {
		return bccUsers;
	}

	/**
	 * The setters store the arrays as given, without copying. Changing an array afterwards changes
	 * what a later send uses.
	 */
	public void setBccUsers(String[] bccUsers) {
		this.bccUsers = bccUsers;
	}

	public String[] getCcUsers() {
		return ccUsers;
	}

	public void setCcUsers(String[] ccUsers) {
		this.ccUsers = ccUsers;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public boolean isHtml() {
		return isHtml;
	}

	public void setHtml(boolean isHtml) {
		this.isHtml = isHtml;
	}

	public String getSmtp() {
		return smtp;
	}

	public void setSmtp(String smtp) {
		this.smtp = smtp;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String[] getToUsers() {
		return toUsers;
	}

	public void setToUsers(String[] toUsers) {
		this.toUsers = toUsers;
	}

	public String getEncode() {
		return encode;
	}

	/**
	 * Affects send() only when isHtml is true. The no-argument sendHtml() ignores it.
	 */
	public void setEncode(String encode) {
		this.encode = encode;
	}

}
