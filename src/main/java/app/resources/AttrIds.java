/*
 * Holds named int constants as public static fields that are not final, so any code can reassign
 * them and every reader then sees the new value. Because they are not compile-time constants,
 * callers read them at run time and cannot use them as switch case labels. The class is abstract
 * and has no instance members, so it is only used through its static fields.
 */
package app.resources;

public abstract class AttrIds {
  /**
   * Each value in this class also occurs in StyleableIds.styleable_01010057_127; 2130903044, for
   * example, is its element at position 4.
   */
  public static int attr_7f030004 = 2130903044;

  public static int attr_7f030005 = 2130903045;

  public static int attr_7f030007 = 2130903047;

  public static int attr_7f03000b = 2130903051;

  public static int attr_7f03000c = 2130903052;

  public static int attr_7f03001a = 2130903066;

  public static int attr_7f03001e = 2130903070;

  public static int attr_7f030021 = 2130903073;

  public static int attr_7f030022 = 2130903074;

  public static int attr_7f03002a = 2130903082;

  public static int attr_7f03002b = 2130903083;

  public static int attr_7f03002c = 2130903084;

  public static int attr_7f03003e = 2130903102;

  public static int attr_7f030097 = 2130903191;

  public static int attr_7f0300b3 = 2130903219;

  public static int attr_7f0300be = 2130903230;

  public static int attr_7f0300f5 = 2130903285;

  public static int attr_7f0300f7 = 2130903287;

  public static int attr_7f0300f9 = 2130903289;

  public static int attr_7f0300fa = 2130903290;

  public static int attr_7f0300fb = 2130903291;

  public static int attr_7f03012d = 2130903341;

  public static int attr_7f03017d = 2130903421;

  public static int attr_7f030198 = 2130903448;

  public static int attr_7f03019e = 2130903454;

  public static int attr_7f030235 = 2130903605;

  public static int attr_7f0302c5 = 2130903749;

  public static int attr_7f0302c6 = 2130903750;

  public static int attr_7f03036d = 2130903917;

  public static int attr_7f030392 = 2130903954;

  public static int attr_7f030394 = 2130903956;

  public static int attr_7f0303af = 2130903983;

  public static int attr_7f0303b0 = 2130903984;

  public static int attr_7f0303dd = 2130904029;

  public static int attr_7f03040e = 2130904078;

  public static int attr_7f03045d = 2130904157;

  public static int attr_7f03049d = 2130904221;

  public static int attr_7f03049e = 2130904222;
}
