// Stand-in for the native JniBitmap flood fill: the same fill done in Java on int pixel arrays.
package com.threekkapps.library.bitmap;

import android.graphics.Bitmap;

public final class JniBitmap {

    private JniBitmap() {
    }

    /**
     * Paints colour into target over the 4-connected area around (x, y) that is bounded by the
     * drawn (alpha != 0) pixels of outline and whose target colour is within tolerance of the seed
     * pixel's colour in each of A, R, G and B. A seed outside target or on a drawn outline pixel
     * paints nothing; a null outline bounds nothing.
     */
    public static void floodFill(Bitmap target, Bitmap outline, int x, int y, int colour,
            int tolerance) {
        int width = target.getWidth();
        int height = target.getHeight();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        int size = width * height;
        boolean[] blocked = new boolean[size];
        if (outline != null) {
            int w = Math.min(width, outline.getWidth());
            int h = Math.min(height, outline.getHeight());
            int[] lines = new int[size];
            outline.getPixels(lines, 0, width, 0, 0, w, h);
            for (int row = 0; row < h; row++) {
                for (int i = row * width, end = i + w; i < end; i++) {
                    blocked[i] = (lines[i] >>> 24) != 0;
                }
            }
        }
        int seed = y * width + x;
        if (blocked[seed]) {
            return;
        }

        int[] pixels = new int[size];
        target.getPixels(pixels, 0, width, 0, 0, width, height);
        int seedColour = pixels[seed];
        // blocked doubles as "already queued", so each pixel enters the stack at most once.
        int[] stack = new int[size];
        int top = 0;
        stack[top++] = seed;
        blocked[seed] = true;
        while (top > 0) {
            int p = stack[--top];
            pixels[p] = colour;
            int px = p % width;
            if (px > 0) {
                top = push(p - 1, pixels, blocked, stack, top, seedColour, tolerance);
            }
            if (px < width - 1) {
                top = push(p + 1, pixels, blocked, stack, top, seedColour, tolerance);
            }
            if (p >= width) {
                top = push(p - width, pixels, blocked, stack, top, seedColour, tolerance);
            }
            if (p < size - width) {
                top = push(p + width, pixels, blocked, stack, top, seedColour, tolerance);
            }
        }
        target.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int push(int p, int[] pixels, boolean[] blocked, int[] stack, int top,
            int seedColour, int tolerance) {
        if (!blocked[p] && near(pixels[p], seedColour, tolerance)) {
            blocked[p] = true;
            stack[top++] = p;
        }
        return top;
    }

    private static boolean near(int a, int b, int tolerance) {
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((a >>> shift) & 0xff) - ((b >>> shift) & 0xff)) > tolerance) {
                return false;
            }
        }
        return true;
    }
}
