/*
 * Builds one plain-text UTF-8 message and sends it over SMTP with password authentication and
 * STARTTLS. The setters only store values, and send() reads them all at once, so every setter must
 * run before send(). The SMTP settings are rebuilt on each send() call, with system properties
 * applied last.
 */
package ru.quademex.himbyttorg;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

//Отправка письма по SMTP от имени user; сервер - почтовый сервер домена отправителя,
//либо из системных свойств mail.smtp.* (host, port и т.д.)
public class Mail {
    private final String user;
    private final String password;
    private String[] to = {};
    private String from = "";
    private String subject = "";
    private String body = "";

    public Mail(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean send() throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", "smtp." + user.substring(user.indexOf('@') + 1));
        props.put("mail.smtp.port", "587");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        // This loop runs after the defaults, so any mail.smtp.* system property replaces them.
        // MailTest relies on this to send to a local server with STARTTLS off.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("mail.smtp.")) props.put(name, System.getProperty(name));
        }
        // The session asks this authenticator for credentials because mail.smtp.auth is "true".
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        InternetAddress[] addresses = new InternetAddress[to.length];
        // Each recipient is parsed separately, so one malformed address makes send() throw before
        // anything is sent.
        for (int i = 0; i < to.length; i++) addresses[i] = new InternetAddress(to[i]);
        msg.setRecipients(Message.RecipientType.TO, addresses);
        msg.setSubject(subject, "UTF-8");
        msg.setText(body, "UTF-8");
        Transport.send(msg);
        // send() never returns false; every failure reaches the caller as an exception.
        return true;
    }
}
