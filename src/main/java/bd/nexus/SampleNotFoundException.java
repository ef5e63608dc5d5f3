/*
 * A checked exception whose message names the sample that was not found.
 */
package bd.nexus;

/**
 * The sample is no longer in the project's store.
 */
class SampleNotFoundException extends Exception {

    SampleNotFoundException(String sampleName) {
        super("Sample " + sampleName + " was not found.");
    }
}
