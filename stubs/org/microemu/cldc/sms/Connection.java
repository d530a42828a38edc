/*
 * Stand-in for the SMS network, the billing service behind "Play". It is not a real network:
 * MicroEmulator loads this class for sms:// addresses (org.microemu.cldc.<scheme>.Connection), and
 * every message sent through it is refused, so no payment goes through. Only a test's own call to
 * setAccepting(true) makes it accept; then it keeps the messages it was sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private static boolean accepting = false;

    /** "address text" of each message accepted, oldest first */
    public static final Vector sent = new Vector();

    private String address;

    public static void setAccepting(boolean accept) {
        accepting = accept;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name.substring(name.indexOf("://") + 3);
        return connection;
    }

    /**
     * Any type gives a text message here, while JSR 120 throws IllegalArgumentException for an
     * unknown type.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (!accepting) {
            throw new IOException("SMS refused");
        }
        sent.addElement(address + " " + ((Text) message).text);
    }

    public void close() {
    }

    static final class Text implements TextMessage {

        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
