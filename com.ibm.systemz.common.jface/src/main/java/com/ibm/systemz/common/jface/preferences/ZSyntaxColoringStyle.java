package com.ibm.systemz.common.jface.preferences;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;

/**
 * This class stores all of the data for a syntax coloring style (e.g. Numbers).
 *  At runtime, the class dynamically resolves the style from the UI preferences
 */
public class ZSyntaxColoringStyle
{
  private String _preferenceKey = null;
  private String _displayName = null;
  private String _pluginID = null;

  /**
   * Each Boolean default stays null until its setter is called. The is...ByDefault getters treat
   * null as unset and return their own fallback.
   */
  private RGB _defaultColor = null;
  private Boolean _defaultBold = null;
  private Boolean _defaultItalic = null;
  private Boolean _defaultStrikethrough = null;
  private Boolean _defaultUnderline = null;
  private Boolean _defaultEnablement = null;

  public ZSyntaxColoringStyle(String preferenceKey, String displayName, String pluginID)
  {
    _preferenceKey = preferenceKey;
    _displayName = displayName;
    _pluginID = pluginID;
  }

  /**
   * Returns the preference key for the style ({@link #getQualifiedPreferenceKey}
   *  is the fully qualified preference key)
   */
  public String getPreferenceKey()
  {
    return _preferenceKey;
  }

  /**
   * Returns the display name for the style
   */
  public String getDisplayName()
  {
    return _displayName;
  }

  /**
   * Returns the plugin id that created the style and contains the preferences for the style
   */
  public String getPluginID()
  {
    return _pluginID;
  }

  /**
   * Returns the qualified preference key for the style.
   *  The qualified key is [PluginId].[PreferenceKey]
   */
  public String getQualifiedPreferenceKey()
  {
    // Example: plugin "myplugin" and key "numbers" give "myplugin.numbers". A null part is
    // concatenated as the text "null".
    return getPluginID() + "." + getPreferenceKey();
  }

  /**
   * Sets the default default color for the syntax coloring style.  The default default color is
   *  used if the plugin.xml for the given syntax coloring style does not specify a value.
   */
  public void setDefaultDefaultTextColor(RGB color)
  {
    _defaultColor = color;
  }

  /**
   * Returns the default default color for the syntax coloring style.
   */
  public RGB getDefaultDefaultTextColor()
  {
    return _defaultColor;
  }

  public void setDefaultBold(boolean bold)
  {
    _defaultBold = new Boolean(bold);
  }

  public boolean isBoldByDefault()
  {
    if (_defaultBold != null)
    {
      return _defaultBold.booleanValue();
    }
    return false;
  }

  public void setDefaultItalic(boolean italic)
  {
    _defaultItalic = new Boolean(italic);
  }

  public boolean isItalicByDefault()
  {
    if (_defaultItalic != null)
    {
      return _defaultItalic.booleanValue();
    }
    return false;
  }

  public void setDefaultStrikethrough(boolean strikeThrough)
  {
    _defaultStrikethrough = new Boolean(strikeThrough);
  }

  public boolean isStrikethroughByDefault()
  {
    if (_defaultStrikethrough != null)
    {
      return _defaultStrikethrough.booleanValue();
    }
    return false;
  }

  public void setDefaultUnderline(boolean underline)
  {
    _defaultUnderline = new Boolean(underline);
  }

  public boolean isUnderlineByDefault()
  {
    if (_defaultUnderline != null)
    {
      return _defaultUnderline.booleanValue();
    }
    return false;
  }

  public void setDefaultEnablement(boolean enabled)
  {
    _defaultEnablement = new Boolean(enabled);
  }

  /**
   * Unlike the font-style flags, an unset enablement counts as enabled.
   */
  public boolean isEnabledByDefault()
  {
    if (_defaultEnablement != null)
    {
      return _defaultEnablement.booleanValue();
    }
    return true; //Enabled by default
  }

  /**
   * Returns the default color for the syntax coloring style, which is
   *  configured through a plugin.xml contribution or the default default.
   */
  public RGB getDefaultTextColor()
  {
    // Can return null when the theme defines no color for this key and no default default was set.
    return findRGB(getThemeColorKey(), getDefaultDefaultTextColor());
  }

  private String getThemeColorKey()
  {
    // This is the theme registry key, e.g. "myplugin.numbers.rgb". It differs from
    // getColorPreferenceKey, which gives "syntaxColoring.numbers.rgb" and carries no plugin id.
    return getQualifiedPreferenceKey() + ".rgb";
  }

  private static RGB findRGB(String key, RGB defaultRGB)
  {
    // Without a running workbench there is no theme manager to ask, so the given default is
    // returned unchanged.
    if (!PlatformUI.isWorkbenchRunning())
    {
      return defaultRGB;
    }
    ColorRegistry reg = PlatformUI.getWorkbench().getThemeManager()
                                  .getCurrentTheme().getColorRegistry();
    RGB color = reg.getRGB(key);
    // A theme that does not define the key leaves the default in effect.
    if (color != null)
    {
      return color;
    }
    return defaultRGB;
  }

  /**
   * Returns the preference key for the syntax coloring style's color
   */
  public String getColorPreferenceKey()
  {
    // Only the unqualified key is used here, so styles from different plugins with the same key
    // get the same name.
    return "syntaxColoring." + getPreferenceKey() + ".rgb";
  }

  /**
   * Returns the preference key for the syntax coloring style's bold setting
   */
  public String getBoldPreferenceKey()
  {
    return "syntaxColoring." + getPreferenceKey() + ".bold";
  }

  /**
   * Returns the preference key for the syntax coloring style's italic setting
   */
  public String getItalicPreferenceKey()
  {
    return "syntaxColoring." + getPreferenceKey() + ".italic";
  }

  public String getStrikethroughPreferenceKey()
  {
    return "syntaxColoring." + getPreferenceKey() + ".strikethrough";
  }

  public String getUnderlinePreferenceKey()
  {
    return "syntaxColoring." + getPreferenceKey() + ".underline";
  }

}
