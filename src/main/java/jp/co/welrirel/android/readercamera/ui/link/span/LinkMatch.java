/*
 * Linkifier fills these fields directly; start is inclusive and end exclusive.
 */
package jp.co.welrirel.android.readercamera.ui.link.span;

/** Class for storing match results of link */
class LinkMatch {
    String url;
    int start;
    int end;
}
