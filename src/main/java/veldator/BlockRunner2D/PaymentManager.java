package veldator.BlockRunner2D;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.SmsConfig;

/**
 * The purchase check: an item is paid for by one SMS, described by SmsConfig. Paid items are kept
 * in the record store named by store, one byte an item.
 */
final class PaymentManager {

	private String store;

	/**
	 * Sized once to items. An item outside 0..items-1 throws in isUnlocked and requestUnlock.
	 */
	private boolean[] unlocked;

	PaymentManager(String store, GameCanvas canvas, int items) {
		this.store = store;
		unlocked = new boolean[items];
		try {
			DataInputStream dis = Mid.readRecord(store);
			for (int i = 0; i < items; i++) {
				// readBoolean reads one byte. A store shorter than items stops here: the flags
				// read so far are kept and the rest stay unpaid.
				unlocked[i] = dis.readBoolean();
			}
		} catch (Exception e) {
			// no store yet: nothing is paid
		}
	}

	final boolean isUnlocked(int item) {
		return unlocked[item];
	}

	/**
	 * Sends the payment SMS; the item is marked paid only when the send succeeds.
	 */
	final void requestUnlock(int item) {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + SmsConfig.getSpNumber());
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(SmsConfig.getMtContent());
			connection.send(message);

			unlocked[item] = true;
			// Written as 1 or 0 bytes in item order, the layout the constructor reads back with
			// readBoolean.
			byte[] data = new byte[unlocked.length];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (unlocked[i] ? 1 : 0);
			}
			Mid.writeRecord(store, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after both success and failure, so the connection is always closed once opened.
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}
}
