package com.ralvavex.common.drawing;

/**
 * Device specific factory for Font objects. */
public interface FontFactory {

    /**
     * Return default font family name on the target device.
     * @return default font family name on the target device
     */
    public String getDefaultFamilyName();

    /**
     * Return default font size on the target device.
     * @return default font size on the target device
     */
    public int getDefaultFontSize();

    /**
     * Get the name of all the font families available on the target device.
     * @return a string array containing the names of all available font families.
     */
    public String[] getAvailableFamilyNames();

    /**
     * Return a new font object.
     * @param familyName the family name
     * @param size the size of the font
     * @param bold the font bold property
     * @param italic the font italic property
     * @param underlined the font underlined property
     * @return a new Font based on provided parameters
     */
    public Font getFont(String familyName, int size, boolean bold, boolean italic, boolean underlined);

}
