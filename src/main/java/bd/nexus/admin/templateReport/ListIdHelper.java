/*
 * Builds Word numbering definitions for report lists through Apache POI, creating the document's
 * numbering part on first use. Bulleted lists all reuse one cached num that points at a nine-level
 * bullet definition. Every ordered list gets a fresh num that points at one shared ordered
 * definition and restarts level 0 at 1. The cached ids belong to the numbering of the first
 * document passed in, so an instance must only ever be given that one document.
 */
package bd.nexus.admin.templateReport;

import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * Numbering definitions for the lists of variant interpretations in one report: all bulleted
 * lists share one numbering, each numbered list gets its own so that it starts at 1.
 */
class ListIdHelper {

    private static final int LEVELS = 9;
    /**
     * Glyphs cycle every three levels, so level 3 shows the same bullet as level 0.
     */
    private static final String[] BULLETS = {"\u2022", "o", "\u25aa"};
    private static final STNumberFormat.Enum[] NUMBER_FORMATS = {STNumberFormat.DECIMAL,
        STNumberFormat.LOWER_LETTER, STNumberFormat.LOWER_ROMAN};

    private BigInteger bulletNumId;
    private BigInteger orderedAbstractNumId;

    BigInteger getBulletListNumId(XWPFDocument docx) {
        if (bulletNumId == null) {
            XWPFNumbering numbering = numbering(docx);
            bulletNumId = numbering.addNum(addAbstractNum(numbering, false));
        }
        return bulletNumId;
    }

    BigInteger createOrderedListNumId(XWPFDocument docx) {
        XWPFNumbering numbering = numbering(docx);
        if (orderedAbstractNumId == null) {
            orderedAbstractNumId = addAbstractNum(numbering, true);
        }
        BigInteger numId = numbering.addNum(orderedAbstractNumId);
        // Nums sharing one abstract definition would otherwise keep counting on from the previous
        // list; only level 0 is restarted, and deeper levels start at 1 from the definition.
        CTNumLvl restart = numbering.getNum(numId).getCTNum().addNewLvlOverride();
        restart.setIlvl(BigInteger.ZERO);
        restart.addNewStartOverride().setVal(BigInteger.ONE);
        return numId;
    }

    private XWPFNumbering numbering(XWPFDocument docx) {
        XWPFNumbering numbering = docx.getNumbering();
        return numbering != null ? numbering : docx.createNumbering();
    }

    private BigInteger addAbstractNum(XWPFNumbering numbering, boolean ordered) {
        // Takes the lowest unused abstract id: with 0 and 1 taken, the new definition gets 2.
        BigInteger id = BigInteger.ZERO;
        while (numbering.getAbstractNum(id) != null) {
            id = id.add(BigInteger.ONE);
        }
        CTAbstractNum abstractNum = CTAbstractNum.Factory.newInstance();
        abstractNum.setAbstractNumId(id);
        for (int level = 0; level < LEVELS; level++) {
            CTLvl lvl = abstractNum.addNewLvl();
            lvl.setIlvl(BigInteger.valueOf(level));
            lvl.addNewStart().setVal(BigInteger.ONE);
            if (ordered) {
                lvl.addNewNumFmt().setVal(NUMBER_FORMATS[level % NUMBER_FORMATS.length]);
                // Each level shows only its own counter, so a second-level item reads like "a."
                // rather than "1.a.".
                lvl.addNewLvlText().setVal("%" + (level + 1) + ".");
            } else {
                lvl.addNewNumFmt().setVal(STNumberFormat.BULLET);
                lvl.addNewLvlText().setVal(BULLETS[level % BULLETS.length]);
            }
            CTInd ind = lvl.addNewPPr().addNewInd();
            // Indents are in twips: level 0 sits at 720 (half an inch) and level 2 at 2160, with
            // the number hanging 360 to the left of the text.
            ind.setLeft(BigInteger.valueOf(720L * (level + 1)));
            ind.setHanging(BigInteger.valueOf(360));
        }
        return numbering.addAbstractNum(new XWPFAbstractNum(abstractNum, numbering));
    }
}
