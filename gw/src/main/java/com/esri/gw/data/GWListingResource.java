package com.esri.gw.data;

/**
 * The listing of a portal item: the portal keeps no marketplace listing of its
 * own, so a listing is its item.
 */
public class GWListingResource {

	/** The listed item. */
	public static class Item {

		private final String id;

		public Item(final String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	private final Item item;

	/**
	 * Any id is taken here, null included. Only GWContent.getListingByItemId refuses null and
	 * empty ids.
	 */
	public GWListingResource(final String itemId) {
		this.item = new Item(itemId);
	}

	public Item getItem() {
		return item;
	}
}
