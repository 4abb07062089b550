package com.leaf.app.iwantto.appointment;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter
{
    private int min, max;

    public InputFilterMinMax(int min, int max)
    {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max)
    {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        try
        {
            // Parses the text as it would read after the edit, with the new characters placed at
            // the insert position in place of any replaced range. For example,
            // "1" plus typed "5" is checked as 15.
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString());
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        // Returning "" drops the inserted characters, while null keeps them.
        return "";
    }

    private boolean isInRange(int a, int b, int c)
    {        
    	// Bounds may be given in either order, and both ends are inclusive. For example, (10, 1)
    	// accepts 1 through 10.
    	return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
