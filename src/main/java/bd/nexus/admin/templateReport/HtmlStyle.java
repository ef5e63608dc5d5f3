/*
 * Holds text styling read from a CSS style declaration: bold, italic, underline, text and
 * background colors, font family, and a font size converted from pixels to points. The
 * two-argument constructor passes underline and background color from a parent style down to a
 * child that lacks them, so nested HTML elements keep these two properties; no other property is
 * inherited. Colors are read only from rgb(r, g, b) text, and a font size not given in px makes
 * construction throw CompletionException. EventRenderer applies the result to Word runs.
 */
package bd.nexus.admin.templateReport;

import bd.common.util.StringUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.util.CompletionException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

public class HtmlStyle {

    private boolean bold;
    private boolean italic;
    private boolean underline;

    private Color textColor;
    private Color bgColor;
    private int fontSizePt;
    private String fontFamily;

    HtmlStyle(CSSStyleDeclaration style) {
        parseFoundStyles(style);
    }

    /**
     * parseFoundStyles runs first, so the child's own values are in place before inheritance.
     * Underline can only be inherited as on, and the background is inherited only when this
     * declaration set none.
     */
    HtmlStyle(CSSStyleDeclaration style, HtmlStyle parentNode) {
        parseFoundStyles(style);
        if (parentNode.isUnderline()) {
            underline = true;
        }
        Color parentBgColor = parentNode.getBgColor();
        if (parentBgColor != null && bgColor == null) {
            bgColor = parentBgColor;
        }
    }

    private void parseFoundStyles(CSSStyleDeclaration style) {
        // Each property is read and used directly, so the code expects the declaration to supply a
        // value for every property it queries.
        CSSValue fontWeight = style.getPropertyCSSValue("font-weight");
        // Only the exact text bold counts; a numeric weight such as 700 leaves bold false.
        if (fontWeight.getCssText().equals("bold")) {
            bold = true;
        }
        CSSValue fontStyle = style.getPropertyCSSValue("font-style");
        if (fontStyle.getCssText().equals("italic")) {
            italic = true;
        }
        CSSValue bgColor = style.getPropertyCSSValue("background-color");
        // substringBetween returns null when the text has no rgb( ... ) part, as with named or hex
        // colors, and the field then stays null.
        String bgColorRgb = getRgbStringFromCss(bgColor);
        if (bgColorRgb != null) {
            this.bgColor = getColorFromString(bgColorRgb);
        }
        CSSValue color = style.getPropertyCSSValue("color");
        String colorRgb = getRgbStringFromCss(color);
        if (colorRgb != null) {
            textColor = getColorFromString(colorRgb);
        }

        CSSValue fontFam = style.getPropertyCSSValue("font-family");
        fontFamily = StringUtil.stripQuotes(fontFam.getCssText());
        CSSValue fontSizeCss = style.getPropertyCSSValue("font-size");
        fontSizePt = getFontSizePt(fontSizeCss.getCssText());
        CSSValue textDeco = style.getPropertyCSSValue("text-decoration");
        String textDecoString = textDeco.getCssText();
        if (textDecoString.equals("underline")) {
            underline = true;
        }
    }

    private String getRgbStringFromCss(CSSValue cssColor) {
        return StringUtils.substringBetween(cssColor.getCssText(),
                "rgb(", ")");
    }

    private Color getColorFromString(String colorString) {
        // Splits on commas with optional spaces around them, so "255, 0, 128" gives Color(255, 0,
        // 128); parts after the third are parsed but ignored.
        final String[] result = colorString.split("\\s*,\\s*");
        List<Integer> rgbCodes = new ArrayList<>();
        for (String colorCode : result) {
            rgbCodes.add(Integer.parseInt(colorCode.trim()));
        }
        return new Color(rgbCodes.get(0), rgbCodes.get(1), rgbCodes.get(2));
    }

    private int getFontSizePt(String fontPx) {
        if (fontPx.endsWith("px")) {
            // Removes the trailing px and parses the rest as a double: "16px" gives 16.0.
            double fontSizePx = Double.parseDouble(fontPx.substring(0, fontPx.length() - 2));
            return convertFontPxToPt(fontSizePx);
        } else {
            throw new CompletionException("Unable to parse font size for variant interpretation");
        }
    }

    /**
     * Example: 16px is 16 × 72 / 96 = 12pt, and 13px is 9.75, which truncates to 9.
     */
    private int convertFontPxToPt(double fontSizePx) {
        double computedFontPt = fontSizePx * 72 / 96; // 72 points in an inch, 96 pixels in an inch
        // Notes: Calculation assumes 96 pixels per inch.
        return (int) computedFontPt; //truncates
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public Color getTextColor() {
        return textColor;
    }

    public Color getBgColor() {
        return bgColor;
    }

    public int getFontSizePt() {
        return fontSizePt;
    }

    public String getFontFamily() {
        return fontFamily;
    }
}
