/*
 * Kinds of Message; Message.Builder and Response both default to NOTIFICATION.
 */
package com.cyrevel.apollo.business.communication.protocal;

public enum MessageType {
	
	HELLO, 
	
	/**
	 * 注册设备
	 */
	REGISTER, 
	UNREGISTER, 
	NOTIFICATION, ACK;
}
