/*
 * Enumerates two languages; each prints as its lowercase code through toString.
 */
package ao.it.mimo.desktop.constantes;

public enum Language {
    PT("pt"), EN("en");
    String lingua;

    Language(String lingua) {
        this.lingua = lingua;
    }

    @Override
    public String toString() {
        return lingua;
    }
}
