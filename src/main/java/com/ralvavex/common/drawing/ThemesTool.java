package com.ralvavex.common.drawing;

/** This class handles color themes discovery and management */
public class ThemesTool
{
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_INVERTED = 1;
    public static final int THEME_HIGH_CONTRAST = 2;
    public static final int THEME_BLUE = 3;
    public static final int THEME_GREEN = 4;
    public static final int THEME_BEACH = 5;
    public static final int NB_THEMES = 6;

    /** Colors used for themes: 0-Text,1-Link,2-Background,3-SearchHighlight */
    private static int[][] THEME_COLORS = {
        {0x000000, 0x0000FF, 0xFFFFFF, 0xFFFF00},   // DEFAULT
        {0xFFFFFF, 0xFFFF00, 0x000000, 0x0000FF},   // INVERTED
        {0xFFFF00, 0xFF0000, 0x000000, 0xAA0000},   // HIGH_CONTRAST
        {0x0000FF, 0xFF0000, 0x94FFFF, 0xFF9494},   // BLUE
        {0xFFFFFF, 0xFFFF00, 0x55AA00, 0x007D00},   // GREEN
        {0x0000FF, 0xAA007F, 0xF1FF94, 0x00FFFF} }; // BEACH

    /**
     * Get an array of 4 colors values: 0-Text,1-Link,2-Background,3-SearchHighlight
     * @param theme An index of one of the themes
     * @return the colors of the theme
     */
    public static int[] getTheme(int theme)
    {
        return THEME_COLORS[theme];
    }


    /**
     * Return the id of the theme that correspond to the given colors
	 *
     * @param textColor The text color to use
     * @param linkColor The link color to use
     * @param backgroundColor The background color to use
     * @param highlightColor The search highlight color to use
     * @return The id of the found theme, -1 if no matching theme was found
     */
    public static int getThemeIDFromColors(int textColor, int linkColor, int backgroundColor, int highlightColor)
    {
        int length = THEME_COLORS.length;

        /* for each theme in the table */
        for (int theme = 0; theme < length; theme++)
        {
            if (textColor       == THEME_COLORS[theme][0] &&
                linkColor       == THEME_COLORS[theme][1] &&
                backgroundColor == THEME_COLORS[theme][2] &&
                highlightColor  == THEME_COLORS[theme][3] )
            {
                /* return it */
                return theme;
            }
        }

        return -1;
    }
}
