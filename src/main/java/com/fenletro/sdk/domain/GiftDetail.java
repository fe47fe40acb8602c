/*
 * Holds a success flag and the array of gift types, each with an id and a name.
 */
package com.fenletro.sdk.domain;

/**
 * 礼包详情: 可领取的礼包类型
 */
public class GiftDetail {
	public boolean success;
	public GiftType[] giftTypeList;

	public static class GiftType {
		public String id;
		public String name;
	}
}
