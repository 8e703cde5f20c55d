package epos.ui.util;

import java.awt.Color;

/**
 * Utility class for use with colors. Converts colors between hex and java.awt.Color format, color gradients?
 */
public class ColorUtils
{

  //CONSTANTS
  public static final Color A_COLOR = new Color(250, 200, 0);
  public static final Color G_COLOR = new Color(220, 200, 0);
  public static final Color C_COLOR = new Color(200, 250, 0);
  public static final Color T_COLOR = new Color(200, 220, 0);
  public static final Color GAP_COLOR = new Color(200, 0, 150);
  public static final Color UNKNOWN_COLOR = new Color(255, 140, 200);

  /**
   * Generate a Color gradient based on getSigmoidRed and getSigmoidGreen.
   *
   * @param value - the value to calculate the color (0..1)
   * @param maxRed - maximum red value 0..255
   * @param maxGreen - maximum Green value 0..255
   * @return
   */
  public static Color getColorSigmoid(double value, int maxRed, int maxGreen)
  {
    // Green falls and red rises around different centres (0.15 and 0.85) with steepness 9, e.g.
    // value 0.5 gives green ~0.96 and red ~0.04.
    double g_d = getSigmoidGreen(value, -9.0, 0.15);
    double r_d = getSigmoidRed(value, -9.0, 0.85);

    int r = (int) (maxRed * r_d);
    int g = (int) (maxGreen * g_d);

    // Channels are truncated, not rounded; maxRed or maxGreen outside 0..255 makes Color throw
    // IllegalArgumentException.
    return new Color(r, g, 0);
  }

  /**
   * Generate a Color gradient based on getSigmoidRed and getSigmoidGreen.
   *
   * @param value - the value to calculate the color (0..1)
   * @param maxRed - maximum red value 0..255
   * @param maxGreen - maximum Green value 0..255
   * @return
   */
  public static Color getColorSigmoid(double value, int maxRed, int maxGreen, double moveRed, double moveGreen, double scaleRed, double scaleGreen)
  {
    double g_d = getSigmoidGreen(value, moveGreen, scaleGreen);
    double r_d = getSigmoidRed(value, moveRed, scaleRed);

    int r = (int) (maxRed * r_d);
    int g = (int) (maxGreen * g_d);

    return new Color(r, g, 0);
  }

  /**
   * Linear color gradient from red (value 0) over yellow (value 0.5) to green (value 1).
   *
   * @param value
   * @param maxRed
   * @param maxGreen
   * @return
   */
  public static Color getColorLinear(double value, int maxRed, int maxGreen)
  {
    double g_d = 0.0;
    double r_d = 0.0;
    if (value <= 0.5)
    {
      // Example: value 0.25 gives green 0.5 and full red; value 0.75 gives full green and red 0.5.
      g_d = (2.0d * value);
      r_d = 1d;
    } else
    {
      g_d = 1d;
      // A value outside 0..1 yields a factor outside 0..1, which can make Color reject the
      // channel.
      r_d = 2.0d * (1.0d - value);
    }

    int r = (int) (maxRed * r_d);
    int g = (int) (maxGreen * g_d);

    return new Color(r, g, 0);
  }

  public static double getSigmoidRed(double value, double move, double scale)
  {
    // Mirror image of getSigmoidGreen: the result is 1 minus the green curve for the same
    // arguments.
    return (1.0d / (1.0d + Math.exp(move * (value - scale)))) * -1.0d + 1;
  }

  public static double getSigmoidGreen(double value, double move, double scale)
  {
    // A negative move makes the curve rise with value; it is 0.5 exactly where value equals scale.
    return (1.0d / (1.0d + Math.exp(move * (value - scale))));
  }

  public static Color mapDNA2Color(char base)
  {
    switch (base)
    {
      case 'A':
        return A_COLOR;
      case 'C':
        return C_COLOR;
      case 'G':
        return G_COLOR;
      case 'T':
        return T_COLOR;
      case '-':
        return GAP_COLOR;
      default:
        return UNKNOWN_COLOR;
    }
  }

  public static Color getConsensusColor(double value)
  {
    return getColorSigmoid(value, 255, 255);
  }

  public static String toHex(Color color)
  {
    String colorstr = new String("#");

    // Red
    String str = Integer.toHexString(color.getRed());
    // Color channels are at most 255, so the hex string is never longer than two digits; single
    // digits are zero-padded, e.g. 10 becomes "0a".
    if (str.length() > 2)
    {
      str = str.substring(0, 2);
    } else if (str.length() < 2)
    {
      colorstr += "0" + str;
    } else
    {
      colorstr += str;
    }

    // Green
    str = Integer.toHexString(color.getGreen());
    if (str.length() > 2)
    {
      str = str.substring(0, 2);
    } else if (str.length() < 2)
    {
      colorstr += "0" + str;
    } else
    {
      colorstr += str;
    }

    // Blue
    str = Integer.toHexString(color.getBlue());
    if (str.length() > 2)
    {
      str = str.substring(0, 2);
    } else if (str.length() < 2)
    {
      colorstr += "0" + str;
    } else
    {
      colorstr += str;
    }

    return colorstr;
  }

  /**
   * Decodes RGB value in hex. Can be a plain hex value or with a prepended #
   *
   * @param value
   * @return
   */
  public static final Color fromHex(String value)
  {
    String digits;

    // Strip leading # if present
    if (value.startsWith("#"))
    {
      // Only up to six digits after '#' are kept; a value without '#' is used whole.
      digits = value.substring(1, Math.min(value.length(), 7));
    } else
    {
      digits = value;
    }

    String hstr = "0x" + digits;

    Color c;
    try
    {
      // Invalid hex returns null instead of throwing, so callers must check for null.
      c = Color.decode(hstr);
    } catch (NumberFormatException nfe)
    {
      c = null;
    }

    return c;
  }
}
