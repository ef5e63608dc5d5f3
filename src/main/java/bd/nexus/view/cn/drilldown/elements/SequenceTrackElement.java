/*
 * Maps a base letter to its drawing colour. A, C, G and T each have their own colour, anything
 * else is grey, and lower-case letters are blended toward white.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Color;

/**
 * The colours that bases are drawn in, in the sequence track and in reads.
 */
final class SequenceTrackElement {
    private static final Color A_COLOR = new Color(0x2E9E3A);
    private static final Color C_COLOR = new Color(0x2160C4);
    private static final Color G_COLOR = new Color(0xD98A00);
    private static final Color T_COLOR = new Color(0xD02828);
    private static final Color OTHER_COLOR = Color.GRAY;

    private SequenceTrackElement() {
    }

    /**
     * A lower-case (low quality) base gets a paler colour than its upper-case form.
     */
    static Color getNucleotideColor(char nucleotide) {
        Color color;
        switch (Character.toUpperCase(nucleotide)) {
            case 'A': color = A_COLOR; break;
            case 'C': color = C_COLOR; break;
            case 'G': color = G_COLOR; break;
            case 'T': color = T_COLOR; break;
            // N, gap characters and any other letter land here, in either case.
            default: color = OTHER_COLOR; break;
        }
        if (Character.isLowerCase(nucleotide)) {
            // Each channel keeps one third of its colour and takes two thirds of white. For
            // example, A's red value of 46 becomes (46 + 510) / 3 = 185 with integer division.
            color = new Color((color.getRed() + 2 * 255) / 3, (color.getGreen() + 2 * 255) / 3,
                    (color.getBlue() + 2 * 255) / 3);
        }
        return color;
    }
}
