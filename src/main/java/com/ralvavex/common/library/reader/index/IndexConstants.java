/*
 * Holds a fixed set of int values as package-private final fields of one shared object that
 * getInstance builds on first use and reset discards. Many numbers appear under several fields,
 * and nothing here gives a number any meaning beyond its value. The record index searcher reads
 * some of them and casts them to byte before passing them to its decoder.
 */
package com.ralvavex.common.library.reader.index;

public class IndexConstants {

    /**
     * Null until the first getInstance call and again after reset; the object it holds is shared
     * by every caller.
     */
    private static IndexConstants instance = null;

    /**
     * Every field is final with a constant initializer, so each object built holds the same
     * numbers and none can change. Being package-private, they are read only from this package,
     * through getInstance().
     */
    final int value12 = 12;
    final int value4 = 4;

    final int value1413564248 = 1413564248;
    final int value0 = 0;

    /**
     * A letter suffix only separates fields that hold the same number, as value257a to value257f
     * all hold 257. A name without a suffix may still share its number with suffixed fields, as
     * value281 and value281b do.
     */
    final int value257a = 257;
    final int value258a = 258;
    final int value259a = 259;
    final int value260a = 260;
    final int value261a = 261;
    final int value518a = 518;
    /**
     * Cast to byte, only the low 8 bits remain: 519 is passed as 7, and value779a below is passed
     * as 11.
     */
    final int value519a = 519;
    final int value520a = 520;
    final int value521a = 521;
    final int value522 = 522;
    final int value779a = 779;
    final int value780 = 780;
    final int value781 = 781;
    final int value782 = 782;
    final int value783 = 783;
    final int value1040 = 1040;
    final int value1041 = 1041;
    final int value1042 = 1042;
    final int value1043 = 1043;
    final int value1044 = 1044;
    final int value21 = 21;
    final int value277a = 277;
    final int value278a = 278;
    final int value279a = 279;
    final int value280a = 280;
    /**
     * Read by the searcher as (byte) 281, which is 25.
     */
    final int value281 = 281;
    final int value282 = 282;
    final int value283a = 283;
    final int value284 = 284;
    final int value285 = 285;
    final int value286 = 286;
    final int value287 = 287;
    final int value288 = 288;
    final int value289 = 289;
    final int value290 = 290;
    final int value291 = 291;
    final int value292 = 292;
    final int value36 = 36;
    final int value37 = 37;
    final int value293a = 293;
    final int value294a = 294;
    final int value295a = 295;
    final int value296a = 296;
    final int value297a = 297;
    final int value298a = 298;
    final int value299 = 299;

    final int value300 = 300;
    final int value301 = 301;
    final int value302 = 302;
    final int value303 = 303;
    final int value304 = 304;
    final int value305 = 305;
    final int value306 = 306;
    final int value307 = 307;
    final int value308a = 308;
    final int value308b = 308;
    final int value309a = 309;
    final int value309b = 309;
    final int value310 = 310;
    final int value311 = 311;
    final int value312 = 312;
    final int value313 = 313;
    final int value314 = 314;
    final int value315 = 315;
    final int value316 = 316;
    final int value317 = 317;
    final int value318 = 318;
    final int value319 = 319;
    final int value320 = 320;
    final int value321 = 321;
    final int value322 = 322;
    final int value323 = 323;
    final int value324 = 324;
    final int value68 = 68;
    final int value69 = 69;
    final int value325 = 325;
    final int value326 = 326;
    final int value327 = 327;
    final int value328 = 328;
    final int value329 = 329;
    final int value330 = 330;
    final int value331 = 331;
    final int value332 = 332;
    final int value333 = 333;
    final int value334 = 334;
    final int value335 = 335;
    final int value336 = 336;
    final int value337 = 337;
    final int value338 = 338;
    final int value339 = 339;
    final int value340 = 340;
    final int value341 = 341;
    final int value342 = 342;
    final int value343 = 343;
    final int value344 = 344;
    final int value345 = 345;
    final int value346 = 346;
    final int value347 = 347;
    final int value348 = 348;
    final int value349 = 349;
    final int value350 = 350;
    final int value351 = 351;
    final int value352 = 352;
    final int value353 = 353;
    final int value354 = 354;
    final int value355 = 355;
    final int value356 = 356;
    final int value100 = 100;
    final int value101 = 101;
    final int value613a = 613;
    final int value614 = 614;
    final int value615 = 615;
    final int value616 = 616;
    final int value617 = 617;
    final int value618 = 618;
    final int value619 = 619;
    final int value620 = 620;
    final int value108a = 108;
    final int value108b = 108;
    final int value109 = 109;
    /**
     * The only negative number in the class.
     */
    final int valueNeg1 = -1;

    /**
     * Numbers declared above appear again here under new suffixes and in no sorted order; changing
     * one field leaves its twins with the old number.
     */
    final int value293b = 293;
    final int value257b = 257;
    final int value258b = 258;
    final int value518b = 518;
    final int value519b = 519;
    final int value779b = 779;
    final int value296b = 296;
    final int value279b = 279;
    final int value280b = 280;
    final int value296c = 296;
    final int value519c = 519;
    final int value779d = 779;
    final int value278b = 278;
    final int value281b = 281;
    final int value518c = 518;
    final int value257c = 257;
    final int value520b = 520;
    final int value259b = 259;
    final int value260b = 260;
    final int value258c = 258;
    final int value297b = 297;
    final int value261b = 261;
    final int value298b = 298;
    final int value283b = 283;
    final int value282b = 282;
    final int value261c = 261;
    final int value518d = 518;
    final int value519d = 519;
    final int value257d = 257;
    final int value277b = 277;
    final int value278c = 278;
    final int value518e = 518;
    final int value779e = 779;
    final int value519e = 519;
    final int value257e = 257;
    final int value258d = 258;
    final int value520c = 520;
    final int value521b = 521;
    final int value259c = 259;
    final int value260c = 260;
    final int value325b = 325;
    final int value326b = 326;
    final int value613b = 613;
    final int value261d = 261;
    final int value293c = 293;
    final int value257f = 257;
    final int value294b = 294;
    final int value295b = 295;
    final int value258e = 258;

    /**
     * Builds the object on first use and returns that same object on later calls until reset runs.
     */
    public static IndexConstants getInstance() {
        if (instance == null) {
            instance = new IndexConstants();
        }
        return instance;
    }

    /**
     * The next getInstance call builds a new object. Code still holding the old one keeps reading
     * identical values, since all fields are final constants.
     */
    public static void reset() {
        instance = null;
    }
}
