/*
 * Builds one HTML page that lists every sample, each one rendered by HomeHtmlForSample into an
 * unmarked list item, with the body font taken from user preferences. The static entry point
 * creates the per-sample builder and a private instance that holds it.
 */
package bd.nexus;

import bd.domainentities.core.Sample;
import bd.domainentities.core.UserPreferences;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;

import java.util.List;

class HomeHtmlForAllSamples {
	private final HomeHtmlForSample htmlForSample;

	static String createHtmlForAllSamples(AccessConnectivityPreferences accessPrefs,
			HPOAccessor hpoAccessor, List<Sample> samples) {
		HomeHtmlForSample htmlForSample = new HomeHtmlForSample(accessPrefs, hpoAccessor);
		HomeHtmlForAllSamples htmlForAllSamples = new HomeHtmlForAllSamples(htmlForSample);
		return htmlForAllSamples.createHtmlForAllSamples(samples);
	}

	private String createHtmlForAllSamples(List<Sample> samples) {
		StringBuilder samplesHtml = new StringBuilder();
		
		samplesHtml.append("<html><head>");

		samplesHtml.append("<style type='text/css'>");
		samplesHtml.append("body {");
		samplesHtml.append(createCssFontStyle());
		samplesHtml.append("}");
		samplesHtml.append("</style>");
		
		samplesHtml.append("</head><body>");
		
		samplesHtml.append("<ol>");
		for (Sample sample : samples) {
			// list-style-type none hides the ordered list's numbers.
			samplesHtml.append("<li style='list-style-type:none'>");
			samplesHtml.append(createHtmlForSample(sample));
			samplesHtml.append("</li>");
		}
		samplesHtml.append("</ol>");

		samplesHtml.append("</body></html>");
		return samplesHtml.toString();
	}


	private String createCssFontStyle() {
		// The size is in points, so a preference of 12 gives "font-size: 12pt;".
		return "font-family: Calibri; font-size: " + UserPreferences.getHomepageFontPref() + "pt;";
	}


	private String createHtmlForSample(Sample sample) {
		String sampleHtml;
		// A RuntimeException for one sample swaps in the corrupt-sample rendering and is printed,
		// so the rest of the page still builds.
		try {
			sampleHtml = htmlForSample.createHtmlForValidSample(sample);
		} catch (RuntimeException e) {
			sampleHtml = htmlForSample.createHtmlForCorruptSample(sample);
			e.printStackTrace();
		}
		return sampleHtml;
	}

	
	private HomeHtmlForAllSamples(HomeHtmlForSample htmlForSample) {
		this.htmlForSample = htmlForSample;
	}
}
