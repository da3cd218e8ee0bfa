package com.gamecolony.base;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host framework's Messenger (not served by any registry): shows a message as a
 * dialog over the resumed activity, a button for each option.
 */
public class Messenger {
	private static final Messenger instance = new Messenger();

	public static Messenger getInstance() {
		return instance;
	}

	/**
	 * The host queues messages by importance; here each is shown at once, so important is not read.
	 */
	public void postMessage(Message message, boolean important, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.getCurrentActivity())
				.setTitle(message.title).setMessage(message.message).setCancelable(cancelable);
		for (int i = 0; i < message.optionTitles.size() && i < 3; i++) {
			String title = message.optionTitles.get(i);
			DialogInterface.OnClickListener listener = message.optionListeners.get(i);
			if (i == 0) {
				builder.setPositiveButton(title, listener);
			} else if (i == 1) {
				builder.setNegativeButton(title, listener);
			} else {
				builder.setNeutralButton(title, listener);
			}
		}
		builder.show();
	}

	public static class Message {
		private String title;
		private String message;
		private List<String> optionTitles = new ArrayList<String>();
		private List<DialogInterface.OnClickListener> optionListeners = new ArrayList<DialogInterface.OnClickListener>();
	}

	public static class MessageBuilder {
		private Message message = new Message();

		public MessageBuilder setTitle(String title) {
			message.title = title;
			return this;
		}

		public MessageBuilder setMessage(String text) {
			message.message = text;
			return this;
		}

		public MessageBuilder addOption(String title, DialogInterface.OnClickListener listener) {
			message.optionTitles.add(title);
			message.optionListeners.add(listener);
			return this;
		}

		public Message create() {
			return message;
		}
	}
}
