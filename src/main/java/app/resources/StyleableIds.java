/*
 * Pairs int arrays with int fields that hold positions inside them, so a reader takes an element
 * as array[indexField]. Every array and every index field is public, static and not final, so a
 * reassignment or an element write is seen by all readers and can put an index out of step with
 * its array. Index fields with no initializer hold 0, Java's default for static ints. Each
 * non-empty array is in ascending order, so inserting an id shifts every later position and the
 * index fields after it must be renumbered to match.
 */
package app.resources;

/**
 * Attribute id arrays, each followed by the indices into it.
 */
public abstract class StyleableIds {
  /**
   * 29 ids in ascending order. The index fields that follow cover positions 0 to 28 with gaps, for
   * example nothing names position 4; index28 selects 2130904218, the last element.
   */
  public static int[] styleable_7f030047_29 = new int[] {
      2130903111, 2130903118, 2130903119, 2130903357, 2130903358, 2130903359, 2130903360,
      2130903361, 2130903362, 2130903403, 2130903422, 2130903423, 2130903455, 2130903573, 2130903581, 2130903587,
      2130903588, 2130903592, 2130903611, 2130903633, 2130903758, 2130903889, 2130903939, 2130903946, 2130903947,
      2130904066, 2130904070, 2130904204, 2130904218
  };

  /**
   * No initializer, so it holds 0 and selects the first element, 2130903111.
   */
  public static int styleable_7f030047_29_index0;

  public static int styleable_7f030047_29_index1 = 1;

  public static int styleable_7f030047_29_index2 = 2;

  public static int styleable_7f030047_29_index3 = 3;

  public static int styleable_7f030047_29_index7 = 7;

  public static int styleable_7f030047_29_index9 = 9;

  public static int styleable_7f030047_29_index10 = 10;

  public static int styleable_7f030047_29_index12 = 12;

  public static int styleable_7f030047_29_index13 = 13;

  public static int styleable_7f030047_29_index14 = 14;

  public static int styleable_7f030047_29_index15 = 15;

  public static int styleable_7f030047_29_index17 = 17;

  public static int styleable_7f030047_29_index20 = 20;

  public static int styleable_7f030047_29_index22 = 22;

  public static int styleable_7f030047_29_index25 = 25;

  public static int styleable_7f030047_29_index26 = 26;

  public static int styleable_7f030047_29_index27 = 27;

  public static int styleable_7f030047_29_index28 = 28;

  /**
   * A single id, 16842931, which is also the first element of styleable_010100b3_4.
   */
  public static int[] styleable_010100b3_1 = new int[] {
      16842931
  };

  /**
   * Defaults to 0, the only valid position in this one-element array.
   */
  public static int styleable_010100b3_1_index0;

  /**
   * A single id, 16843071; reading position 1 or above throws ArrayIndexOutOfBoundsException.
   */
  public static int[] styleable_0101013f_1 = new int[] {
      16843071
  };

  public static int styleable_0101013f_1_index0;

  /**
   * A zero-length array: any index throws ArrayIndexOutOfBoundsException and a loop over it runs
   * no times. It is a distinct object from styleable_empty_2, so the two compare unequal with ==.
   */
  public static int[] styleable_empty = new int[0];

  /**
   * Six ids shared in part with styleable_7f030047_29: 2130904070 sits at position 26 there but 4
   * here, so an index field is only valid with its own array.
   */
  public static int[] styleable_7f030047_6 = new int[] {
      2130903111, 2130903118, 2130903272, 2130903573, 2130904070, 2130904218
  };

  public static int styleable_7f030047_6_index0;

  /**
   * Position 2 holds 2130903272, the one id here that styleable_7f030047_29 lacks; no field names
   * position 1.
   */
  public static int styleable_7f030047_6_index2 = 2;

  public static int styleable_7f030047_6_index3 = 3;

  public static int styleable_7f030047_6_index4 = 4;

  public static int styleable_7f030047_6_index5 = 5;

  /**
   * Two ascending ids, 2130903482 and 2130903617; no index fields follow this array.
   */
  public static int[] styleable_7f0301ba_2 = new int[] {
      2130903482, 2130903617
  };

  /**
   * Eight ids with an index field for every position; index0 gives 16842994, which is also the
   * middle element of styleable_010100d0_3.
   */
  public static int[] styleable_010100f2_8 = new int[] {
      16842994, 2130903186, 2130903189, 2130903747, 2130903748, 2130903885, 2130904010,
      2130904018
  };

  public static int styleable_010100f2_8_index0;

  public static int styleable_010100f2_8_index1 = 1;

  public static int styleable_010100f2_8_index2 = 2;

  public static int styleable_010100f2_8_index3 = 3;

  public static int styleable_010100f2_8_index4 = 4;

  public static int styleable_010100f2_8_index5 = 5;

  public static int styleable_010100f2_8_index6 = 6;

  public static int styleable_010100f2_8_index7 = 7;

  /**
   * A second zero-length array, separate from styleable_empty; the same out-of-bounds rule applies
   * to any index.
   */
  public static int[] styleable_empty_2 = new int[0];

  /**
   * Four ids; its index fields name positions 1 to 3, leaving 16843033 at position 0 without a
   * named index.
   */
  public static int[] styleable_01010119_4 = new int[] {
      16843033, 2130904036, 2130904201, 2130904202
  };

  public static int styleable_01010119_4_index1 = 1;

  public static int styleable_01010119_4_index2 = 2;

  public static int styleable_01010119_4_index3 = 3;

  /**
   * Four ids, all indexed; 16843074 at index0 is also at position 2 of styleable_01010124_14,
   * where that array's index2 field points to it.
   */
  public static int[] styleable_01010142_4 = new int[] {
      16843074, 2130904195, 2130904196, 2130904197
  };

  public static int styleable_01010142_4_index0;

  public static int styleable_01010142_4_index1 = 1;

  public static int styleable_01010142_4_index2 = 2;

  public static int styleable_01010142_4_index3 = 3;

  /**
   * Seven ids with an index field for every position; 16842804 at position 0 also starts
   * styleable_01010034_22 and styleable_01010034_29.
   */
  public static int[] styleable_01010034_7 = new int[] {
      16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
  };

  public static int styleable_01010034_7_index0;

  public static int styleable_01010034_7_index1 = 1;

  public static int styleable_01010034_7_index2 = 2;

  public static int styleable_01010034_7_index3 = 3;

  public static int styleable_01010034_7_index4 = 4;

  public static int styleable_01010034_7_index5 = 5;

  public static int styleable_01010034_7_index6 = 6;

  /**
   * 22 ids. Index fields cover positions 1 to 15, 18 and 19; the ids at 16, 17, 20 and 21
   * (2130903551, 2130903560, 2130904113, 2130904168) are the last four of styleable_01010095_16,
   * where its index12 to index15 name them.
   */
  public static int[] styleable_01010034_22 = new int[] {
      16842804, 2130903104, 2130903105, 2130903106, 2130903107, 2130903108, 2130903435,
      2130903436, 2130903437, 2130903438, 2130903440, 2130903441, 2130903442, 2130903443, 2130903459, 2130903515,
      2130903551, 2130903560, 2130903661, 2130903740, 2130904113, 2130904168
  };

  public static int styleable_01010034_22_index1 = 1;

  public static int styleable_01010034_22_index2 = 2;

  public static int styleable_01010034_22_index3 = 3;

  public static int styleable_01010034_22_index4 = 4;

  public static int styleable_01010034_22_index5 = 5;

  public static int styleable_01010034_22_index6 = 6;

  public static int styleable_01010034_22_index7 = 7;

  public static int styleable_01010034_22_index8 = 8;

  public static int styleable_01010034_22_index9 = 9;

  public static int styleable_01010034_22_index10 = 10;

  public static int styleable_01010034_22_index11 = 11;

  public static int styleable_01010034_22_index12 = 12;

  public static int styleable_01010034_22_index13 = 13;

  public static int styleable_01010034_22_index14 = 14;

  public static int styleable_01010034_22_index15 = 15;

  public static int styleable_01010034_22_index18 = 18;

  public static int styleable_01010034_22_index19 = 19;

  /**
   * 127 ids, the largest array here; every value in AttrIds appears in it, such as 2130903044 at
   * position 4. Only positions 0, 1, 86 and 116 to 126 have index fields.
   */
  public static int[] styleable_01010057_127 = new int[] {
      16842839, 16842926, 2130903042, 2130903043, 2130903044, 2130903045, 2130903046,
      2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903053, 2130903054, 2130903056,
      2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065,
      2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903073, 2130903074,
      2130903079, 2130903081, 2130903082, 2130903083, 2130903084, 2130903102, 2130903159, 2130903178, 2130903179,
      2130903180, 2130903181, 2130903182, 2130903191, 2130903192, 2130903219, 2130903230, 2130903285, 2130903286,
      2130903287, 2130903289, 2130903290, 2130903291, 2130903292, 2130903317, 2130903319, 2130903341, 2130903372,
      2130903419, 2130903420, 2130903421, 2130903425, 2130903430, 2130903448, 2130903449, 2130903452, 2130903453,
      2130903454, 2130903587, 2130903605, 2130903743, 2130903744, 2130903745, 2130903746, 2130903749, 2130903750,
      2130903751, 2130903752, 2130903753, 2130903754, 2130903755, 2130903756, 2130903757, 2130903916, 2130903917,
      2130903918, 2130903938, 2130903940, 2130903954, 2130903956, 2130903957, 2130903958, 2130903983, 2130903984,
      2130903985, 2130903986, 2130904028, 2130904029, 2130904078, 2130904136, 2130904138, 2130904139, 2130904140,
      2130904142, 2130904143, 2130904144, 2130904145, 2130904156, 2130904157, 2130904221, 2130904222, 2130904224,
      2130904225, 2130904261, 2130904275, 2130904276, 2130904277, 2130904278, 2130904279, 2130904280, 2130904281,
      2130904282, 2130904283, 2130904284
  };

  /**
   * index0 and the next field select 16842839 and 16842926, the two smallest ids.
   */
  public static int styleable_01010057_127_index0;

  public static int styleable_01010057_127_index1 = 1;

  /**
   * Selects 2130903916, the element at position 86.
   */
  public static int styleable_01010057_127_index86 = 86;

  public static int styleable_01010057_127_index116 = 116;

  /**
   * index117 to index126 select the ten consecutive ids 2130904275 to 2130904284 that close the
   * array.
   */
  public static int styleable_01010057_127_index117 = 117;

  public static int styleable_01010057_127_index118 = 118;

  public static int styleable_01010057_127_index119 = 119;

  public static int styleable_01010057_127_index120 = 120;

  public static int styleable_01010057_127_index121 = 121;

  public static int styleable_01010057_127_index122 = 122;

  public static int styleable_01010057_127_index123 = 123;

  public static int styleable_01010057_127_index124 = 124;

  public static int styleable_01010057_127_index125 = 125;

  public static int styleable_01010057_127_index126 = 126;

  /**
   * One id, 2130903085, reached through the index0 field below, which holds the default 0.
   */
  public static int[] styleable_7f03002d_1 = new int[] {
      2130903085
  };

  public static int styleable_7f03002d_1_index0;

  /**
   * Four ids with every position indexed; position 0 holds 16843016 and positions 1 to 3 hold
   * 2130903216 to 2130903218.
   */
  public static int[] styleable_01010108_4 = new int[] {
      16843016, 2130903216, 2130903217, 2130903218
  };

  public static int styleable_01010108_4_index0;

  public static int styleable_01010108_4_index1 = 1;

  public static int styleable_01010108_4_index2 = 2;

  public static int styleable_01010108_4_index3 = 3;

  /**
   * Same shape as styleable_01010108_4: four fully indexed ids, 16843015 first, then 2130903183,
   * 2130903193 and 2130903194.
   */
  public static int[] styleable_01010107_4 = new int[] {
      16843015, 2130903183, 2130903193, 2130903194
  };

  public static int styleable_01010107_4_index0;

  public static int styleable_01010107_4_index1 = 1;

  public static int styleable_01010107_4_index2 = 2;

  public static int styleable_01010107_4_index3 = 3;

  /**
   * Eight ascending ids with no index fields following them.
   */
  public static int[] styleable_7f030039_8 = new int[] {
      2130903097, 2130903098, 2130903139, 2130903284, 2130903439, 2130903566, 2130904027,
      2130904179
  };

  /**
   * Nine ids, every position indexed; it starts with 16842927 like styleable_010100af_30, but the
   * two share only that first id.
   */
  public static int[] styleable_010100af_9 = new int[] {
      16842927, 16842948, 16843046, 16843047, 16843048, 2130903423, 2130903428, 2130903823,
      2130904006
  };

  public static int styleable_010100af_9_index0;

  public static int styleable_010100af_9_index1 = 1;

  public static int styleable_010100af_9_index2 = 2;

  public static int styleable_010100af_9_index3 = 3;

  public static int styleable_010100af_9_index4 = 4;

  public static int styleable_010100af_9_index5 = 5;

  public static int styleable_010100af_9_index6 = 6;

  public static int styleable_010100af_9_index7 = 7;

  public static int styleable_010100af_9_index8 = 8;

  /**
   * Four ids beginning with 16842931, the single element of styleable_010100b3_1; no index fields
   * follow.
   */
  public static int[] styleable_010100b3_4 = new int[] {
      16842931, 16842996, 16842997, 16843137
  };

  /**
   * Two ids, 16843436 and 16843437, each with an index field.
   */
  public static int[] styleable_010102ac_2 = new int[] {
      16843436, 16843437
  };

  public static int styleable_010102ac_2_index0;

  public static int styleable_010102ac_2_index1 = 1;

  /**
   * Six ids, all indexed. Five of them, 16842766, 16842960, 16843156, 16843230 and 16843231, also
   * appear in styleable_01010002_23 at positions 1, 2, 4, 5 and 6.
   */
  public static int[] styleable_0101000e_6 = new int[] {
      16842766, 16842960, 16843156, 16843230, 16843231, 16843232
  };

  public static int styleable_0101000e_6_index0;

  public static int styleable_0101000e_6_index1 = 1;

  public static int styleable_0101000e_6_index2 = 2;

  public static int styleable_0101000e_6_index3 = 3;

  public static int styleable_0101000e_6_index4 = 4;

  public static int styleable_0101000e_6_index5 = 5;

  /**
   * 23 ids, thirteen small ones followed by ten large ones, with an index field for every position
   * from 0 to 22.
   */
  public static int[] styleable_01010002_23 = new int[] {
      16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
      16843235, 16843236, 16843237, 16843375, 2130903055, 2130903075, 2130903077, 2130903087, 2130903356,
      2130903598, 2130903599, 2130903896, 2130904004, 2130904227
  };

  public static int styleable_01010002_23_index0;

  public static int styleable_01010002_23_index1 = 1;

  public static int styleable_01010002_23_index2 = 2;

  public static int styleable_01010002_23_index3 = 3;

  public static int styleable_01010002_23_index4 = 4;

  public static int styleable_01010002_23_index5 = 5;

  public static int styleable_01010002_23_index6 = 6;

  public static int styleable_01010002_23_index7 = 7;

  public static int styleable_01010002_23_index8 = 8;

  public static int styleable_01010002_23_index9 = 9;

  public static int styleable_01010002_23_index10 = 10;

  public static int styleable_01010002_23_index11 = 11;

  public static int styleable_01010002_23_index12 = 12;

  public static int styleable_01010002_23_index13 = 13;

  public static int styleable_01010002_23_index14 = 14;

  public static int styleable_01010002_23_index15 = 15;

  public static int styleable_01010002_23_index16 = 16;

  public static int styleable_01010002_23_index17 = 17;

  public static int styleable_01010002_23_index18 = 18;

  public static int styleable_01010002_23_index19 = 19;

  public static int styleable_01010002_23_index20 = 20;

  public static int styleable_01010002_23_index21 = 21;

  public static int styleable_01010002_23_index22 = 22;

  /**
   * Nine ids; index fields name only positions 1, 5, 7 and 8. Position 0 holds 16842926, which is
   * position 1 of styleable_01010057_127.
   */
  public static int[] styleable_010100ae_9 = new int[] {
      16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903944,
      2130904060
  };

  public static int styleable_010100ae_9_index1 = 1;

  public static int styleable_010100ae_9_index5 = 5;

  public static int styleable_010100ae_9_index7 = 7;

  public static int styleable_010100ae_9_index8 = 8;

  /**
   * Three ids with index fields for positions 0 and 2; 16843126 at position 0 is position 1 of
   * styleable_010100b2_5.
   */
  public static int[] styleable_01010176_3 = new int[] {
      16843126, 16843465, 2130903905
  };

  public static int styleable_01010176_3_index0;

  public static int styleable_01010176_3_index2 = 2;

  /**
   * One id, 2130904046, with no index field after it.
   */
  public static int[] styleable_7f0303ee_1 = new int[] {
      2130904046
  };

  /**
   * Two ids, each given an index field.
   */
  public static int[] styleable_7f030363_2 = new int[] {
      2130903907, 2130903914
  };

  public static int styleable_7f030363_2_index0;

  public static int styleable_7f030363_2_index1 = 1;

  /**
   * 29 ids, starting with 16842804 like the two other styleable_01010034 arrays. Index fields
   * cover 1, 2, 5, 6, 12 to 15, 18 to 23, 25, 26 and 28; 2130903120 at the unnamed position 11 is
   * also position 1 of styleable_010100d4_3.
   */
  public static int[] styleable_01010034_29 = new int[] {
      16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130903090,
      2130903091, 2130903103, 2130903110, 2130903120, 2130903265, 2130903346, 2130903413, 2130903568, 2130903572,
      2130903580, 2130903600, 2130903663, 2130903951, 2130903952, 2130903980, 2130903981, 2130903982, 2130904065,
      2130904074, 2130904256, 2130904267
  };

  public static int styleable_01010034_29_index1 = 1;

  public static int styleable_01010034_29_index2 = 2;

  public static int styleable_01010034_29_index5 = 5;

  public static int styleable_01010034_29_index6 = 6;

  public static int styleable_01010034_29_index12 = 12;

  public static int styleable_01010034_29_index13 = 13;

  public static int styleable_01010034_29_index14 = 14;

  public static int styleable_01010034_29_index15 = 15;

  public static int styleable_01010034_29_index18 = 18;

  public static int styleable_01010034_29_index19 = 19;

  public static int styleable_01010034_29_index20 = 20;

  public static int styleable_01010034_29_index21 = 21;

  public static int styleable_01010034_29_index22 = 22;

  public static int styleable_01010034_29_index23 = 23;

  public static int styleable_01010034_29_index25 = 25;

  public static int styleable_01010034_29_index26 = 26;

  public static int styleable_01010034_29_index28 = 28;

  /**
   * Five ids, all indexed; the last, 2130903939, also sits at position 22 of styleable_7f030047_29
   * and position 17 of styleable_010100af_30, where their index22 and index17 fields name it.
   */
  public static int[] styleable_010100b2_5 = new int[] {
      16842930, 16843126, 16843131, 16843362, 2130903939
  };

  public static int styleable_010100b2_5_index0;

  public static int styleable_010100b2_5_index1 = 1;

  public static int styleable_010100b2_5_index2 = 2;

  public static int styleable_010100b2_5_index3 = 3;

  public static int styleable_010100b2_5_index4 = 4;

  /**
   * Fourteen ids with an index field for every position from 0 to 13; three small ids come first,
   * then eleven large ones.
   */
  public static int[] styleable_01010124_14 = new int[] {
      16843044, 16843045, 16843074, 2130904009, 2130904030, 2130904076, 2130904077, 2130904079,
      2130904189, 2130904190, 2130904191, 2130904232, 2130904242, 2130904243
  };

  public static int styleable_01010124_14_index0;

  public static int styleable_01010124_14_index1 = 1;

  public static int styleable_01010124_14_index2 = 2;

  public static int styleable_01010124_14_index3 = 3;

  public static int styleable_01010124_14_index4 = 4;

  public static int styleable_01010124_14_index5 = 5;

  public static int styleable_01010124_14_index6 = 6;

  public static int styleable_01010124_14_index7 = 7;

  public static int styleable_01010124_14_index8 = 8;

  public static int styleable_01010124_14_index9 = 9;

  public static int styleable_01010124_14_index10 = 10;

  public static int styleable_01010124_14_index11 = 11;

  public static int styleable_01010124_14_index12 = 12;

  public static int styleable_01010124_14_index13 = 13;

  /**
   * 16 ids; index fields cover positions 0 to 5 and 10 to 15, so the four ids at 6 to 9, 16843105
   * to 16843108, have no named index.
   */
  public static int[] styleable_01010095_16 = new int[] {
      16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
      16843108, 16843692, 16844165, 2130903551, 2130903560, 2130904113, 2130904168
  };

  public static int styleable_01010095_16_index0;

  public static int styleable_01010095_16_index1 = 1;

  public static int styleable_01010095_16_index2 = 2;

  public static int styleable_01010095_16_index3 = 3;

  public static int styleable_01010095_16_index4 = 4;

  public static int styleable_01010095_16_index5 = 5;

  public static int styleable_01010095_16_index10 = 10;

  public static int styleable_01010095_16_index11 = 11;

  public static int styleable_01010095_16_index12 = 12;

  public static int styleable_01010095_16_index13 = 13;

  public static int styleable_01010095_16_index14 = 14;

  public static int styleable_01010095_16_index15 = 15;

  /**
   * 30 ids; every position except 1 has an index field. Positions 5 to 10 hold 2130903357 to
   * 2130903362, the same run found at positions 3 to 8 of styleable_7f030047_29.
   */
  public static int[] styleable_010100af_30 = new int[] {
      16842927, 16843072, 2130903184, 2130903273, 2130903274, 2130903357, 2130903358,
      2130903359, 2130903360, 2130903361, 2130903362, 2130903758, 2130903760, 2130903815, 2130903824, 2130903886,
      2130903887, 2130903939, 2130904066, 2130904068, 2130904069, 2130904204, 2130904208, 2130904209, 2130904210,
      2130904211, 2130904212, 2130904213, 2130904215, 2130904216
  };

  public static int styleable_010100af_30_index0;

  public static int styleable_010100af_30_index2 = 2;

  public static int styleable_010100af_30_index3 = 3;

  public static int styleable_010100af_30_index4 = 4;

  public static int styleable_010100af_30_index5 = 5;

  public static int styleable_010100af_30_index6 = 6;

  public static int styleable_010100af_30_index7 = 7;

  public static int styleable_010100af_30_index8 = 8;

  public static int styleable_010100af_30_index9 = 9;

  public static int styleable_010100af_30_index10 = 10;

  public static int styleable_010100af_30_index11 = 11;

  public static int styleable_010100af_30_index12 = 12;

  public static int styleable_010100af_30_index13 = 13;

  public static int styleable_010100af_30_index14 = 14;

  public static int styleable_010100af_30_index15 = 15;

  public static int styleable_010100af_30_index16 = 16;

  public static int styleable_010100af_30_index17 = 17;

  public static int styleable_010100af_30_index18 = 18;

  public static int styleable_010100af_30_index19 = 19;

  public static int styleable_010100af_30_index20 = 20;

  public static int styleable_010100af_30_index21 = 21;

  public static int styleable_010100af_30_index22 = 22;

  public static int styleable_010100af_30_index23 = 23;

  public static int styleable_010100af_30_index24 = 24;

  public static int styleable_010100af_30_index25 = 25;

  public static int styleable_010100af_30_index26 = 26;

  public static int styleable_010100af_30_index27 = 27;

  public static int styleable_010100af_30_index28 = 28;

  public static int styleable_010100af_30_index29 = 29;

  /**
   * Five ids with index fields only for positions 0 and 4, which hold 16842752 and 2130904178.
   */
  public static int[] styleable_01010000_5 = new int[] {
      16842752, 16842970, 2130903909, 2130903912, 2130904178
  };

  public static int styleable_01010000_5_index0;

  public static int styleable_01010000_5_index4 = 4;

  /**
   * Three ids, all indexed; 2130903120 and 2130903121 follow 16842964.
   */
  public static int[] styleable_010100d4_3 = new int[] {
      16842964, 2130903120, 2130903121
  };

  public static int styleable_010100d4_3_index0;

  public static int styleable_010100d4_3_index1 = 1;

  public static int styleable_010100d4_3_index2 = 2;

  /**
   * Three ids, all indexed; the last two, 16842994 and 16842995, are consecutive numbers.
   */
  public static int[] styleable_010100d0_3 = new int[] {
      16842960, 16842994, 16842995
  };

  public static int styleable_010100d0_3_index0;

  public static int styleable_010100d0_3_index1 = 1;

  public static int styleable_010100d0_3_index2 = 2;
}
