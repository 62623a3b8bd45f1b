package com.elviren.sms;

import java.util.Date;

/** Internal representation of a UCP Message.*/
public class UcpMessage extends SmsMessage {

	/**
	 * Each flag is a distinct single bit, so they can be combined with OR.
	 */
	static final int FLAG_DELIVERY_REPORT = 0x01;
	static final int FLAG_SUBMIT = 0x02;
	static final int FLAG_STATUS = 0x04;


	private Date deferredDelivery;
	private long sequenceNumber;
	private int priority;
	private int messageNumber;

	private int commandType;
	private String commandData;

	/** Sets the time to defer delivery until.
	* @param t the time to defere delivery until.
	*/
	public void setDeferredDelivery(Date t) {
		deferredDelivery = t;
	}


	/** Gets the time that the delivery of this message
	* is to be attempted.
	* @return The time to delay delivery.
	*/
	public Date getDeferredDelivery() {
		return deferredDelivery;
	}


	/**
	 * Type and data are stored as a pair; nothing here checks that they belong together.
	 */
	void setCommand(int type, String data) {
		commandType = type;
		commandData = data;
	}

	int getCommandType() {
		return commandType;
	}

	String getCommandData() {
		return commandData;
	}
}
