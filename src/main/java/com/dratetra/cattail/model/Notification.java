package com.dratetra.cattail.model;

/**
 * One notification of the feed. prepare() builds the message that the dialogs show: the text
 * followed by its link, which Linkify makes clickable.
 */
public class Notification {

	private String tweetId, text, link, date, message;

	public Notification(String tweetId, String text, String link, String date) {
		this.tweetId = tweetId;
		this.text = text;
		this.link = link;
		this.date = date;
		this.message = text;
	}

	public void prepare() {
		message = text + "\n" + link;
	}

	public String getTweetId() {
		return tweetId;
	}

	public String getText() {
		return text;
	}

	public String getDate() {
		return date;
	}

	public String getMessage() {
		return message;
	}
}
