// Stand-in for the maker's string hiding, which is not rebuilt here: nothing is decoded, and both
// methods hand their argument on unchanged.
package vc.bjn.catalyst.crypto;

public final class Enigmafy {

    private Enigmafy() {
    }

    public static String apply(final String text) {
        return text;
    }

    public static String undo(final String text) {
        return text;
    }
}
