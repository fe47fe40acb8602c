/*
 * One entry of a gift list; getOrder returns the order field for sorting.
 */
package com.fenletro.sdk.domain;

/**
 * 礼包列表中的一项
 */
public class GiftInfo {
	public String giftName;
	public String giftType;
	public String giftPic;
	// 排序用的序号
	public int order;

	public int getOrder() {
		return order;
	}
}
