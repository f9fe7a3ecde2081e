/*
 * Carries a player image: its URL, its pixel width and height, and its raw bytes. The no-argument
 * constructor leaves all four at their defaults. getImage returns the stored array reference
 * itself.
 */
package com.calvotor.sdk.agent.leaderboard;

public class SGPlayerImage {
	private String url;

	private int width;

	private int height;

	private byte[] imgData;

	public SGPlayerImage() {
		super();
	}

	public SGPlayerImage(String url, int width, int height, byte[] data) {
		this.url = url;
		this.width = width;
		this.height = height;
		this.imgData = data;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getImage() {
		return imgData;
	}

	public String getImageURL() {
		return url;
	}

	public int getWidth() {
		return width;
	}
}
