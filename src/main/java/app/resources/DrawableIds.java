/*
 * Holds named int constants as public static fields that are not final, so they are read at run
 * time, cannot serve as switch case labels, and can be reassigned by any code, after which every
 * reader sees the new value. The abstract class has no instance members and is used only through
 * these fields. The values rise in the same order as the fields, in runs of consecutive numbers
 * broken by gaps.
 */
package app.resources;

public abstract class DrawableIds {
  public static int drawable_7f080033 = 2131230771;

  public static int drawable_7f080034 = 2131230772;

  public static int drawable_7f080035 = 2131230773;

  public static int drawable_7f080038 = 2131230776;

  public static int drawable_7f080039 = 2131230777;

  public static int drawable_7f08003b = 2131230779;

  public static int drawable_7f08003f = 2131230783;

  public static int drawable_7f080041 = 2131230785;

  public static int drawable_7f080042 = 2131230786;

  public static int drawable_7f080049 = 2131230793;

  public static int drawable_7f080075 = 2131230837;

  public static int drawable_7f080091 = 2131230865;

  public static int drawable_7f080092 = 2131230866;

  public static int drawable_7f08009a = 2131230874;

  public static int drawable_7f08009b = 2131230875;

  public static int drawable_7f0800a1 = 2131230881;

  public static int drawable_7f0800c0 = 2131230912;

  public static int drawable_7f0800e1 = 2131230945;

  public static int drawable_7f08012a = 2131231018;

  public static int drawable_7f080175 = 2131231093;

  /**
   * This field and the next two hold the three consecutive values 2131231126 to 2131231128.
   */
  public static int drawable_7f080196 = 2131231126;

  public static int drawable_7f080197 = 2131231127;

  public static int drawable_7f080198 = 2131231128;

  /**
   * From here through drawable_7f0801a3 the values run without gaps, eight consecutive numbers
   * from 2131231132 to 2131231139.
   */
  public static int drawable_7f08019c = 2131231132;

  public static int drawable_7f08019d = 2131231133;

  public static int drawable_7f08019e = 2131231134;

  public static int drawable_7f08019f = 2131231135;

  public static int drawable_7f0801a0 = 2131231136;

  public static int drawable_7f0801a1 = 2131231137;

  public static int drawable_7f0801a2 = 2131231138;

  public static int drawable_7f0801a3 = 2131231139;

  public static int drawable_7f0801a9 = 2131231145;

  public static int drawable_7f0801b6 = 2131231158;

  public static int drawable_7f0801b9 = 2131231161;

  public static int drawable_7f0801ca = 2131231178;

  public static int drawable_7f0801cb = 2131231179;

  public static int drawable_7f0801df = 2131231199;

  public static int drawable_7f0801e0 = 2131231200;

  public static int drawable_7f0801ed = 2131231213;

  public static int drawable_7f0801ee = 2131231214;

  public static int drawable_7f0801ef = 2131231215;

  public static int drawable_7f0801f2 = 2131231218;
}
