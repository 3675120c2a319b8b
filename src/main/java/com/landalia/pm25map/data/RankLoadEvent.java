/*
 * Carries whether a ranking fetch succeeded and, on failure, the exception message.
 */
package com.landalia.pm25map.data;

/**
 * 排行加载完毕事件
 */
public final class RankLoadEvent {

	public boolean success = true;
	public String message = "";

	public RankLoadEvent(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
}
