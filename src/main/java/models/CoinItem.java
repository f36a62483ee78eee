/*
 * Mutable coin record: a symbol, price text, an image URL and bitmap, five int wallet fields, and
 * a view with its id.
 */
package models;

import android.graphics.Bitmap;
import android.view.View;

public class CoinItem {
    public String imageUrl;
    public String cryptoShort;
    public String priceUsd;
    public int wallet1, wallet2, wallet3, wallet4, wallet5;
    public Bitmap image;
    public View view;
    public int viewId;
}
