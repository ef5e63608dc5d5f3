/*
 * Tells whether text holds any character from a fixed set of reserved punctuation or any control
 * character.
 */
package bd.uiutil;

/**
 * Names typed into the program's name fields end up as path elements on the server and in local
 * files, so characters that some file system refuses are not allowed in them.
 */
public class RestrictedTextField {

    private static final String RESTRICTED_CHARACTERS = "\\/:*?\"<>|";

    public static boolean containsRestrictedCharacters(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // isISOControl also covers tab, carriage return and line feed, so these count as
            // restricted. An empty string gives false.
            if (RESTRICTED_CHARACTERS.indexOf(c) >= 0 || Character.isISOControl(c)) {
                return true;
            }
        }
        return false;
    }
}
