/*
 * Parses a compact path text point by point into an android.graphics.Path. Subclasses supply the
 * coordinate mapping for the target view.
 */
package com.learn.touch.canvaspanel;

import android.graphics.Path;

/**
 * Turns a stored stroke path into a drawable Path, mapping each point with mapX/mapY. The text is
 * what the canvases write: "M" then "x,y" for the start and "L x,y" for each following point, e.g.
 * "M12.0,40.5L13.5,42.0" (blanks between parts are allowed).
 */
public abstract class CoordinateMapper {

    /**
     * Maps a stored x into drawing space; it is called once per parsed point, before the y.
     */
    protected abstract float mapX(float x);

    protected abstract float mapY(float y);

    /**
     * Points that do not parse are skipped; a null or empty text gives an empty Path.
     */
    public Path parsePath(String pathText) {
        Path path = new Path();
        if (pathText == null) {
            return path;
        }
        boolean started = false;
        int i = 0;
        int length = pathText.length();
        while (i < length) {
            char command = pathText.charAt(i);
            // Anything that is not a command letter, such as leading blanks or stray text, is
            // stepped over.
            if (command != 'M' && command != 'L' && command != 'm' && command != 'l') {
                i++;
                continue;
            }
            int end = i + 1;
            // A point's text runs up to the next command letter, e.g. in 'M12.0,40.5L13.5,42.0'
            // the M segment is '12.0,40.5' and it ends where L starts.
            while (end < length && "MLml".indexOf(pathText.charAt(end)) < 0) {
                end++;
            }
            // Splitting on commas or blanks accepts 'x,y', 'x y' and 'x, y'; when there are more
            // than two numbers, the first two are used.
            String[] xy = pathText.substring(i + 1, end).trim().split("[,\\s]+");
            if (xy.length >= 2) {
                try {
                    float x = mapX(Float.parseFloat(xy[0]));
                    float y = mapY(Float.parseFloat(xy[1]));
                    // The first point always starts the path, even after an L; lower-case letters
                    // are handled like their upper-case forms.
                    if (!started || command == 'M' || command == 'm') {
                        path.moveTo(x, y);
                        started = true;
                    } else {
                        path.lineTo(x, y);
                    }
                } catch (NumberFormatException ignore) {
                    // a broken point is left out
                }
            }
            i = end;
        }
        return path;
    }
}
