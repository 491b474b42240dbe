package com.ralvavex.common.drawing;

/** Provide various tools for font manipulations. */
public class FontTools
{
   private FontTools() {}  // No public constructor

   /**
    * Retrieve a new font's size that is above or under the given size. This method searches
    * the index of the given size in the font's available sizes, then takes the size located
    * under or above this index.
    * @param font The font for which the new size will be
    * @param oldSize The size which we are searching a bigger or smaller one
    * @param above true to get the next bigger size, false to get the next smaller one
    * @return The new font's size option for the given font
    */
   public static int getDifferentSize(Font font, int oldSize, boolean above)
   {
       int index;
       int newIndex;
       int[] sizes = font.getAvailableSizes();

       /* If no size is available return the current one */
       if (sizes.length == 0)
       {
            return font.getSize();
       }
       /* Search the index of the current size */
       index = indexOfSize(sizes, oldSize);
       /* Search for the next index */
       newIndex = ((above) ? index + 1 : index - 1);
       /* do not change font when out of array */
       if (newIndex < 0)
       {
           newIndex = 0;
       }
       /* do not change font when out of array */
       if (newIndex >= sizes.length)
       {
           newIndex = sizes.length - 1;
       }

       return sizes[newIndex];
   }

   /**
    * Derive a font whose size is shifted from the base size according to the given HTML size.
    * @param size the HTML font size (3 is the base size)
    * @param font The font to derive
    * @param baseSize The base size
    * @return the new font
    */
   public static Font setHTMLFontSize(int size, Font font, int baseSize)
   {
       int[] sizes = font.getAvailableSizes();

       /* If no size is available return the current font */
       if (sizes.length == 0)
       {
           return font;
       }
       /* Search the index of the base size */
       int index = indexOfSize(sizes, baseSize);
       /* Set the new size index depending on the HTML tag */
       index += (size - 3);
       if (index < 0)
       {
           /* do not change font when out of array */
           index = 0;
       }
       if (index >= sizes.length)
       {
           /* do not change font when out of array */
           index = sizes.length - 1;
       }
       return font.derive(sizes[index]);
   }

   /**
    * Find the index of the first size that is not smaller than the given size.
    * @param sizes is the array of ordered font's sizes
    * @param size the searched size
    * @return The index position of the searched size in the array
    */
   static int indexOfSize(int[] sizes, int size)
   {
       int index = 0;
       int sizeLength = sizes.length;

       while ((index < sizeLength) && (sizes[index] < size))
       {
           // Search the index of the given size
           index++;
       }

       return index;
   }

   /**
    * Retrieve the font's name that follows the given font's name in the available font's names.
    * @param font The Font for which the new name will be
    * @param fonts Where to find names
    *
    * @return The new font name option for the given font
    */
   public static String getNextFontName(Font font, FontFactory fonts)
   {
       int index;
       /* Get the array of available font families */
       String[] names = fonts.getAvailableFamilyNames();

       /* If no name is available return the current one */
       if (names.length == 0)
       {
           return font.getFamilyName();
       }
       /* Add 1 to the index result to get the new one */
       index = indexOfFamily(names, font.getFamilyName()) + 1;
       /* wrap around when out of array */
       if (index >= names.length)
       {
           index = 0;
       }

       return names[index];
   }

   /**
    * Find which index contain the given name int the given array and return it to the caller.
    * @param names is the array of ordered font's names
    * @param name is the font name you want to find the index in <code>names</code>
    * @return the index of <code>name</code> int <code>names</code>
    */
   static int indexOfFamily(String[] names, String name)
   {
       /* Set the index to the position of the font if it exist */
       int index = 0;
       int namesLength = names.length;

       while ((index < namesLength) && ((names[index].trim()).equals(name.trim()) == false))
       {
           // Search the index of the given family name
           index++;
       }

       return index;
   }
}
