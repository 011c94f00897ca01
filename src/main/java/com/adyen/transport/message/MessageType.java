/*
 * Maps each wire type id to the message class that parse() builds for it, while construct() writes
 * the id through getMessageTypeId(). Several ids share one class, for example 0x05, 0x07, 0x09 and
 * 0x0B all map to UrlPostData. An instance therefore tells these ids apart by the MessageType
 * stored in it.
 */
package com.adyen.transport.message;

public enum MessageType {
	pingRequest(0x01, PingRequest.class), pingResponse(0x02, PingResponse.class),
	urlPostSetup(0x03, UrlPostSetup.class), urlPostSetupAck(0x04, UrlPostSetupAck.class), urlPostRequestData(0x05, UrlPostData.class),
	urlPostRequestDataAck(0x06, UrlPostDataAck.class), urlPostRequestFinData(0x07, UrlPostData.class),
	urlPostRequestFinDataAck(0x08, UrlPostDataAck.class), urlPostResponseData(0x09, UrlPostData.class),
	urlPostResponseDataAck(0x0A, UrlPostDataAck.class), urlPostResponseFinData(0x0B, UrlPostData.class),
	urlPostResponseFinDataAck(0x0C, UrlPostDataAck.class), urlPostClientFailed(0x0D, UrlPostFailed.class),
	urlPostClientFailedAck(0x0E, UrlPostFailedAck.class), urlPostServerFailed(0x0F, UrlPostFailed.class),
	urlPostServerFailedAck(0x10, UrlPostFailedAck.class), postResponseStart(0x21, PostResponseStart.class), // 33
	postResponseStartAck(0x22, PostResponseStartAck.class); // 34
	private int typeCode;
	private Class<? extends AbstractMessage> cls;

	private MessageType(int typeCode, Class<? extends AbstractMessage> cls) {
		this.typeCode = typeCode;
		this.cls = cls;
	}
	
	/**
	 * The cast to byte keeps every current code unchanged, because all of them are below 128.
	 */
	public byte getMessageTypeId(){
		return (byte)typeCode;
	}

	/**
	 * Linear search over all constants. It returns null for an unknown id such as 0x11, and
	 * parse() turns that null into a ParseException.
	 */
	public static MessageType toMessageType(int in) {
		for (MessageType type : MessageType.values()) {
			if (in == type.typeCode) {
				return type;
			}
		}
		return null;

	}

	public Class<? extends AbstractMessage> getCls() {
		return cls;
	}
}
