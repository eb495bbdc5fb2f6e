/*
 * An immutable record of one charge package from the server list, set once in the constructor.
 * Prices and flags stay strings as received.
 */
package com.keepc.base;

/**
 * 充值套餐（服务器goods_list中的一项）
 */
public class ChargePackageItem {
	private int sort_id;
	private String bid;
	private String goods_id;
	private String recommend_flag;
	private String name;
	private String des;
	private String price;
	private String buy_limit;
	private String goods_type;
	private String total_flag;

	/**
	 * Arguments are stored in the order given with no checks, so null values pass straight through
	 * to the getters.
	 */
	public ChargePackageItem(int sort_id, String bid, String goods_id, String recommend_flag, String name,
			String des, String price, String buy_limit, String goods_type, String total_flag) {
		this.sort_id = sort_id;
		this.bid = bid;
		this.goods_id = goods_id;
		this.recommend_flag = recommend_flag;
		this.name = name;
		this.des = des;
		this.price = price;
		this.buy_limit = buy_limit;
		this.goods_type = goods_type;
		this.total_flag = total_flag;
	}

	public String getBid() {
		return bid;
	}

	public String getGoods_id() {
		return goods_id;
	}

	/**
	 * The flag is a string, so callers compare it as text rather than as a number.
	 */
	public String getRecommend_flag() {
		return recommend_flag;
	}

	public String getName() {
		return name;
	}

	public String getDes() {
		return des;
	}

	/** 价格，单位分 **/
	public String getPrice() {
		return price;
	}
}
