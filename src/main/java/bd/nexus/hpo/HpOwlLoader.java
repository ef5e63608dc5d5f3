/*
 * Turns an HPO release file into HpoData: a release name, the root term, and a map from id to
 * Phenotype holding only terms reachable from the root. loadOwl streams the XML once with StAX,
 * collecting per-class data and the release fields. build then creates Phenotype objects, links
 * each one under its supertypes with addSubtype, and walks down from the root to keep the
 * reachable terms. loadJson instead reads the JSON form with Gson and leaves the conversion to
 * HpoAdjacencyList.
 */
package bd.nexus.hpo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.google.gson.Gson;

/**
 * Reads the ontology from the RDF/XML OWL file of an HPO release, or from the JSON that
 * HpoAdjacencyList writes. From the OWL file it takes the release (owl:versionInfo, else the date
 * in owl:versionIRI) and, for every class that is not deprecated and whose IRI ends in HP_nnnnnnn,
 * its rdfs:label, its exact and related synonyms and its named superclasses. Only the terms
 * reachable from HP:0000001 are kept.
 */
public class HpOwlLoader {

    /**
     * A file that lacks this term, or marks it deprecated, is rejected by build.
     */
    static final String ROOT_ID = "HP:0000001";

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
    private static final String OWL = "http://www.w3.org/2002/07/owl#";
    private static final String OBO_IN_OWL = "http://www.geneontology.org/formats/oboInOwl#";
    private static final String HP_IRI_PREFIX = "http://purl.obolibrary.org/obo/HP_";

    /**
     * Raw data gathered for one class while streaming. Superclasses are held as ids because the
     * class they name may appear later in the file.
     */
    private static class OwlClass {
        /**
         * Stays empty until the first rdfs:label is read.
         */
        private String label = "";
        private final List<String> synonyms = new ArrayList<>();
        private final List<String> superclasses = new ArrayList<>();
        private boolean deprecated;
    }

    public HpoData loadOwl(InputStream in) throws IOException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // External entities are turned off, so entity references in the file are not resolved from
        // outside sources.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        // Keyed by term id in first-seen order; build's map of all terms keeps this order.
        Map<String, OwlClass> classes = new LinkedHashMap<>();
        String versionInfo = null;
        String versionIri = null;
        try {
            XMLStreamReader xml = factory.createXMLStreamReader(in);
            // Depth 1 is rdf:RDF, so the ontology header and the classes are at depth 2 and their
            // properties at depth 3.
            int depth = 0;
            OwlClass current = null;
            boolean inOntology = false;
            while (xml.hasNext()) {
                int event = xml.next();
                // Closing an element at depth 2 ends any class or ontology header being read, so
                // properties of later top-level elements are not credited to it.
                if (event == XMLStreamConstants.END_ELEMENT) {
                    depth--;
                    if (depth == 1) {
                        current = null;
                        inOntology = false;
                    }
                } else if (event == XMLStreamConstants.START_ELEMENT) {
                    depth++;
                    String ns = xml.getNamespaceURI();
                    String name = xml.getLocalName();
                    if (depth == 2 && OWL.equals(ns) && name.equals("Ontology")) {
                        inOntology = true;
                    } else if (depth == 2 && OWL.equals(ns) && name.equals("Class")) {
                        // A class without rdf:about, or whose IRI lacks the HP prefix, leaves
                        // current null, so its properties are skipped.
                        String about = xml.getAttributeValue(RDF, "about");
                        if (about != null && about.startsWith(HP_IRI_PREFIX)) {
                            // computeIfAbsent merges two owl:Class blocks with the same IRI into
                            // one entry.
                            current = classes.computeIfAbsent(toId(about), id -> new OwlClass());
                        }
                    } else if (depth == 3 && inOntology) {
                        if (OWL.equals(ns) && name.equals("versionInfo")) {
                            // getElementText reads through the matching end tag, whose END_ELEMENT
                            // this loop then never sees. Depth is therefore lowered by hand here,
                            // and after each getElementText call below.
                            versionInfo = xml.getElementText().trim();
                            depth--;
                        } else if (OWL.equals(ns) && name.equals("versionIRI")) {
                            // Only the attribute is read and the element is not consumed, so its
                            // END_ELEMENT arrives normally and depth needs no adjustment.
                            versionIri = xml.getAttributeValue(RDF, "resource");
                        }
                    } else if (depth == 3 && current != null) {
                        if (RDFS.equals(ns) && name.equals("subClassOf")) {
                            String superclass = xml.getAttributeValue(RDF, "resource");
                            // Only named HP parents link terms. A subClassOf that wraps an
                            // anonymous restriction has no rdf:resource, and its children sit at
                            // depth 4, which is never read.
                            if (superclass != null && superclass.startsWith(HP_IRI_PREFIX)) {
                                current.superclasses.add(toId(superclass));
                            }
                        } else if (RDFS.equals(ns) && name.equals("label")) {
                            String label = xml.getElementText().trim();
                            // Later labels of the same class are ignored.
                            if (current.label.isEmpty()) {
                                current.label = label;
                            }
                            depth--;
                        } else if (OBO_IN_OWL.equals(ns)
                                && (name.equals("hasExactSynonym") || name.equals("hasRelatedSynonym"))) {
                            // Exact and related synonyms share one list in file order; other
                            // synonym kinds are skipped.
                            current.synonyms.add(xml.getElementText().trim());
                            depth--;
                        } else if (OWL.equals(ns) && name.equals("deprecated")) {
                            // Any text other than "true", ignoring case, leaves the class not
                            // deprecated.
                            current.deprecated = Boolean.parseBoolean(xml.getElementText().trim());
                            depth--;
                        }
                    }
                }
            }
            xml.close();
        } catch (XMLStreamException e) {
            // Malformed XML becomes an IOException, so callers handle one exception type for both
            // read and parse errors.
            throw new IOException("Not a readable OWL file: " + e.getMessage(), e);
        }
        return build(release(versionInfo, versionIri), classes);
    }

    public HpoData loadJson(Reader in) {
        // No root check or reachability walk happens here; both are left to
        // HpoAdjacencyList.toHpoData.
        return new Gson().fromJson(in, HpoAdjacencyList.class).toHpoData();
    }

    private static String toId(String iri) {
        return "HP:" + iri.substring(HP_IRI_PREFIX.length());
    }

    /** "http://purl.obolibrary.org/obo/hp/releases/2024-01-16/hp.owl" gives "2024-01-16". */
    private static String release(String versionInfo, String versionIri) throws IOException {
        // versionInfo is already trimmed and wins when it is non-empty.
        if (versionInfo != null && !versionInfo.isEmpty()) {
            return versionInfo;
        }
        if (versionIri != null) {
            // A versionIRI with no "/" splits into one piece and falls through to the exception.
            String[] parts = versionIri.split("/");
            if (parts.length >= 2) {
                return parts[parts.length - 2];
            }
        }
        throw new IOException("The OWL file names no release (owl:versionInfo or owl:versionIRI)");
    }

    private static HpoData build(String release, Map<String, OwlClass> classes) throws IOException {
        Map<String, Phenotype> all = new LinkedHashMap<>();
        classes.forEach((id, owlClass) -> {
            // Deprecated classes get no Phenotype, so links to or from them are dropped below.
            if (!owlClass.deprecated) {
                all.put(id, new Phenotype(id, owlClass.label, owlClass.synonyms));
            }
        });
        Phenotype root = all.get(ROOT_ID);
        if (root == null) {
            throw new IOException("The OWL file has no term " + ROOT_ID);
        }
        all.forEach((id, phenotype) -> {
            // Every id in all came from classes, so this get always finds the entry. A superclass
            // that is deprecated or never declared as a class is skipped.
            for (String superclass : classes.get(id).superclasses) {
                Phenotype supertype = all.get(superclass);
                if (supertype != null) {
                    supertype.addSubtype(phenotype);
                }
            }
        });
        // Breadth-first walk from the root. Terms whose parent chain never reaches the root are
        // left out of the result.
        Map<String, Phenotype> reachable = new LinkedHashMap<>();
        Deque<Phenotype> queue = new ArrayDeque<>();
        reachable.put(root.getId(), root);
        queue.add(root);
        while (!queue.isEmpty()) {
            for (Phenotype subtype : queue.remove().getSubtypes()) {
                // putIfAbsent ensures that a term reached through several parents is queued only
                // once.
                if (reachable.putIfAbsent(subtype.getId(), subtype) == null) {
                    queue.add(subtype);
                }
            }
        }
        // Only reachable terms are in the map, so looking up a deprecated or unreachable id gives
        // null.
        return new HpoData(release, root, reachable);
    }
}
