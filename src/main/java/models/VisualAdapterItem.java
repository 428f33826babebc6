/*
 * Plain data for one view item: a title, a finish type, a temperature as text and as a number,
 * back and forward visibility flags, a background color string and a drawable resource id.
 */
package models;

public class VisualAdapterItem {
    public String Title;
    public String MeatFinishType;
    public String TemperatureText;
    public int Temperature;
    public boolean BackHidden;
    public boolean Forwardhidden;
    public String BackgroundColor;
    public int ImageDrawableId;

    public VisualAdapterItem(String title, String meatFinishType, String temperatureText, int temperature, boolean backHidden, boolean forwardhidden, String backgroundColor, int imageDrawableId) {
        Title = title;
        MeatFinishType = meatFinishType;
        TemperatureText = temperatureText;
        Temperature = temperature;
        BackHidden = backHidden;
        Forwardhidden = forwardhidden;
        BackgroundColor = backgroundColor;
        ImageDrawableId = imageDrawableId;
    }
}
