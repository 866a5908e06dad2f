/*
 * Stand-in for the PDF engine's error tracker (org.jpedal.external.ErrorTracker), registered on the decoder
 * as handler 31. The decoder tells it of each problem met while decoding a page; decoding goes on.
 */
package org.jpedal.external;

public interface ErrorTracker {

    void pageDecodingError(int page, String message);
}
