/*
 * Declares an empty class with no fields or methods.
 */
package kr.braronex.app.no1hsk.oldsrc;

public class LecturesFragment {
}
