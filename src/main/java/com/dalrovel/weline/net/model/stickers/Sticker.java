/*
 * Gson-mapped sticker entry that stays Serializable so it can be passed whole; price_type and buy
 * arrive as raw bytes.
 */
package com.dalrovel.weline.net.model.stickers;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Sticker implements Serializable {
  @SerializedName("sticker_id") public int sticker_id;
  @SerializedName("image") public String image;
  @SerializedName("price") public int price;
  @SerializedName("price_type") public byte price_type;
  @SerializedName("buy") public byte buy;

  /**
   * True only when buy is exactly 1, so 0, 2 or any other byte all read as not bought.
   */
  public boolean isBought() {
    return buy == 1;
  }
}
