/*
 * Carries whether a forecast image fetch succeeded and, on failure, the exception message.
 */
package com.landalia.pm25map.data;

/**
 * 图片加载完毕事件
 */
public final class ImageLoadEvent {

	public boolean success = true;
	public String message = "";

	public ImageLoadEvent(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
}
