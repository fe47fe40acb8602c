package com.fenletro.sdk.util;

import com.fenletro.sdk.domain.GiftInfo;

import java.util.Comparator;

/**
 * 按 order 升序排序的比较器
 * 任一参数为 null 或两者 order 相等时返回 0
 */
public class SortDate implements Comparator<GiftInfo>{
		public int compare(GiftInfo lhs, GiftInfo rhs) {
			int flag = 0;
			if(lhs == null || rhs == null){
				return flag;
			}else {
				if (lhs.getOrder() > rhs.getOrder()) {
					flag = 1;
				}else if(lhs.getOrder() != rhs.getOrder()){
					flag = -1;
				}
			}
			return flag;
		}
	}
