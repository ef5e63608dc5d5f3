/*
 * Provides named Swing icons, Java2D shapes and JavaFX path groups, built from bundled SVG
 * resources or from hand-coded paths. The first call to getIcon, getShape or getFxGroup fills
 * three static maps in one synchronized step, and after that each lookup is a plain map read.
 * Enabled icons share the global SVG cache, while disabled icons get a private universe with
 * lowered fill and stroke opacity; getDisabledIcon keeps its own map, filled on demand. Shapes are
 * drawn on a 512-unit grid and scaled down, and JavaFX paths are parsed from SVG XML with their
 * inherited fill applied as an inline style. iconToFxNode wraps any Icon so it can be shown in a
 * JavaFX scene.
 */
package bd.uiutil;

import com.kitfox.svg.SVGCache;
import com.kitfox.svg.SVGElement;
import com.kitfox.svg.SVGElementException;
import com.kitfox.svg.SVGUniverse;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.embed.swing.SwingNode;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.SVGPath;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import legacy.bd.util.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UIShapes
{
   /**
    * These three maps stay null until createSingletonIfNecessary assigns all of them together on
    * the first getter call.
    */
   private static Map<String, Shape> loadedShapes  = null;
   private static Map<String, Icon> loadedIcons = null;
   private static Map<String, List<SVGPath>> loadedFxPaths = null;
   /**
    * Greyed-out icons keyed by resource file name. The map is created eagerly and filled one entry
    * at a time by getDisabledIcon, apart from the other three maps.
    */
   private static final Map<String, SVGIcon> loadedDisabledIcons = new HashMap<>();

   /**
    * Only loadedIcons is tested, which is enough because all three maps are assigned in the same
    * synchronized block. Concurrent first callers therefore load each SVG only once. Every listed
    * icon and FX path is loaded here, so the first lookup of any kind pays for all of them.
    */
   private static synchronized void createSingletonIfNecessary() {

      if( loadedIcons == null ) {

         // Keys are lookup names, and most match their resource file. Some keys reuse one file at
         // different scales: aggregate_profile_small and aggregate_profile_large both load
         // aggregate_profile.svg, at 0.6 and 1.0.
         loadedIcons = new HashMap<String, Icon>() {{
            put( "circle_plus",         buildIconFromSVGFile("circle_plus") );
            put( "circle_minus",        buildIconFromSVGFile("circle_minus") );

            put( "sample_notes",        buildIconFromSVGFile( "sample_notes") );

            put( "expand",              buildIconFromSVGFile("expand") );
            put( "unexpand",            buildIconFromSVGFile("unexpand") );

            put( "unlock",              buildIconFromSVGFile("unlock") );
            put( "lock",                buildIconFromSVGFile("lock") );

            put( "copy",                buildIconFromSVGFile( "copy" ) );

            put( "pdf",                 buildIconFromSVGFile( "pdf" ) );

            put( "template_report",     buildIconFromSVGFile( "template_report" ) );

            put( "query",               buildIconFromSVGFile( "query" ) );
            put( "drill_down",          buildIconFromSVGFile( "drill_down" ) );

            put( "start_edit",          buildIconFromSVGFile( "start_edit" ) );
            put( "end_edit",            buildIconFromSVGFile( "end_edit" ) );

            put( "filter",              buildIconFromSVGFile( "filter" ) );

            put( "info",                buildIconFromSVGFile( "info" ) );

            put( "refresh",             buildIconFromSVGFile( "refresh" ) );
            put( "reset",               buildIconFromSVGFile( "reset" ) );

            put( "forward",             buildIconFromSVGFile( "forward" ) );
            put( "back",                buildIconFromSVGFile( "back" ) );
            put( "home",                buildIconFromSVGFile( "home" ) );
            put( "up",                  buildIconFromSVGFile( "up" ) );

            put( "export",              buildIconFromSVGFile( "export" ) );
            put( "exportSelect",        buildIconFromSVGFile( "exportSelect" ) );
            put( "exportDeselect",      buildIconFromSVGFile( "exportDeselect" ) );
            put( "exportPartial",       buildIconFromSVGFile( "exportPartial" ) );

            put( "gear",                buildIconFromSVGFile( "gear" ) );

            put( "view_settings",       buildIconFromSVGFile( "view_settings" ) );
            put( "view_settings_plus",  buildIconFromSVGFile( "view_settings_plus" ) );
            put( "view_settings_minus", buildIconFromSVGFile( "view_settings_minus" ) );
            put( "add_to_kb",           buildIconFromSVGFile( "add_to_kb" ) );

            put( "aggregate_profile_small", buildIconFromSVGFile( "aggregate_profile", 0.6f ) );
            put( "aggregate_profile_mono",  buildIconFromSVGFile( "aggregate_profile_mono", 1.0f ) );
            put( "aggregate_profile_large", buildIconFromSVGFile( "aggregate_profile", 1.0f ) );
            put( "import",                  buildIconFromSVGFile( "import" ) );
            put( "global_similarity",       buildIconFromSVGFile( "global_similarity" ) );
            put( "upd",                     buildIconFromSVGFile( "upd" ) );
            // The scale multiplies the SVG's own preferred size. For example, a 1000 by 1000
            // document at 0.025 would become 25 by 25.
            put( "launch-access",           buildIconFromSVGFile( "launch-access", 0.025f ) );
            put( "aneusomy",                buildIconFromSVGFile( "aneusomy", 0.5f ) );
         }};

         // Each shape is already scaled down from its 512 grid when built, so getShape callers
         // only apply extra scaling on top.
         loadedShapes = new HashMap<String, Shape>() {{
            put( "gear", buildGearShape() );
            put( "arrow_brackets", buildArrowBracketShape() );
            put( "forwards_info", buildDownLeftArrow() );
            put( "accepts_info", buildUpRightArrow() );
         }};

         // FX paths are stored as live SVGPath nodes with their scale already set, and getFxGroup
         // hands these same instances to each new Group.
         loadedFxPaths = new HashMap<String, List<SVGPath>>() {{
            put( "mastermind", loadSvgAsFxPaths( "mastermind", 0.23f ));
            put( "expand",     loadSvgAsFxPaths( "expand", 1.0 ));
         }};
      }
   }

   /**
    * Delegates with isDisabled false, so the icon loads into SVGCache's shared global universe.
    */
   public static SVGIcon buildIconFromSVGFile(String fileName) {
       return buildIconFromSVGFile(fileName, false);
   }

   /**
    * Enabled icons load into the global universe, so repeated loads of one file reuse the same
    * diagram. A disabled icon gets a fresh universe because its loaded element's opacity is
    * changed; doing that in the shared universe would dim every enabled icon of that file too.
    * Each disabled call parses the file again, and nothing is cached here.
    */
   public static SVGIcon buildIconFromSVGFile(String fileName, boolean isDisabled)
   {
      URL iconUrl = UIResources.getResourceUrl(fileName + ".svg");
      SVGUniverse svgUniverse = isDisabled ? new SVGUniverse() : SVGCache.getSVGUniverse();
      URI uri = svgUniverse.loadSVG(iconUrl);
      SVGIcon icon = new SVGIcon();
      icon.setSvgURI(uri);
      icon.setAntiAlias(true);

      // Pointing the icon at the private universe makes it render the dimmed copy, and the element
      // lookup then goes through that same universe.
      if(isDisabled) {
          icon.setSvgUniverse(svgUniverse);
          SVGElement iconElement = icon.getSvgUniverse().getElement(iconUrl);
          changeIconElementOpacity(iconElement, "0.40");
      }
      return icon;
   }

   public static SVGIcon buildIconFromSVGFile(String fileName, float scale) {
       return buildIconFromSVGFile(fileName, scale, false);
   }

   /**
    * Scales the preferred size and turns on scale-to-fit so the drawing is stretched to that size.
    * For example, a 40 by 40 icon with scale 0.6 is set to 24 by 24. The Dimension from
    * getPreferredSize is changed in place and then set back explicitly.
    */
   public static SVGIcon buildIconFromSVGFile(String fileName, float scale, boolean isDisabled) {
      SVGIcon icon = buildIconFromSVGFile(fileName, isDisabled);

      Dimension dim = icon.getPreferredSize();
      dim.setSize( dim.getWidth()*scale, dim.getHeight()*scale );
      icon.setPreferredSize(dim);

      icon.setScaleToFit(true);
      return icon;
   }

   /**
    * Returns null for a key not in the map. The key is the map name, which is not always a file
    * name.
    */
   public static Icon getIcon(String key) {
      createSingletonIfNecessary();
      return loadedIcons.get( key );
   }

   /**
    * Sets both fill-opacity and stroke-opacity so that filled and stroked parts dim alike. An
    * existing value is overwritten and an absent one is added. The checked SVGElementException is
    * rethrown unchecked so callers need not declare it.
    */
   private static void changeIconElementOpacity(SVGElement iconElement, String opacity) {
       try {
           if(iconElement.hasAttribute("fill-opacity", 1)) {
               iconElement.setAttribute("fill-opacity", 1, opacity);
           }
           else {
               iconElement.addAttribute("fill-opacity", 1, opacity);
           }

           if(iconElement.hasAttribute("stroke-opacity", 1)) {
                iconElement.setAttribute("stroke-opacity", 1, opacity);
           }
           else {
               iconElement.addAttribute("stroke-opacity", 1, opacity);
           }
       }
       catch(SVGElementException svgex) {
           throw new RuntimeException(svgex);
       }
   }

   /**
    * Builds the same kind of dimmed icon as buildIconFromSVGFile(fileName, true) but keeps it in
    * loadedDisabledIcons, so each file is parsed at most once. The argument is used directly as
    * the resource file name, and no scale is applied.
    */
   private static Icon getDisabledIcon(String fileName) {
       SVGIcon disabledIcon = loadedDisabledIcons.get(fileName);
       if(disabledIcon == null) {
           URL iconUrl = UIResources.getResourceUrl(fileName + ".svg");
           SVGUniverse svgUniverse = new SVGUniverse();
           URI uri = svgUniverse.loadSVG(iconUrl);
           disabledIcon = new SVGIcon();
           disabledIcon.setSvgURI(uri);
           disabledIcon.setAntiAlias(true);
           disabledIcon.setSvgUniverse(svgUniverse);
           SVGElement iconElement = disabledIcon.getSvgUniverse().getElement(iconUrl);
           changeIconElementOpacity(iconElement, "0.4");
           loadedDisabledIcons.put(fileName, disabledIcon);
       }
       return disabledIcon;
   }

   /**
    * Both branches take the same string, but getIcon reads it as a map key while getDisabledIcon
    * reads it as a file name. So aggregate_profile_small disabled looks for
    * aggregate_profile_small.svg.
    */
   public static Icon getIcon(String fileName, boolean enabled) {
      return enabled ? getIcon(fileName) : getDisabledIcon(fileName);
   }

   public static Shape getShape(String key) {
      createSingletonIfNecessary();
      return loadedShapes.get( key );
   }

   /**
    * Returns a new transformed shape, so the cached one is never altered. An unknown key gives
    * null rather than an exception.
    */
   public static Shape getShape(String key, AffineTransform transform) {
      Shape result = getShape(key);
      if(result == null) return null;

      return transform.createTransformedShape(result);
   }

   public static Shape getShape(String key, float scalex, float scaley) {
      AffineTransform transform = AffineTransform.getScaleInstance(scalex, scaley);
      return getShape(key, transform);
   }

   /**
    * Uniform scaling on both axes. For example, getShape("gear", 2f) turns the 16-unit gear into a
    * 32-unit one.
    */
   public static Shape getShape(String key, float scale) {
      return getShape(key, scale, scale);
   }

   /**
    * The SwingNode is returned at once, but its content is built and set later on the Swing event
    * thread, so the node is empty until that task runs. Mouse transparency lets clicks pass
    * through the icon to the nodes beneath it.
    */
   public static Node iconToFxNode(Icon icon) {
      SwingNode node = new SwingNode();
      node.setMouseTransparent( true );
      SwingUtilities.invokeLater( () -> node.setContent(new IconAdapter(icon)) );
      return node;
   }

   /**
    * A component that only paints its icon. Minimum, preferred and maximum sizes all equal the
    * icon's size, so layouts neither stretch nor shrink it. The size is read once, at
    * construction.
    */
   private static class IconAdapter extends JComponent
   {
      private final Icon icon;

      private IconAdapter(Icon icon)
      {
         this.icon = icon;

         Dimension size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
         setMinimumSize( size );
         setPreferredSize( size );
         setMaximumSize( size );
      }

      @Override
      public void paintComponent(Graphics g)
      {
         // Painting at 0,0 places the icon at the component's top-left corner, matching its fixed
         // size.
         icon.paintIcon(this, g, 0, 0);
      }
   }

   /**
    * Builds the 512-unit path as two subpaths, outer teeth then the centre circle, and scales it
    * once at the end. Dividing by 32 gives a 16 by 16 gear, and the hole radius of 119.727 becomes
    * about 3.74.
    */
   private static Shape buildGearShape() {
      /*
      * Gear Dimensions: ( in the 512x512 picture )
      * X= [0.003, 511.998]
      * Y= [0.0, 512.0]
      *
      * Center:
      * Center (X,Y) = (255.997, 256)
      * Radius = 119.727
      */

      GeneralPath shape = new GeneralPath();

      paintGearPinion( shape );
      paintGearCenter( shape );

      // Scale down by a factor of 1/32 so the gear shape is 16x16 size
      return AffineTransform.getScaleInstance( 1.0/32.0, 1.0/32.0 ).createTransformedShape( shape );
   }

   /**
    * Traces the toothed outline as one closed subpath. It starts at the right edge and runs
    * through the top, left and bottom back to the start.
    */
   private static void paintGearPinion( GeneralPath shape ) {
      shape.moveTo( 507.592, 232.111 );
      shape.curveTo( 507.592, 232.111, 498.29602, 228.61499, 471.402, 226.13399 );
      shape.curveTo( 438.518, 223.094, 428.59802, 210.76898, 417.66, 195.42499 );
      shape.lineTo( 417.44, 195.42499 );
      shape.curveTo( 416.078, 191.77798, 414.619, 188.17699, 413.013, 184.64899 );
      shape.lineTo( 413.14, 184.52199 );
      shape.curveTo( 410.018, 165.94199, 408.328, 150.206, 429.432, 124.802986 );
      shape.curveTo( 446.682, 104.03699, 450.797, 94.984985, 450.797, 94.984985 );
      shape.curveTo( 446.749, 84.71198, 437.016, 74.98099, 437.016, 74.98099 );
      shape.curveTo( 437.016, 74.98099, 427.28, 65.24699, 417.012, 61.204987 );
      shape.curveTo( 417.012, 61.204987, 407.96, 65.30899, 387.194, 82.56599 );
      shape.curveTo( 361.79102, 103.667984, 346.05402, 101.972984, 327.475, 98.85799 );
      shape.lineTo( 327.34702, 98.983986 );
      shape.curveTo( 323.82303, 97.37898, 320.22702, 95.92599, 316.57202, 94.556984 );
      shape.lineTo( 316.57202, 94.34299 );
      shape.curveTo( 301.22702, 83.40899, 288.903, 73.47799, 285.86203, 40.593987 );
      shape.curveTo( 283.37704, 13.712986, 279.88602, 4.4049873, 279.88602, 4.4049873 );
      shape.curveTo( 269.757, 0.0, 255.997, 0.0, 255.997, 0.0 );
      shape.curveTo( 255.997, 0.0, 242.23099, 0.0, 232.11, 4.405 );
      shape.curveTo( 232.11, 4.405, 228.612, 13.714001, 226.131, 40.593998 );
      shape.curveTo( 223.09, 73.478, 210.759, 83.409, 195.422, 94.343 );
      shape.lineTo( 195.422, 94.557 );
      shape.curveTo( 191.775, 95.926, 188.172, 97.378, 184.646, 98.978 );
      shape.lineTo( 184.524, 98.857994 );
      shape.curveTo( 165.945, 101.98499, 150.20801, 103.673, 124.805, 82.573 );
      shape.curveTo( 104.041, 65.322, 94.977, 61.21, 94.977, 61.21 );
      shape.curveTo( 84.703995, 65.263, 74.985, 74.981, 74.985, 74.981 );
      shape.curveTo( 74.985, 74.981, 65.25, 84.724, 61.208, 94.99 );
      shape.curveTo( 61.208, 94.99, 65.307, 104.043, 82.57, 124.80299 );
      shape.curveTo( 103.67, 150.20499, 101.959, 165.94199, 98.854004, 184.522 );
      shape.lineTo( 98.982, 184.649 );
      shape.curveTo( 97.375, 188.177, 95.923004, 191.778, 94.553, 195.425 );
      shape.lineTo( 94.34, 195.425 );
      shape.curveTo( 83.412994, 210.77501, 73.480995, 223.09401, 40.598995, 226.134 );
      shape.curveTo( 13.715996, 228.62, 4.3969955, 232.123, 4.3969955, 232.123 );
      shape.curveTo( 0.003, 242.254, 0.003, 256.0, 0.003, 256.0 );
      shape.curveTo( 0.003, 256.0, 0.003, 269.771, 4.408, 279.887 );
      shape.curveTo( 4.408, 279.887, 13.705, 283.38998, 40.593002, 285.865 );
      shape.curveTo( 73.476, 288.90598, 83.396, 301.245, 94.340004, 316.57498 );
      shape.lineTo( 94.554, 316.57498 );
      shape.curveTo( 95.924, 320.22998, 97.375, 323.826, 98.983, 327.35098 );
      shape.lineTo( 98.855, 327.478 );
      shape.curveTo( 101.983, 346.06, 103.670006, 361.794, 82.571, 387.197 );
      shape.curveTo( 65.319, 407.96198, 61.203, 417.026, 61.203, 417.026 );
      shape.curveTo( 65.262, 427.294, 74.978, 437.019, 74.978, 437.019 );
      shape.curveTo( 74.978, 437.019, 84.71999, 446.755, 94.988, 450.79 );
      shape.curveTo( 94.988, 450.79, 104.034996, 446.696, 124.800995, 429.433 );
      shape.curveTo( 150.203, 408.333, 165.946, 410.044, 184.519, 413.14502 );
      shape.lineTo( 184.647, 413.01703 );
      shape.curveTo( 188.173, 414.62204, 191.776, 416.06903, 195.423, 417.44403 );
      shape.lineTo( 195.423, 417.66403 );
      shape.curveTo( 210.772, 428.59204, 223.091, 438.52304, 226.132, 471.40704 );
      shape.curveTo( 228.617, 498.28806, 232.115, 507.60706, 232.115, 507.60706 );
      shape.curveTo( 242.25, 512.0, 255.997, 512.0, 255.997, 512.0 );
      shape.curveTo( 255.997, 512.0, 269.768, 512.0, 279.886, 507.595 );
      shape.curveTo( 279.886, 507.595, 283.38998, 498.297, 285.862, 471.406 );
      shape.curveTo( 288.90298, 438.522, 301.241, 428.601, 316.572, 417.663 );
      shape.lineTo( 316.572, 417.443 );
      shape.curveTo( 320.227, 416.068, 323.823, 414.62198, 327.347, 413.016 );
      shape.lineTo( 327.47498, 413.14398 );
      shape.curveTo( 346.054, 410.02197, 361.78998, 408.33197, 387.19397, 429.43198 );
      shape.curveTo( 407.96097, 446.68497, 417.02597, 450.80096, 417.02597, 450.80096 );
      shape.curveTo( 427.29297, 446.74097, 437.01596, 437.01895, 437.01596, 437.01895 );
      shape.curveTo( 437.01596, 437.01895, 446.74896, 427.28296, 450.79697, 417.01495 );
      shape.curveTo( 450.79697, 417.01495, 446.69296, 407.96097, 429.43198, 387.19696 );
      shape.curveTo( 408.32797, 361.79495, 410.029, 346.05997, 413.13998, 327.47797 );
      shape.lineTo( 413.01297, 327.35095 );
      shape.curveTo( 414.61798, 323.82596, 416.07697, 320.22995, 417.43997, 316.57495 );
      shape.lineTo( 417.65997, 316.57495 );
      shape.curveTo( 428.58798, 301.23395, 438.51797, 288.90594, 471.40198, 285.86496 );
      shape.curveTo( 498.283, 283.37997, 507.60297, 279.88696, 507.60297, 279.88696 );
      shape.curveTo( 511.99796, 269.75995, 511.99796, 255.99997, 511.99796, 255.99997 );
      shape.curveTo( 511.99796, 255.99997, 511.997, 242.229, 507.592, 232.111 );
      shape.closePath();
   }

   /**
    * Draws a circle of radius about 119.73 around (255.997, 256) from four cubic curves. Each
    * curve is a quarter turn, going from the bottom to the left, top, right and back.
    */
   private static void paintGearCenter( GeneralPath shape ) {
      // The center area is drawn in the opposite direction to the pinion so the non-zero
      // winding rule causes it to get painted as a hole in the middle
      shape.moveTo( 255.997, 375.727 );
      shape.curveTo( 189.872, 375.727, 136.269,   322.125, 136.269,    256.0 );
      shape.curveTo( 136.269, 189.875, 189.872, 136.27301, 255.997, 136.27301 );
      shape.curveTo( 322.121, 136.27301, 375.724, 189.87502, 375.724,    256.0 );
      shape.curveTo( 375.724,   322.125, 322.121,    375.727, 255.997,    375.727 );
      shape.closePath();
   }

   /**
    * Draws two closed triangles spanning y 156 to 356 on the 512 grid. The left one points left
    * from x -10 to -120, and the right one points right from 522 to 632. After the 1/32 scale they
    * cover x -3.75 to 19.75 and y 4.875 to 11.125, so they sit just outside a 16-unit box on
    * either side.
    */
   private static Shape buildArrowBracketShape() {
      GeneralPath shape = new GeneralPath();

      // Left Arrow
      shape.moveTo( -120f,  256f );
      shape.lineTo( -10f,   156f );
      shape.lineTo( -10f,    356f );
      shape.lineTo( -120f,   256f );
      shape.closePath();

      // Right Arrow
      shape.moveTo( 632f,  256f );
      shape.lineTo( 522f,   156f );
      shape.lineTo( 522f,    356f );
      shape.lineTo( 632f,   256f );
      shape.closePath();
      
      // Scale down by a factor of 1/32 from the 512 grid
      return AffineTransform.getScaleInstance( 1.0/32.0, 1.0/32.0 ).createTransformedShape( shape );
   }

   /**
    * Draws open line segments with no closePath. A diagonal shaft runs from (662, 0) down to (150,
    * 512), a short stroke runs along the bottom to (290, 512), and a second subpath goes up the
    * left side to (150, 372), forming a head at the bottom left. The divisor 36.571... is 512/14,
    * so the grid maps to 14 units and (150, 512) becomes about (4.10, 14).
    */
   private static Shape buildDownLeftArrow() {

      GeneralPath shape = new GeneralPath();

      // Arrow metric size is 512x512 ( Scale: 0.02734375 )
      final int totalSize = 512;
      final int arrowSize = 140;
      final int separation = 150;

      shape.moveTo( totalSize + separation,          0.0f );
      shape.lineTo( separation,                totalSize );
      shape.lineTo( arrowSize + separation,    totalSize );

      shape.moveTo( separation, totalSize );
      shape.lineTo( separation, totalSize - arrowSize );

      return AffineTransform.getScaleInstance( 1.0/36.57142857142857, 1.0/36.57142857142857 ).createTransformedShape( shape );
   }

   /**
    * Mirrors buildDownLeftArrow. The shaft runs from (-150, 512) up to (362, 0), with head strokes
    * back along the top to (222, 0) and down to (362, 140), so the head sits at the top right. The
    * same 14/512 scale puts the tip at about (9.90, 0).
    */
   private static Shape buildUpRightArrow() {

      GeneralPath shape = new GeneralPath();

      // Arrow metric size is 512x512 ( Scale: 0.02734375 )
      final int totalSize = 512;
      final int arrowSize = 140;
      final int separation = 150;

      shape.moveTo( 0 - separation,           totalSize );
      shape.lineTo( totalSize - separation,       0.0f );
      shape.lineTo( totalSize - arrowSize - separation,          0.0f );

      shape.moveTo( totalSize - separation, 0.0f );
      shape.lineTo( totalSize - separation, arrowSize );

      return AffineTransform.getScaleInstance( 1.0/36.57142857142857, 1.0/36.57142857142857 ).createTransformedShape( shape );
   }

   /**
    * A key with no entry gives null paths, and createFxGroupForPaths then fails on the stream
    * call. Each call makes a new Group, but its children are the cached SVGPath instances.
    */
   public static Group getFxGroup( String key ) {
      createSingletonIfNecessary();
      List<SVGPath> paths = loadedFxPaths.get( key );
      return UIShapes.createFxGroupForPaths( paths );
   }

   /**
    * Parses the SVG as a DOM and turns every path element, however deeply nested, into an SVGPath
    * with its effective fill. Each path element must carry a d attribute, because getNamedItem
    * returns null otherwise. Only path data and fill carry over; transform attributes on enclosing
    * elements are not read.
    */
   private static List<SVGPath> loadSvgAsFxPaths( String filename, double scale ) {

      XmlParser parser = new XmlParser(true);
      Document doc = parser.parseDom(UIResources.getResourceStream( filename + ".svg"), null );

      // Find all the paths
      NodeList pathNodeList = doc.getElementsByTagName( "path" );

      // Get all the paths and their attributes out of the SVG document
      List<SVGPath> fxPaths = new ArrayList<>( pathNodeList.getLength() );

      for ( int i = 0; i < pathNodeList.getLength(); i++) {

        org.w3c.dom.Node pathNode = pathNodeList.item( i );

        // Get the 'd' attribute of the path
        String pathStr = pathNode.getAttributes().getNamedItem("d").getNodeValue();

        // Create a JavaFX SVGPath from the path data and its inherited fill
        fxPaths.add( makeSvgPath( pathStr, getSvgInheritedFill( pathNode ) ) );
      }

      // Scale all the paths
      fxPaths.forEach( p -> {
        // JavaFX scales a node around the centre of its bounds, so each path shrinks in place
        // rather than towards the origin.
        p.setScaleX( scale );
        p.setScaleY( scale );
      });

      return fxPaths;
   }

   /**
    * The identity map only produces a new list; the nodes in it are the same objects as those in
    * the cache.
    */
   private static Group createFxGroupForPaths( List<SVGPath> paths ) {
      return new Group( paths.stream().map( path -> path ).collect( Collectors.toList() ) );
   }

   /**
    * Looks for a fill attribute on the node, then on each ancestor in turn. For example, a path
    * without fill inside a group with fill="red" returns red. The Document node has no attributes
    * and no parent, so the walk ends there with an empty string, meaning no fill. Only the fill
    * attribute is read, not a style attribute.
    */
   private static String getSvgInheritedFill( org.w3c.dom.Node pathNode ) {

      if ( pathNode == null )
         return "";

      if ( pathNode.hasAttributes() ) {

         org.w3c.dom.Node fillNode = pathNode.getAttributes().getNamedItem( "fill" );

         if ( fillNode != null )
            return fillNode.getNodeValue();
      }

      return getSvgInheritedFill( pathNode.getParentNode() );
   }

   /**
    * The svg style class lets stylesheets target these paths. An inline -fx-fill is set only when
    * a fill was found and takes priority over stylesheet rules; an empty fill leaves the colour to
    * CSS or the default.
    */
   private static SVGPath makeSvgPath( String pathData, String fill ) {

      SVGPath result = new SVGPath();
      result.getStyleClass().add("svg");

      result.setContent( pathData );

      if ( !fill.isEmpty() )
         result.setStyle("-fx-fill:"+fill );

      return result;
   }

}
