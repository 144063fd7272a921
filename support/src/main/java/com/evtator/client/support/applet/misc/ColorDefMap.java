/*
 * Maps color names to java.awt.Color values for lookup by name. The class initialiser calls
 * initColorMap once. It fills a temporary map of names to hex strings, then decodes each hex
 * string with Color.decode and stores the result in the shared static map under the lowercased
 * name. The get methods and getAvailableNames only read that shared map, and this class never
 * changes it after initialisation. Lookups are exact, case-sensitive string matches against
 * lowercase keys, and names in the hex table that differ only in case end up as a single entry.
 */
package com.evtator.client.support.applet.misc;

import com.evtator.client.support.applet.util.MiscUtil;

import java.awt.Color;
import java.util.Map;
import java.util.Set;

/**
 * All members are static and nothing here creates an instance; callers use the class only through
 * get and getAvailableNames.
 */
public class ColorDefMap {

  /**
   * Filled once by the static block below; this field must stay above that block, because static
   * initialisers run in textual order and the block writes into this map.
   */
  private static Map<String, Color>   colorMap = MiscUtil.newHashMap();
  static {
    // If Color.decode throws here, the first user of the class gets an ExceptionInInitializerError
    // and any later use fails with NoClassDefFoundError. A bad entry therefore shows up the first
    // time the class is touched, not on a lookup of that particular name.
    initColorMap();
  }

  /**
   * Keys are stored lowercase, so the name must be given in lowercase: "Light Grey" never matches,
   * "light grey" does. The lookup uses the name exactly as passed, without trimming or case
   * folding.
   */
  public static Color get(String name, Color dflt) {

    // Every stored value comes from Color.decode, which either returns an object or throws, so the
    // map holds no null values. A null from the map lookup always means the name is absent, and
    // that result is handed to MiscUtil.dflt together with the dflt argument.
    return MiscUtil.dflt(colorMap.get(name), dflt);
  }

  /**
   * Same lookup with a null fallback.
   */
  public static Color get(String name) {

    // Forwards to the two-argument form with null as dflt, so it shares that method's exact,
    // case-sensitive matching.
    return get(name, null);
  }

  /**
   * Returns the key set view of the shared map, so every name in it is lowercase, including the
   * entries with spaces such as "grid green".
   */
  public static Set<String> getAvailableNames() {

    // Names that differ only in case were merged into one key, so the set has fewer names than
    // initColorMap has put calls. It is the live set of the shared map, so removing a name from it
    // would drop that color for every caller.
    return colorMap.keySet();
  }


  /**
   * Builds the table from hex strings and converts it in a single pass at the end. Every value
   * must be a string that Color.decode accepts; a malformed entry throws during class
   * initialisation and makes ColorDefMap unusable.
   */
  private static void initColorMap() {

    // Keys here keep their original case, so "white" and "White" are still two separate entries;
    // they merge only when the loop at the end lowercases them into colorMap.
    Map<String, String> colorStrMap = MiscUtil.newHashMap();
    // standard colors for CSS(HTML) colors
    colorStrMap.put("black"               , "#000000");
    colorStrMap.put("maroon"              , "#800000");
    colorStrMap.put("green"               , "#008000");
    colorStrMap.put("olive"               , "#808000");
    colorStrMap.put("navy"                , "#000080");
    colorStrMap.put("purple"              , "#800080");
    colorStrMap.put("teal"                , "#008080");
    colorStrMap.put("silver"              , "#C0C0C0");
    colorStrMap.put("gray"                , "#808080");
    colorStrMap.put("red"                 , "#FF0000");
    colorStrMap.put("lime"                , "#00FF00");
    colorStrMap.put("yellow"              , "#FFFF00");
    colorStrMap.put("blue"                , "#0000FF");
    colorStrMap.put("fuchsia"             , "#FF00FF");
    colorStrMap.put("aqua"                , "#00FFFF");
    colorStrMap.put("white"               , "#FFFFFF");
    // extended colors for CSS(HTML) colors
    colorStrMap.put("cyan"                , "#0FFFFF");
    colorStrMap.put("aliceblue"           , "#F0F8FF");
    colorStrMap.put("antiquewhite"        , "#FAEBD7");
    colorStrMap.put("aquamarine"          , "#7FFFD4");
    colorStrMap.put("azure"               , "#F0FFFF");
    colorStrMap.put("beige"               , "#F5F5DC");
    colorStrMap.put("blueviolet"          , "#8A2BE2");
    colorStrMap.put("brown"               , "#A52A2A");
    colorStrMap.put("burlywood"           , "#DEB887");
    colorStrMap.put("cadetblue"           , "#5F9EA0");
    colorStrMap.put("chartreuse"          , "#7FFF00");
    colorStrMap.put("chocolate"           , "#D2691E");
    colorStrMap.put("coral"               , "#FF7F50");
    colorStrMap.put("cornflowerblue"      , "#6495ED");
    colorStrMap.put("cornsilk"            , "#FFF8DC");
    colorStrMap.put("crimson"             , "#DC143C");
    colorStrMap.put("darkblue"            , "#00008B");
    colorStrMap.put("darkcyan"            , "#008B8B");
    colorStrMap.put("darkgoldenrod"       , "#B8860B");
    colorStrMap.put("darkgray"            , "#A9A9A9");
    colorStrMap.put("darkgreen"           , "#006400");
    colorStrMap.put("darkkhaki"           , "#BDB76B");
    colorStrMap.put("darkmagenta"         , "#8B008B");
    colorStrMap.put("darkolivegreen"      , "#556B2F");
    colorStrMap.put("darkorange"          , "#FF8C00");
    colorStrMap.put("darkorchid"          , "#9932CC");
    colorStrMap.put("darkred"             , "#8B0000");
    colorStrMap.put("darksalmon"          , "#E9967A");
    colorStrMap.put("darkseagreen"        , "#8FBC8F");
    colorStrMap.put("darkslateblue"       , "#483D8B");
    colorStrMap.put("darkslategray"       , "#2F4F4F");
    colorStrMap.put("darkturquoise"       , "#00CED1");
    colorStrMap.put("darkviolet"          , "#9400D3");
    colorStrMap.put("deeppink"            , "#FF1493");
    colorStrMap.put("deepskyblue"         , "#00BFFF");
    colorStrMap.put("dimgray"             , "#696969");
    colorStrMap.put("dodgerblue"          , "#1E90FF");
    colorStrMap.put("firebrick"           , "#B22222");
    colorStrMap.put("floralwhite"         , "#FFFAF0");
    colorStrMap.put("forestgreen"         , "#228B22");
    colorStrMap.put("gainsboro"           , "#DCDCDC");
    colorStrMap.put("ghostwhite"          , "#F8F8FF");
    colorStrMap.put("gold"                , "#FFD700");
    colorStrMap.put("goldenrod"           , "#DAA520");
    colorStrMap.put("greenyellow"         , "#ADFF2F");
    colorStrMap.put("honeydew"            , "#F0FFF0");
    colorStrMap.put("hotpink"             , "#FF69B4");
    colorStrMap.put("indianred"           , "#CD5C5C");
    colorStrMap.put("indigo"              , "#4B0082");
    colorStrMap.put("ivory"               , "#FFFFF0");
    colorStrMap.put("khaki"               , "#F0E68C");
    colorStrMap.put("lavender"            , "#E6E6FA");
    colorStrMap.put("lavenderblush"       , "#FFF0F5");
    colorStrMap.put("lawngreen"           , "#7CFC00");
    colorStrMap.put("lemonchiffon"        , "#FFFACD");
    colorStrMap.put("lightblue"           , "#ADD8E6");
    colorStrMap.put("lightcoral"          , "#F08080");
    colorStrMap.put("lightcyan"           , "#E0FFFF");
    colorStrMap.put("lightgoldenrodyellow", "#FAFAD2");
    colorStrMap.put("lightgreen"          , "#90EE90");
    // Both spellings are stored with the same value, so either name resolves to 211, 211, 211.
    colorStrMap.put("lightgrey"           , "#D3D3D3");
    colorStrMap.put("lightgray"           , "#D3D3D3");
    colorStrMap.put("lightpink"           , "#FFB6C1");
    colorStrMap.put("lightsalmon"         , "#FFA07A");
    colorStrMap.put("lightseagreen"       , "#20B2AA");
    colorStrMap.put("lightskyblue"        , "#87CEFA");
    colorStrMap.put("lightslategray"      , "#778899");
    colorStrMap.put("lightsteelblue"      , "#B0C4DE");
    colorStrMap.put("lightyellow"         , "#FFFFE0");
    colorStrMap.put("lightred"            , "#FFE0E0");
    colorStrMap.put("limegreen"           , "#32CD32");
    colorStrMap.put("linen"               , "#FAF0E6");
    colorStrMap.put("mediumaquamarine"    , "#66CDAA");
    colorStrMap.put("mediumblue"          , "#0000CD");
    colorStrMap.put("mediumorchid"        , "#BA55D3");
    colorStrMap.put("mediumpurple"        , "#9370DB");
    colorStrMap.put("mediumseagreen"      , "#3CB371");
    colorStrMap.put("mediumslateblue"     , "#7B68EE");
    colorStrMap.put("mediumspringgreen"   , "#00FA9A");
    colorStrMap.put("mediumturquoise"     , "#48D1CC");
    colorStrMap.put("mediumvioletred"     , "#C71585");
    colorStrMap.put("midnightblue"        , "#191970");
    colorStrMap.put("mintcream"           , "#F5FFFA");
    colorStrMap.put("mistyrose"           , "#FFE4E1");
    colorStrMap.put("moccasin"            , "#FFE4B5");
    colorStrMap.put("navajowhite"         , "#FFDEAD");
    colorStrMap.put("oldlace"             , "#FDF5E6");
    colorStrMap.put("olivedrab"           , "#6B8E23");
    colorStrMap.put("orange"              , "#FFA500");
    colorStrMap.put("orangered"           , "#FF4500");
    colorStrMap.put("orchid"              , "#DA70D6");
    colorStrMap.put("palegoldenrod"       , "#EEE8AA");
    colorStrMap.put("palegreen"           , "#98FB98");
    colorStrMap.put("paleturquoise"       , "#AFEEEE");
    colorStrMap.put("palevioletred"       , "#DB7093");
    colorStrMap.put("papayawhip"          , "#FFEFD5");
    colorStrMap.put("peachpuff"           , "#FFDAB9");
    colorStrMap.put("peru"                , "#CD853F");
    colorStrMap.put("pink"                , "#FFC0CB");
    colorStrMap.put("plum"                , "#DDA0DD");
    colorStrMap.put("powderblue"          , "#B0E0E6");
    colorStrMap.put("rosybrown"           , "#BC8F8F");
    colorStrMap.put("royalblue"           , "#4169E1");
    colorStrMap.put("saddlebrown"         , "#8B4513");
    colorStrMap.put("salmon"              , "#FA8072");
    colorStrMap.put("sandybrown"          , "#F4A460");
    colorStrMap.put("seagreen"            , "#2E8B57");
    colorStrMap.put("seashell"            , "#FFF5EE");
    colorStrMap.put("sienna"              , "#A0522D");
    colorStrMap.put("skyblue"             , "#87CEEB");
    colorStrMap.put("slateblue"           , "#6A5ACD");
    colorStrMap.put("slategray"           , "#708090");
    colorStrMap.put("snow"                , "#FFFAFA");
    colorStrMap.put("springgreen"         , "#00FF7F");
    colorStrMap.put("steelblue"           , "#4682B4");
    colorStrMap.put("tan"                 , "#D2B48C");
    colorStrMap.put("thistle"             , "#D8BFD8");
    colorStrMap.put("tomato"              , "#FF6347");
    colorStrMap.put("turquoise"           , "#40E0D0");
    colorStrMap.put("violet"              , "#EE82EE");
    colorStrMap.put("wheat"               , "#F5DEB3");
    colorStrMap.put("whitesmoke"          , "#F5F5F5");
    colorStrMap.put("yellowgreen"         , "#9ACD32");
    // own color definitions
    colorStrMap.put("nightsky"            , "#292929");
    // Color.decode accepts lowercase hex digits as well as uppercase, so the mixed styles in this
    // table decode the same way; "#c2db33" gives 194, 219, 51.
    colorStrMap.put("leafgreen", "#c2db33");
    // additional named colors
    colorStrMap.put("White"               ,"#ffffff");
    // From here on the names are written in mixed case, and many lowercase to a key already used
    // above. The final loop puts both values under one key, and whichever entry the iteration over
    // colorStrMap reaches last replaces the other. For "black" and "Black" both values are
    // #000000, so the outcome is the same either way.
    colorStrMap.put("Black"               ,"#000000");
    // "Yellow" and "yellow" hold different values. get("yellow") returns 255, 255, 79 if this
    // entry is visited last and 255, 255, 0 otherwise, so changing either value can change what
    // the lowercase name yields.
    colorStrMap.put("Yellow"              ,"#ffff4f");
    colorStrMap.put("Canary"              ,"#fdffc7");
    colorStrMap.put("Lemon"               ,"#d2ff00");
    colorStrMap.put("Electrolyte"         ,"#a9ff00");
    colorStrMap.put("Lime"                ,"#89ff00");
    colorStrMap.put("Green"               ,"#4fff4f");
    // Names may contain spaces. They are kept as written apart from lowercasing, so a caller must
    // include the space.
    colorStrMap.put("Grid Green"          ,"#9cff9c");
    colorStrMap.put("Forest"              ,"#00b305");
    colorStrMap.put("Grass Green"         ,"#99cc00");
    colorStrMap.put("Lichen"              ,"#e7f7de");
    colorStrMap.put("Light Olive"         ,"#8ca66b");
    colorStrMap.put("Olive Green"         ,"#666600");
    // "Dark Green" keeps its space after lowercasing and so does not collide with "darkgreen"; the
    // two stay separate entries with different colors.
    colorStrMap.put("Dark Green"          , "#005400");
    colorStrMap.put("Teal"                ,"#009999");
    colorStrMap.put("Jade"                ,"#00ffc3");
    colorStrMap.put("Cute Teal"           ,"#82cfc2");
    colorStrMap.put("Cyan"                ,"#00ffff");
    colorStrMap.put("Aqua"                ,"#00b5d4");
    colorStrMap.put("Cirrus"              ,"#c0f1ff");
    colorStrMap.put("Ether"               ,"#e1f8ff");
    // Lowercasing gives "light blue" with its space intact, separate from "lightblue". get("light
    // blue") returns 79, 153, 255, while get("lightblue") returns 173, 216, 230.
    colorStrMap.put("Light Blue"          ,"#4f99ff");
    colorStrMap.put("Grid Blue"           ,"#7abad9");
    colorStrMap.put("Lavender"            ,"#9999ff");
    colorStrMap.put("Slate"               ,"#5952a2");
    colorStrMap.put("Ultramarine"         ,"#026484");
    colorStrMap.put("Blue"                ,"#0000ff");
    colorStrMap.put("Dark Blue"           ,"#000087");
    colorStrMap.put("Midnight"            ,"#131367");
    colorStrMap.put("Blueberry"           ,"#dad8fb");
    colorStrMap.put("Violet"              ,"#9933ff");
    colorStrMap.put("Aubergine"           ,"#8f0091");
    colorStrMap.put("Purple"              ,"#660066");
    colorStrMap.put("Grape"               ,"#cc00ff");
    colorStrMap.put("Magenta"             ,"#ff4fff");
    colorStrMap.put("Fuchsia"             ,"#ff00dd");
    colorStrMap.put("Lipstick"            ,"#cf82b5");
    colorStrMap.put("Iris"                ,"#efdbf7");
    colorStrMap.put("Pink"                ,"#ff99cc");
    colorStrMap.put("Fiesta"              ,"#f7596b");
    colorStrMap.put("Carnation"           ,"#f7e7e7");
    colorStrMap.put("Red"                 ,"#ff0000");
    colorStrMap.put("Brick Red"           ,"#990000");
    colorStrMap.put("Burgundy"            ,"#990033");
    colorStrMap.put("Brown"               ,"#993300");
    colorStrMap.put("Mocha"               ,"#661616");
    colorStrMap.put("Ochre"               ,"#996600");
    colorStrMap.put("Tan"                 ,"#cc9966");
    colorStrMap.put("Sulphur"             ,"#cfcf82");
    colorStrMap.put("Wheat"               ,"#ebd9ad");
    colorStrMap.put("Peach"               ,"#ff9999");
    colorStrMap.put("Orange"              ,"#ff6600");
    colorStrMap.put("Gold"                ,"#ff9900");
    colorStrMap.put("Grid Orange"         ,"#ffb56b");
    colorStrMap.put("Mustard"             ,"#d7c101");
    colorStrMap.put("Amber"               ,"#ffe533");
    colorStrMap.put("Cornstarch"          ,"#f7f4c7");
    colorStrMap.put("Powder"              ,"#e9e9e9");
    // "light grey" is its own key at 186, 186, 186, alongside "lightgrey" and "lightgray" at 211,
    // 211, 211; only the exact spacing of the name picks one.
    colorStrMap.put("Light Grey"          ,"#bababa");
    colorStrMap.put("Smoke"               ,"#d7d0ca");
    colorStrMap.put("Charcoal"            ,"#aba3b5");
    // "Grey" becomes "grey", which has no lowercase counterpart above, so it is defined by this
    // entry alone; it and "gray" both give 128, 128, 128.
    colorStrMap.put("Grey"                ,"#808080");
    colorStrMap.put("Graphite"            ,"#595959");
    // Any name added to this method goes through the same lowercasing. A new name that equals an
    // existing key after lowercasing adds no entry and shares that key's single slot, with the
    // iteration order deciding which value remains.
    colorStrMap.put("Gunmetal"            ,"#353535");

    // convert colorStrMap string color definitions to Color objects and collect key names as lowercase
    for (Map.Entry<String, String> e : colorStrMap.entrySet()) {
      // Color.decode reads "#" followed by hex as a 24-bit RGB value with full opacity; "#800000"
      // gives red 128, green 0, blue 0.
      colorMap.put(e.getKey().toLowerCase(), Color.decode(e.getValue()));
    }

  }

}
