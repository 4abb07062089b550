// Stand-in for Play services Vision (com.google.android.gms.vision.barcode.Barcode): one decoded
// code.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
