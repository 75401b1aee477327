/*
 * Keeps a keys array and a values array as final references and returns them exactly as given,
 * with no copying or length check.
 */
package jp.co.welrirel.android.readercamera.ui.link.model;

public final class ArrayPair 
{
    private final String[] keys;
    private final String[] values;

    public ArrayPair(String[] keys, String[] values) {
        this.keys = keys;
        this.values = values;
    }

    public String[] getKeys() {
        return this.keys;
    }

    public String[] getValues() {
        return this.values;
    }
}
