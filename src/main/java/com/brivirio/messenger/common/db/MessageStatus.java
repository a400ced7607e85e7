/*
 * Message states, each with a fixed integer from 1 to 7 in declaration order.
 */
package com.brivirio.messenger.common.db;

public enum MessageStatus {

	COMPRESSING(1),
	COPY_TO_FOLDER(2),
	UPLOADING(3),
	NEW(4),
	SEND(5),
	RECEIVED(6),
	READ(7),
	;

	private int value;

	MessageStatus(int value){
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
