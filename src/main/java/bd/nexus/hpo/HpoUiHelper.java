/*
 * Loads the human HPO data from a ResourceStore into a new HPOAccessorImpl, and returns null when
 * no genes-to-phenotype file is present. The public method opens that file and passes the stream
 * to the private overload. The overload uses the gzip-compressed JSON ontology when it exists and
 * otherwise the OWL file. Each stream is closed by try-with-resources once the blocking load
 * returns.
 */
package bd.nexus.hpo;

import bd.dbentities.core.ResourceStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class HpoUiHelper {
	public static final String EXPRESSIVITY_NAME = "Weight";
	private static final String HUMAN = "Human";
	
	public static HPOAccessor loadBlockingFromServer(ResourceStore resourceStore) throws IOException {
		if(HPOResources.genesToPhenoTypeFileExists(resourceStore, HUMAN)) {
			try (InputStream g2pInputStream = HPOResources.retrieveGenesToPhenotypeFile(resourceStore, HUMAN)) {
				return loadBlockingFromServer(resourceStore, g2pInputStream);
			}
		}
		// Null means the store has no Human genes-to-phenotype file, so callers must check the
		// result before using it.
		return null;
	}

	private static HPOAccessor loadBlockingFromServer(ResourceStore resourceStore, InputStream g2pInputStream) throws IOException {
		HPOAccessorImpl result = new HPOAccessorImpl();
		        
         boolean foundJson = HPOResources.hpoJsonFileExists(resourceStore, HUMAN);
         if (foundJson) {
             try (Reader jsonReader = newGzipReader(
                     HPOResources.retrieveHPOJson(resourceStore, HUMAN))) {
                 result.loadHpJsonBlocking(g2pInputStream, jsonReader);
             }
         } else {
             try (InputStream owlInputStream = HPOResources.retrieveHPOOWLFile(resourceStore, HUMAN)) {
                 result.loadHpOwlBlocking(g2pInputStream, owlInputStream);
             }
         }		
         return result;
	}
	
	private static Reader newGzipReader(InputStream inputStream) throws IOException {
		// Decompresses the stream and decodes it as UTF-8, whatever the platform's default charset
		// is.
		return new InputStreamReader(new GZIPInputStream(inputStream), StandardCharsets.UTF_8);
	}
}
