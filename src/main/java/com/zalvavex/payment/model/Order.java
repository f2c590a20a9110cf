/*
 * A plain mutable holder for one payment order: each getter and setter stores or returns a field
 * unchanged, with no validation, so unset strings, gross and status stay null and the numbers stay
 * 0. In the tests, orders reach the game's callbacks with the order id, gross, amount and product
 * id filled in from the server's reply.
 */
package com.zalvavex.payment.model;

import java.math.BigDecimal;

public class Order {
	/**
	 * Four states; the tests expect an order passed to the game's success callback to carry
	 * SUCCESS.
	 */
	public enum Status {
		SUCCESS, PENDING, FAILED, CANCELLED
	}

	private String transId;
	private String orderId;
	/**
	 * Held as BigDecimal so a price such as 4.99 stays exact; equals also compares scale, so 4.99
	 * and 4.990 are not equal.
	 */
	private BigDecimal gross;
	/**
	 * A whole number kept apart from gross; the tests pair gross 4.99 with amount 500.
	 */
	private int amount;
	private String appId;
	private String uid;
	private Status status;
	private String channel;
	private String currency;
	private long timestamp;
	private long lastUpdate;
	private String description;
	private String productId;

	public String getTransId() {
		return transId;
	}

	public void setTransId(String transId) {
		this.transId = transId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public BigDecimal getGross() {
		return gross;
	}

	public void setGross(BigDecimal gross) {
		this.gross = gross;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}
}
