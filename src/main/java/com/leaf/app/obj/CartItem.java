/*
 * Mutable holder for one shopping cart line: the product, chosen attribute ids, unit price and
 * quantity, delivery method (Pickup by default) and leaf point figures.
 */
package com.leaf.app.obj;

import java.util.ArrayList;

public class CartItem {
	
	public enum DeliveryMethod {Pickup, Delivery, CashOnDelivery, CashOnPickup, CashOnCommunityPickup};
		
	public int productId;
	public ArrayList<Integer> attributes = new ArrayList<Integer>();
	public double unitPrice;
	public int quantity;
	public DeliveryMethod deliveryMethod = DeliveryMethod.Pickup;
	public int useLeafPoints;
	public int maxLeafPoints;
	public double leafPointsSavedTotal;
}
