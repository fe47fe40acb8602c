/*
 * Plain holder of one message's title, id, time and type strings.
 */
package com.fenletro.sdk.domain;

/**
 * 游戏消息
 */
public class MessageInfo {
	public String title;
	public String id;
	public String time;
	public String type;
}
