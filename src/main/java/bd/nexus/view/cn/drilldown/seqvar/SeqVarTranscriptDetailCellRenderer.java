/*
 * Supplies the values and links of the transcript detail columns of a sequence-variant call.
 * getTranscriptToDisplay chooses a transcript from the variant. getColumnValue and the two URL
 * methods read CallDetails.primaryTranscript and return null when it is null or the EMPTY
 * sentinel. Protein id, amino acids and protein position are parsed from the HGVSp text, and the
 * CDS position from the HGVSc text, with the regular expressions below. Codons, cDNA position and
 * exons always yield null.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarTranscriptLabels;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Values and links of the transcript detail columns of a sequence-variant call. They are read
 * from the call's primary transcript: the one the user selected, otherwise the most informative
 * one.
 */
public class SeqVarTranscriptDetailCellRenderer
{
	private static final String HGVSC_URL_BASE = "https://mutalyzer.nl/normalizer/";
	private static final String NCBI_PROTEIN_URL_BASE = "https://www.ncbi.nlm.nih.gov/protein/";
	private static final String ENSEMBL_URL_PATH = "/id/";

	/** "NP_005219.2:p.Lys761=" gives the protein id before the colon. */
	private static final Pattern PROTEIN_ID = Pattern.compile("^([A-Za-z]{2,4}_?\\d+(?:\\.\\d+)?):");
	/** The first amino acid and its position of a protein change, e.g. "p.Lys761=" or "p.(Arg175His)". */
	private static final Pattern PROTEIN_CHANGE = Pattern.compile("p\\.\\(?([A-Z][a-z]{2}|[A-Z*])(\\d+)([A-Z][a-z]{2}|[A-Z*=?]|del|dup|ins|fs|delins)?");
	/** The coding position of a cDNA change, e.g. "c.2283A>G" or "c.2283+1181_2283+1183del". */
	private static final Pattern CDS_CHANGE = Pattern.compile("c\\.(-?\\*?\\d+(?:[+-]\\d+)?(?:_-?\\*?\\d+(?:[+-]\\d+)?)?)");

	/**
	 * Standard three-letter to one-letter amino acid codes, with Ter mapped to "*" for a stop and
	 * Sec to "U". Codes missing from the map are passed through unchanged by the lookups below.
	 */
	private static final Map<String, String> AMINO_ACID_CODES = Map.ofEntries(
			Map.entry("Ala", "A"), Map.entry("Arg", "R"), Map.entry("Asn", "N"), Map.entry("Asp", "D"),
			Map.entry("Cys", "C"), Map.entry("Gln", "Q"), Map.entry("Glu", "E"), Map.entry("Gly", "G"),
			Map.entry("His", "H"), Map.entry("Ile", "I"), Map.entry("Leu", "L"), Map.entry("Lys", "K"),
			Map.entry("Met", "M"), Map.entry("Phe", "F"), Map.entry("Pro", "P"), Map.entry("Ser", "S"),
			Map.entry("Thr", "T"), Map.entry("Trp", "W"), Map.entry("Tyr", "Y"), Map.entry("Val", "V"),
			Map.entry("Ter", "*"), Map.entry("Sec", "U"));

	/**
	 * The value of a transcript detail column for a sequence-variant call; null when the call has
	 * no transcript or the transcript lacks the value.
	 */
	public static Object getColumnValue(CallDetails details, ColumnIdentifier colId)
	{
		final IAETranscript transcript = details.primaryTranscript;
		// Null and the EMPTY sentinel both mean there is no transcript, and every column is then
		// empty.
		if (transcript == null || transcript == IAETranscript.EMPTY)
		{
			return null;
		}
		switch (colId)
		{
			case SV_TRANSCRIPTS_ID:
				return transcript.getTranscript();
			case SV_TRANSCRIPTS_HGNC:
				return transcript.getHgnc();
			case SV_TRANSCRIPTS_HGVSC:
				return transcript.getHgvsc();
			case SV_TRANSCRIPTS_HGVSP:
				return transcript.getHgvsp();
			case SV_TRANSCRIPTS_CONSEQUENCE:
				return transcript.hasConsequence()
						? new SeqVarConsequenceCellRenderer.CellValue(transcript.getConsequence())
						: null;
			case SV_TRANSCRIPTS_PROTEIN_ID:
				return proteinId(transcript);
			case SV_TRANSCRIPTS_AMINO_ACIDS:
				return aminoAcids(transcript);
			case SV_TRANSCRIPTS_PROTEIN_POSITION:
				return proteinPosition(transcript);
			case SV_TRANSCRIPTS_CDS_POSITION:
				return cdsPosition(transcript);
			case SV_TRANSCRIPTS_CODONS:
			case SV_TRANSCRIPTS_CDNA_POSITION:
			case SV_TRANSCRIPTS_EXONS:
				// The annotation carries no codons, cDNA positions or exon numbers.
				return null;
			default:
				// Any column outside the transcript detail set throws IllegalArgumentException
				// naming that column.
				throw new IllegalArgumentException("Not a transcript detail column (" + colId.getName() + ")");
		}
	}

	/**
	 * @return a link to the HGVS normalizer for the primary transcript's cDNA change, or null when
	 *         there is none
	 */
	public static String getHgvscUrlOrNull(CallDetails details)
	{
		final IAETranscript transcript = details.primaryTranscript;
		if (transcript == null || transcript == IAETranscript.EMPTY)
		{
			return null;
		}
		final String hgvsc = transcript.getHgvsc();
		// Only HGVSc text that contains "c." produces a link; any other text returns null.
		if (hgvsc == null || !hgvsc.contains("c."))
		{
			return null;
		}
		// A bare change is prefixed with the transcript id. For example, transcript "NM_005228.5"
		// and "c.2283A>G" give "NM_005228.5:c.2283A>G". That text is then URL-encoded as UTF-8, so
		// ":" becomes "%3A" and ">" becomes "%3E".
		final String fullHgvsc = hgvsc.contains(":") ? hgvsc : transcript.getTranscript() + ":" + hgvsc;
		return HGVSC_URL_BASE + URLEncoder.encode(fullHgvsc, StandardCharsets.UTF_8);
	}

	/**
	 * @return a link to the protein of the primary transcript (NCBI for RefSeq, Ensembl for
	 *         Ensembl proteins of the organism's build), or null when the protein is not known
	 */
	public static String getProteinUrlOrNull(CallDetails details, OrganismInfo organism)
	{
		final IAETranscript transcript = details.primaryTranscript;
		if (transcript == null || transcript == IAETranscript.EMPTY)
		{
			return null;
		}
		final String proteinId = proteinId(transcript);
		if (proteinId == null)
		{
			return null;
		}
		// Ids starting with ENSP link to Ensembl: the GRCh37 site when the organism's build equals
		// GRCh37 in any case, the current site otherwise. Every other id is sent to NCBI Protein.
		if (proteinId.startsWith("ENSP"))
		{
			final String host = "GRCh37".equalsIgnoreCase(organism.build()) ? "https://grch37.ensembl.org" : "https://www.ensembl.org";
			return host + ENSEMBL_URL_PATH + proteinId;
		}
		return NCBI_PROTEIN_URL_BASE + proteinId;
	}

	/**
	 * The transcript to show for a sequence-variant call: the one the user selected when the
	 * variant has it; otherwise the gene's canonical transcript of the build, then a transcript
	 * flagged canonical, each time the one with the most informative consequence.
	 */
	public static IAETranscript getTranscriptToDisplay(CallDetails details, OrganismInfo organism)
	{
		final IAEVariant variant = details.sequenceVariant;
		if (variant == null)
		{
			return IAETranscript.EMPTY;
		}
		final List<IAETranscript> transcripts = variant.getAllTranscripts();
		if (transcripts.isEmpty())
		{
			return IAETranscript.EMPTY;
		}
		// A transcript the user picked wins when its id equals one of the variant's transcript
		// ids; an id that is not found falls through to scoring.
		if (details.selectedTranscriptDet != null)
		{
			for (IAETranscript transcript : transcripts)
			{
				if (details.selectedTranscriptDet.equals(transcript.getTranscript()))
				{
					return transcript;
				}
			}
		}
		// The score is the highest consequence rank ordinal, plus 10,000 for a canonical flag and
		// 20,000 for the gene's canonical transcript of the build. For example, a flagged
		// transcript with ordinal 5 scores 10,005, while a gene-canonical one with ordinal 0
		// scores 20,000 and wins.
		IAETranscript best = null;
		int bestScore = Integer.MIN_VALUE;
		for (IAETranscript transcript : transcripts)
		{
			int score = maxConsequenceOrdinal(transcript);
			if (transcript.hasIsCanonical() && transcript.getIsCanonical())
			{
				score += 10_000;
			}
			// The id from getTranscriptWithoutVer is compared with the canonical transcript the
			// organism gives for the gene symbol; transcripts without a symbol or id get no bonus.
			if (transcript.hasHgnc() && transcript.getTranscript() != null
					&& transcript.getTranscriptWithoutVer().equals(
							organism.getGeneCanonicalTranscript().getCanonicalTranscript(transcript.getHgnc())))
			{
				score += 20_000;
			}
			// The strict comparison keeps the first transcript on a tie. Every score is at least
			// -1, so the first transcript always beats MIN_VALUE and best is never null here.
			if (score > bestScore)
			{
				best = transcript;
				bestScore = score;
			}
		}
		return best;
	}

	/**
	 * Returns -1 when the transcript has no consequences, so such a transcript ranks below any
	 * transcript that has one.
	 */
	private static int maxConsequenceOrdinal(IAETranscript transcript)
	{
		int max = -1;
		for (String consequence : transcript.getConsequence())
		{
			max = Math.max(max, SeqVarTranscriptLabels.getTranscriptRankOrdinal(consequence));
		}
		return max;
	}

	private static String proteinId(IAETranscript transcript)
	{
		final String hgvsp = transcript.getHgvsp();
		if (hgvsp == null)
		{
			return null;
		}
		// PROTEIN_ID is anchored at the start and requires a colon. An HGVSp without a prefix,
		// such as "p.Lys761=", therefore gives null, while "ENSP00000275493.2:p.Lys761=" gives
		// "ENSP00000275493.2".
		final Matcher matcher = PROTEIN_ID.matcher(hgvsp);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String aminoAcids(IAETranscript transcript)
	{
		final Matcher matcher = proteinChange(transcript);
		if (matcher == null)
		{
			return null;
		}
		// "p.(Arg175His)" gives the groups Arg, 175 and His, and the result "R/H". "p.Lys761=" has
		// "=" as group 3 and gives just "K", as does a change with no group 3. An alt that is not
		// in the map is kept as text, so "p.Lys761del" gives "K/del".
		final String ref = oneLetter(matcher.group(1));
		final String alt = matcher.group(3);
		if (alt == null || "=".equals(alt))
		{
			return ref;
		}
		final String altCode = AMINO_ACID_CODES.get(alt);
		return ref + "/" + (altCode != null ? altCode : alt);
	}

	private static String proteinPosition(IAETranscript transcript)
	{
		final Matcher matcher = proteinChange(transcript);
		// Group 2 is the first position only, e.g. "175" from "p.(Arg175His)".
		return matcher == null ? null : matcher.group(2);
	}

	private static Matcher proteinChange(IAETranscript transcript)
	{
		final String hgvsp = transcript.getHgvsp();
		if (hgvsp == null)
		{
			return null;
		}
		final Matcher matcher = PROTEIN_CHANGE.matcher(hgvsp);
		// find is not anchored, so the change may follow a protein id prefix. The returned matcher
		// keeps its groups for the caller.
		return matcher.find() ? matcher : null;
	}

	private static String oneLetter(String aminoAcid)
	{
		final String code = AMINO_ACID_CODES.get(aminoAcid);
		return code != null ? code : aminoAcid;
	}

	private static String cdsPosition(IAETranscript transcript)
	{
		final String hgvsc = transcript.getHgvsc();
		if (hgvsc == null)
		{
			return null;
		}
		final Matcher matcher = CDS_CHANGE.matcher(hgvsc);
		// Group 1 keeps offsets and ranges: "c.2283A>G" gives "2283", and
		// "c.2283+1181_2283+1183del" gives "2283+1181_2283+1183". The optional "-" and "*" admit
		// positions such as "-14" and "*5".
		return matcher.find() ? matcher.group(1) : null;
	}
}
