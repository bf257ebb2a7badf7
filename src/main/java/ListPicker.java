/**
 * Picks the entry of a language code list that matches the device language.
 */
final class ListPicker {
    /** Device language prefixes, each followed by its code in the game's list. */
    private static final String[] LANGUAGES = {"en", "EN", "es", "SP", "pt", "BR", "fr", "FR"};

    /**
     * Returns the index in codes of the language of microedition.locale ("en-US", "es", "pt-BR",
     * "fr"...), or -1 when the property is missing or names none of them.
     */
    static int select(String[] codes) {
        String locale = System.getProperty("microedition.locale");
        for (int i = 0; locale != null && i < LANGUAGES.length; i += 2) {
            if (locale.toLowerCase().startsWith(LANGUAGES[i])) {
                for (int j = 0; j < codes.length; j++) {
                    if (codes[j].equals(LANGUAGES[i + 1])) return j;
                }
            }
        }
        return -1;
    }
}
