package com.symerex.client.tv;

/**
 * A home-screen widget tile: its place in SymeRexAppWidget.tiles and what the widget shows for it.
 */
public class MarketingTile {
	public int tile_index;
	public String title;
	public String imageUrl;

	public MarketingTile(int tile_index, String title, String imageUrl) {
		this.tile_index = tile_index;
		this.title = title;
		this.imageUrl = imageUrl;
	}
}
