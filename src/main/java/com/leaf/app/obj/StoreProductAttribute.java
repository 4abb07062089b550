package com.leaf.app.obj;

/**
 * One variant of a product, built from each entry of a product's attributes array.
 */
public class StoreProductAttribute {
    public int attributeId;                   // Unique attribute id
    public String attributeName;              // Attribute name .... eg: RED-M
    public double attributePrice;             // Additional cost of this attribute... extra cost of RED-M color/category
    public String attributePhotoUrl;          // Specific product photo for this attribute
}
