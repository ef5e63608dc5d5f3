/*
 * Sorts one sample's events into four export lists by call type and turns each event into an
 * export record built with a builder. A caller wraps a SampleCallData, calls
 * processEventsForExport, then reads the lists through the getters. The lists stay empty until
 * that call, and a second call appends every event again because nothing clears them. CN, SNP and
 * SEQVAR events share one conversion from CallDetails, and SV events use their own conversion from
 * SvEventDetails. Both conversions read gene text and gene count from the sample's GENES and
 * GENE_COUNT columns and turn notes and interpretations into records with local-time timestamps.
 */
package bd.nexus.export;

import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.DisplayFusion;
import bd.nexus.view.cn.drilldown.callmodel.GenomeDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.elements.sv.SvUiConstants;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Processes a sample's CN, SNP, SEQVAR and SV events for export.
 */
class SampleCallDataExporter {
	/**
	 * Source of every event, addressed by index; the exporter only reads from it.
	 */
	private final SampleCallData sampleData; 
	/**
	 * Filled by processEventsForExport and handed out as-is by the getters, so callers receive
	 * these same mutable lists.
	 */
	private final List<ExportedEvent> cnvEvents = new ArrayList<>(); 
	private final List<ExportedEvent> snpEvents = new ArrayList<>();
	private final List<ExportedEvent> seqvarEvents = new ArrayList<>(); 
	private final List<ExportedSvEvent> svEvents = new ArrayList<>();
	
	SampleCallDataExporter(SampleCallData data) {
		this.sampleData = data;
	}
	
	/**
	 * Unwraps events and populates the lists of exported events.
	 */
	void processEventsForExport() {
		// The same index i is passed to getEventDetail to find the call type, then to getDetail or
		// getSvEvent to fetch that event's data.
		int eventCount = sampleData.getCount();
		for (int i = 0; i < eventCount; i++) {
			EventDetails eventDetails = sampleData.getEventDetail(i);
			
			switch (eventDetails.getCallType()) {
				case CN:
					cnvEvents.add(getEventFromCallDetails(sampleData.getDetail(i)));
					break;
					
				case SNP:
					snpEvents.add(getEventFromCallDetails(sampleData.getDetail(i)));
					break;
					
				case SEQVAR:
					seqvarEvents.add(getEventFromCallDetails(sampleData.getDetail(i)));
					break;
					
				case SV:
					svEvents.add(getSvEventFromSvDetails(sampleData.getSvEvent(i)));
					break;
				
				// Call types other than CN, SNP, SEQVAR and SV are left out of every export list.
				default:
					break;
			}
		}
	}
	
	private ExportedEvent getEventFromCallDetails(CallDetails eventDet) {
		String chromosome = eventDet.getRegion().chromName();
		// Start and end are cast from long to int here, while the length further down stays a
		// long.
		int start = (int) eventDet.getRegion().start();
		int end = (int) eventDet.getRegion().end();
		String eventType = eventDet.strValue();
		String classification = eventDet.getClassification();
		Double eventSignificance = eventDet.confidenceScore;
		// The ISCN text depends on whether the sample has probes on the Y PAR, so the same region
		// can render differently for different samples.
		String iscn = eventDet.getISCN(sampleData.hasProbesOnYPar());
		long length = eventDet.region.inclusiveLength();
		String mosaic = eventDet.mosaic.name();
		String cytoband = SampleCallModel.formatAsCytoband(eventDet.region);
		// The column lookups are cast without checks to the generic types the gene and count
		// values are read as.
		GenomeDataColumn<String, String> geneColumn = (GenomeDataColumn<String,String>)sampleData.getStaticDelegatedDataColumn(ColumnIdentifier.GENES);
		GenomeDataColumn<String, Integer> geneCountColumn = (GenomeDataColumn<String,Integer>)sampleData.getStaticDelegatedDataColumn(ColumnIdentifier.GENE_COUNT);
		String genes = geneColumn.getValueForCallDetails(eventDet);
		// The Integer result is unboxed into an int, so a null count would throw here.
		int geneCount = geneCountColumn.getValueForCallDetails(eventDet);
		List<ExportedNote> notesList = formatNotesForExport(eventDet.getNotes().stream());
		List<ExportedInterpretation> varInterpList = createInterpretationsForExport(eventDet.getVariantInterpretation().stream());

		return ExportedEvent.builder()
				.eventType(eventType)
				.chromosome(chromosome)
				.start(start)
				.end(end)
				.classification(classification)
				.eventSignificance(eventSignificance)
				.iscn(iscn)
				.length(length)
				.mosaic(mosaic)
				.genes(genes)
				.geneCount(geneCount)
				.cytoband(cytoband)
				.notes(notesList)
				.variantInterpretations(varInterpList)
				.build();
	}
	
	private ExportedSvEvent getSvEventFromSvDetails(SvEventDetails svEventDetails) {				
		// Index 0 and index 1 select the first and second fusion; the null checks below handle the
		// case where createForIndex returns null.
		DisplayFusion displayFusion1 = DisplayFusion.createForIndex(svEventDetails.getFusions(), 0);
        DisplayFusion displayFusion2 = DisplayFusion.createForIndex(svEventDetails.getFusions(), 1);
        // When there is no fusion at an index, that junction field is exported as null instead of
        // text.
        String fusionJunction1 = displayFusion1 != null ? formatFusionJunction(displayFusion1.toString()) : null;
        String fusionJunction2 = displayFusion2 != null ? formatFusionJunction(displayFusion2.toString()) : null;
        String svEventId = svEventDetails.getId();
        double svQuality = svEventDetails.getQuality();
        Integer moleculeCount = svEventDetails.getMoleculeCount();
        // Used and unused VCF filter tags are rendered together into one string.
        String vcfFilterValues = SampleCallModel.renderVcfFilterTags(svEventDetails.getVcfFilterTags(), svEventDetails.getUnusedVcfFilterTags());
        // The vendor-info visitor reads BnSvInfo's getPcntBng value, and the cast unboxes it into
        // a primitive double.
        double percentInOgmControlDatabase = (double)svEventDetails.acceptVendorInfoVisitor(BnSvInfo::getPcntBng);
        double svVaf = svEventDetails.getVaf();
        // Zygosity is exported as null unless the event reports one.
        String zygosity = svEventDetails.hasZygosity() ? svEventDetails.getZygosity().toString() : null;
        String eventType = svEventDetails.acceptVendorInfoVisitor(SvUiConstants.TYPE_LABEL_VISITOR);
        String classification = svEventDetails.getClassification();
        String iscn = svEventDetails.getIscn();
        // The exported length is the filtering length, not a length computed from the event's
        // regions.
        long length = svEventDetails.getFilteringLen();
        
		List<ExportedNote> notesList = formatNotesForExport(svEventDetails.getNotes().stream());
		List<ExportedInterpretation> varInterpList = createInterpretationsForExport(svEventDetails.getVariantInterpretation().stream());
		GenomeDataColumn<String, String> geneColumn = (GenomeDataColumn<String,String>)sampleData.getStaticDelegatedDataColumn(ColumnIdentifier.GENES);
		GenomeDataColumn<String, Integer> geneCountColumn = (GenomeDataColumn<String,Integer>)sampleData.getStaticDelegatedDataColumn(ColumnIdentifier.GENE_COUNT);

        List<String> geneList = geneColumn.getValueForSvEventDetails(svEventDetails);
        // For example, a gene list ["A", "B"] becomes "A, B", and an empty list becomes "".
        String genes = String.join(", ", geneList);
        // The count comes from the GENE_COUNT column and is not derived from the size of geneList.
        int geneCount = geneCountColumn.getValueAt(svEventDetails);
        
        List<ChromosomeRegion> regions = svEventDetails.getRegions();
        // Each region is formatted as a cytoband and the results are joined with ";", so two
        // regions give "band1;band2".
        String cytoband = regions.stream()
                .map(SampleCallModel::formatAsCytoband)
                .collect(Collectors.joining(";"));
        
		return ExportedSvEvent.builder()
				.fusionJunction1(fusionJunction1)
				.fusionJunction2(fusionJunction2)
				.svEventId(svEventId)
				.svQuality(svQuality)
				.moleculeCount(moleculeCount)
				.vcfFilterValues(vcfFilterValues)
				.percentInOgmControlDatabase(percentInOgmControlDatabase)
				.svVaf(svVaf)
				.zygosity(zygosity)
				.eventType(eventType)
				.classification(classification)
				.iscn(iscn)
				.length(length)
				.genes(genes)
				.geneCount(geneCount)
				.cytoband(cytoband)
				.notes(notesList)
				.variantInterpretations(varInterpList)
				.build();
	}
	
	/**
	 * Keeps the stream's order and copies user id, formatted timestamp and text into each
	 * ExportedInterpretation.
	 */
	private static List<ExportedInterpretation> createInterpretationsForExport(Stream<NoteElement> interpretationStream) {
		return interpretationStream.map(interpretation -> new ExportedInterpretation(interpretation.userId, formatTimestamp(interpretation.timestamp), interpretation.note)).collect(Collectors.toList());
	}

	
	/**
	 * Same mapping as for interpretations, but it produces ExportedNote records.
	 */
	private static List<ExportedNote> formatNotesForExport(Stream<NoteElement> noteStream) {
		return noteStream
				.map(note -> new ExportedNote(note.userId, formatTimestamp(note.timestamp), note.note))
				.collect(Collectors.toList());
	}

	/**
	 * Reads the long as epoch milliseconds and shows it in the JVM's default zone, so output
	 * depends on the machine; 0 on a UTC system gives "1970-01-01T00:00:00Z".
	 */
	private static String formatTimestamp(long timestamp) {
		Instant inst = Instant.ofEpochMilli(timestamp);
		OffsetDateTime dateTime = OffsetDateTime.ofInstant(inst, ZoneOffset.systemDefault());
		return dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	private static String formatFusionJunction(String fusionJunction) {
		// replace the left/right arrow characters with <- and ->
		fusionJunction = fusionJunction.replace("\u2190", "<-");
		// Characters other than these two arrows are left unchanged.
		fusionJunction = fusionJunction.replace("\u2192", "->");
		return fusionJunction;
	}
	
	/**
	 * Get processed CNV events. processEventsForExport() should be called before calling this getter. 
	 */
	public List<ExportedEvent> getCnvEvents() {
		// Returns the internal list itself, so changes a caller makes are visible to this
		// exporter.
		return cnvEvents;
	}
	
	/**
	 * Get processed SNP events. processEventsForExport() should be called before calling this getter. 
	 */
	public List<ExportedEvent> getSnpEvents() {
		return snpEvents;
	}
	
	/**
	 * Get processed SEQVAR events. processEventsForExport() should be called before calling this getter. 
	 */
	public List<ExportedEvent> getSeqvarEvents() {
		return seqvarEvents;
	}
	
	/**
	 * Get processed SV events. processEventsForExport() should be called before calling this getter. 
	 */
	public List<ExportedSvEvent> getSvEvents() {
		return svEvents;
	}
}
