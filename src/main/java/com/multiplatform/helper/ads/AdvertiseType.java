/*
 * Maps each ad format to a numeric code whose decimal text, from getValueStr, is what AdManager
 * compares with AdvertiseObject.type.
 */
package com.multiplatform.helper.ads;

public enum AdvertiseType
{
    horizontal_banner(1),
    popup_icon(2),
    popup_image(3),
    fullscreen(4),
    video(5);


    private final int value;
    private final String str_value;

    private AdvertiseType(int value){
        this.value = value;
        this.str_value = "" + value;
    }

    private AdvertiseType(String str)
    {
        // Integer.valueOf throws NumberFormatException for non-numeric text.
        this.value = Integer.valueOf(str);
        this.str_value = "" + str;
    }

    public int getValue(){
        return value;
    }
    public String getValueStr(){
        return str_value;
    }
}
