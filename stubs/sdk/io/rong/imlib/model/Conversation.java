/*
 * Stand-in for Rong IM's Conversation model: chat is a service that can't be had here; this holds
 * only the conversation type the app names when it listens for unread counts.
 */
package io.rong.imlib.model;

public class Conversation {
	public enum ConversationType {
		PRIVATE
	}
}
