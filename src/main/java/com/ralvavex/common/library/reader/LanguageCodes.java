/*
 * Names byte constants for primary language ids and, separately, for sub-language ids that refine
 * them; as interface fields they are implicitly public, static and final, so any class
 * implementing the interface can use them as bare names. Sub-language values restart at 1 inside
 * each language group, so one number means different variants (1 is Saudi Arabia for Arabic but US
 * for English) and only has meaning next to its primary id. Every value here lies between 0 and
 * 97, inside the signed byte range; a value above 127 would wrap negative when stored in a byte.
 */
package com.ralvavex.common.library.reader;

public interface LanguageCodes {
    /**
     * Zero is the neutral value for both kinds of id, LID_NEUTRAL here and SUBLID_NEUTRAL further
     * down.
     */
    byte LID_NEUTRAL = 0;

    byte LID_AFRIKAANS = 54;
    byte LID_ALBANIAN = 28;
    byte LID_ARABIC = 1;
    byte LID_ARMENIAN = 43;
    byte LID_ASSAMESE = 77;
    byte LID_AZERI = 44;
    byte LID_BASQUE = 45;
    byte LID_BELARUSIAN = 35;
    byte LID_BENGALI = 69;
    byte LID_BULGARIAN = 2;
    byte LID_CATALAN = 3;
    byte LID_CHINESE = 4;
    /**
     * Croatian has the same primary value, 26, as LID_SERBIAN, so a test on the primary id alone
     * matches both languages and only a sub-language value can tell them apart.
     */
    byte LID_CROATIAN = 26;
    byte LID_CZECH = 5;
    byte LID_DANISH = 6;
    byte LID_DUTCH = 19;
    byte LID_ENGLISH = 9;
    byte LID_ESTONIAN = 37;
    byte LID_FAEROESE = 56;
    byte LID_FARSI = 41;
    byte LID_FINNISH = 11;
    byte LID_FRENCH = 12;
    byte LID_GEORGIAN = 55;
    byte LID_GERMAN = 7;
    byte LID_GREEK = 8;
    byte LID_GUJARATI = 71;
    byte LID_HEBREW = 13;
    byte LID_HINDI = 57;
    byte LID_HUNGARIAN = 14;
    byte LID_ICELANDIC = 15;
    byte LID_INDONESIAN = 33;
    byte LID_ITALIAN = 16;
    byte LID_JAPANESE = 17;
    byte LID_KANNADA = 75;
    byte LID_KAZAK = 63;
    byte LID_KONKANI = 87;
    byte LID_KOREAN = 18;
    byte LID_LATVIAN = 38;
    byte LID_LITHUANIAN = 39;
    byte LID_MACEDONIAN = 47;
    byte LID_MALAY = 62;
    byte LID_MALAYALAM = 76;
    byte LID_MALTESE = 58;
    byte LID_MARATHI = 78;
    byte LID_NEPALI = 97;
    byte LID_NORWEGIAN = 20;
    byte LID_ORIYA = 72;
    byte LID_POLISH = 21;
    byte LID_PORTUGUESE = 22;
    byte LID_PUNJABI = 70;
    byte LID_RHAETOROMANIC = 23;
    byte LID_ROMANIAN = 24;
    byte LID_RUSSIAN = 25;
    byte LID_SAMI = 59;
    byte LID_SANSKRIT = 79;
    /**
     * Shares 26 with LID_CROATIAN; the Serbian sub-language ids below are 2 for Latin and 3 for
     * Cyrillic, and no Serbian constant uses 1.
     */
    byte LID_SERBIAN = 26;
    byte LID_SLOVAK = 27;
    byte LID_SLOVENIAN = 36;
    byte LID_SORBIAN = 46;
    byte LID_SPANISH = 10;
    byte LID_SUTU = 48;
    byte LID_SWAHILI = 65;
    byte LID_SWEDISH = 29;
    byte LID_TAMIL = 73;
    byte LID_TATAR = 68;
    byte LID_TELUGU = 74;
    byte LID_THAI = 30;
    byte LID_TSONGA = 49;
    byte LID_TSWANA = 50;
    byte LID_TURKISH = 31;
    byte LID_UKRAINIAN = 34;
    byte LID_URDU = 32;
    byte LID_UZBEK = 67;
    byte LID_VIETNAMESE = 42;
    byte LID_XHOSA = 52;
    byte LID_ZULU = 53;

    // Sub-language Identifiers
    byte SUBLID_NEUTRAL = 0;

    // Arabic Sub-language Identifiers
    byte SUBLID_ARABIC_SAUDI_ARABIA = 1;
    byte SUBLID_ARABIC_IRAQ = 2;
    byte SUBLID_ARABIC_EGYPT = 3;
    byte SUBLID_ARABIC_LIBYA = 4;
    byte SUBLID_ARABIC_ALGERIA = 5;
    byte SUBLID_ARABIC_MOROCCO = 6;
    byte SUBLID_ARABIC_TUNISIA = 7;
    byte SUBLID_ARABIC_OMAN = 8;
    byte SUBLID_ARABIC_YEMEN = 9;
    byte SUBLID_ARABIC_SYRIA = 10;
    byte SUBLID_ARABIC_JORDAN = 11;
    byte SUBLID_ARABIC_LEBANON = 12;
    byte SUBLID_ARABIC_KUWAIT = 13;
    byte SUBLID_ARABIC_UAE = 14;
    byte SUBLID_ARABIC_BAHRAIN = 15;
    byte SUBLID_ARABIC_QATAR = 16;

    // Azeri Sub-language Identifiers
    byte SUBLID_AZERI_LATIN = 1;
    byte SUBLID_AZERI_CYRILLIC = 2;

    // Chinese Sub-language Identifiers
    byte SUBLID_CHINESE_TRADITIONAL = 1;
    byte SUBLID_CHINESE_SIMPLIFIED = 2;
    byte SUBLID_CHINESE_HONGKONG = 3;
    byte SUBLID_CHINESE_SINGAPORE = 4;

    // Dutch Sub-language Identifiers
    byte SUBLID_DUTCH = 1;
    byte SUBLID_DUTCH_BELGIAN = 2;

    // English Sub-language Identifiers
    byte SUBLID_ENGLISH_US = 1;
    byte SUBLID_ENGLISH_UK = 2;
    byte SUBLID_ENGLISH_AUS = 3;
    byte SUBLID_ENGLISH_CAN = 4;
    byte SUBLID_ENGLISH_NZ = 5;
    byte SUBLID_ENGLISH_EIRE = 6;
    byte SUBLID_ENGLISH_SOUTH_AFRICA = 7;
    byte SUBLID_ENGLISH_JAMAICA = 8;
    /**
     * No English constant takes the value 9; Belize follows Jamaica at 10, so the English
     * sub-language ids are not a contiguous range and cannot index an array without leaving a gap.
     */
    byte SUBLID_ENGLISH_BELIZE = 10;
    byte SUBLID_ENGLISH_TRINIDAD = 11;
    byte SUBLID_ENGLISH_ZIMBABWE = 12;
    byte SUBLID_ENGLISH_PHILIPPINES = 13;

    // French Sub-language Identifiers
    byte SUBLID_FRENCH = 1;
    byte SUBLID_FRENCH_BELGIAN = 2;
    byte SUBLID_FRENCH_CANADIAN = 3;
    byte SUBLID_FRENCH_SWISS = 4;
    byte SUBLID_FRENCH_LUXEMBOURG = 5;
    byte SUBLID_FRENCH_MONACO = 6;

    // German Sub-language Identifiers
    byte SUBLID_GERMAN = 1;
    byte SUBLID_GERMAN_SWISS = 2;
    byte SUBLID_GERMAN_AUSTRIAN = 3;
    byte SUBLID_GERMAN_LUXEMBOURG = 4;
    byte SUBLID_GERMAN_LIECHTENSTEIN = 5;

    // Italian Sub-language Identifiers
    byte SUBLID_ITALIAN = 1;
    byte SUBLID_ITALIAN_SWISS = 2;

    //Korean Sub-language Identifiers
    byte SUBLID_KOREAN = 1;

    // Lithuanian Sub-language Identifiers
    byte SUBLID_LITHUANIAN = 1;

    // Malay Sub-language Identifiers
    byte SUBLID_MALAY_MALAYSIA = 1;
    byte SUBLID_MALAY_BRUNEI_DARUSSALAM = 2;

    // Norwegian Sub-language Identifiers
    byte SUBLID_NORWEGIAN_BOKMAL = 1;
    byte SUBLID_NORWEGIAN_NYNORSK = 2;

    // Portuguese Sub-language Identifiers
    byte SUBLID_PORTUGUESE = 2;
    /**
     * Brazilian is 1 and plain Portuguese is 2, the reverse of the Dutch, French, German, Italian,
     * Spanish and Swedish groups, where the plain variant is 1; code must not assume that 1 is
     * always the base variant.
     */
    byte SUBLID_PORTUGUESE_BRAZILIAN = 1;

    // Serbian Sub-language Identifiers
    byte SUBLID_SERBIAN_LATIN = 2;
    byte SUBLID_SERBIAN_CYRILLIC = 3;

    // Spanish Sub-language Identifiers
    byte SUBLID_SPANISH = 1;
    byte SUBLID_SPANISH_MEXICAN = 2;
    /**
     * No Spanish constant takes 3; Guatemala comes right after Mexican at 4.
     */
    byte SUBLID_SPANISH_GUATEMALA = 4;
    byte SUBLID_SPANISH_COSTA_RICA = 5;
    byte SUBLID_SPANISH_PANAMA = 6;
    byte SUBLID_SPANISH_DOMINICAN_REPUBLIC = 7;
    byte SUBLID_SPANISH_VENEZUELA = 8;
    byte SUBLID_SPANISH_COLOMBIA = 9;
    byte SUBLID_SPANISH_PERU = 10;
    byte SUBLID_SPANISH_ARGENTINA = 11;
    byte SUBLID_SPANISH_ECUADOR = 12;
    byte SUBLID_SPANISH_CHILE = 13;
    byte SUBLID_SPANISH_URUGUAY = 14;
    byte SUBLID_SPANISH_PARAGUAY = 15;
    byte SUBLID_SPANISH_BOLIVIA = 16;
    byte SUBLID_SPANISH_EL_SALVADOR = 17;
    byte SUBLID_SPANISH_HONDURAS = 18;
    byte SUBLID_SPANISH_NICARAGUA = 19;
    byte SUBLID_SPANISH_PUERTO_RICO = 20;

    // Swedish Sub-language Identifiers
    byte SUBLID_SWEDISH = 1;
    byte SUBLID_SWEDISH_FINLAND = 2;

    // Uzbek Sub-language Identifiers
    byte SUBLID_UZBEK_LATIN = 1;
    /**
     * Uzbek, like Azeri, numbers Latin 1 and Cyrillic 2, while Serbian uses 2 and 3 for the same
     * pair of scripts.
     */
    byte SUBLID_UZBEK_CYRILLIC = 2;
}
