/*
 * Splits a screen dimension into the pixel sizes of one icon cell: an image about 1/1.3 of the
 * cell, capped at maxReduction, plus the text and spacing around it. Each method returns an int
 * array, and callers depend on the position order of its values. All arithmetic uses integer
 * division or truncating casts, and a rows or columns value of zero throws ArithmeticException.
 */
package g.app.gl.home;

/**
 * Easy calculations for various grid sizes
 */
public class GridMetrics
{
    /**
     * Assumes five rows. Example: totalHeight 1000 and maxReduction 120 give designed 200, square
     * 153, text 51, topSpace 98, image 120 and bottomSpace 131, returned as {51, 120, 131}.
     */
    static int[] splitThreeWays(final int totalHeight, final int maxReduction)
    {
        int designed = totalHeight / 5;
        int square = (int) (designed / 1.3);

        int textHeight = square / 3;

        int topSpace = designed - square + textHeight;

        int imageHeight = square;
        if (imageHeight > maxReduction)
            imageHeight = maxReduction;

        // bottomSpace takes up whatever the cap removed from the image, so image plus bottomSpace
        // always equals topSpace plus square.
        int bottomSpace = (topSpace + square) - imageHeight;

        return new int[]{textHeight, imageHeight, bottomSpace};
    }

    static int[] splitFiveWays(final int totalHeight, final int rows, final int padding, final int maxReduction)
    {
        // Each of the rows - 1 gaps costs 2 * padding. Example: 1000 px, 4 rows and padding 10
        // give (1000 - 60) / 4 = 235, then square 180, text 60, topSpace 115 and typicalHeight
        // 295.
        int designed = (totalHeight - (2 * (rows - 1) * padding)) / rows;
        int square = (int) (designed / 1.3);

        int textHeight = square / 3;

        int topSpace = designed - square + textHeight;

        int typicalHeight = topSpace + square;
        int imageHeight = square;
        if (imageHeight > maxReduction)
            imageHeight = maxReduction;

        int bottomSpace = typicalHeight - imageHeight;

        return new int[]{typicalHeight, square, textHeight, imageHeight, bottomSpace};
    }

    static int[] splitSixWays(final int totalHeight, final int rows, final int maxHeight, final int padding, final int maxReduction)
    {
        // typicalHeight ignores padding, unlike designed. height is capped at maxHeight before the
        // image and text sizes are taken from it.
        int typicalHeight = totalHeight / rows;

        int designed = (totalHeight - (2 * (rows - 1) * padding)) / rows;
        int height = designed;
        if (height > maxHeight)
            height = maxHeight;

        int imageHeight = (int) (height / 1.3);
        int reducedHeight = imageHeight;
        if (reducedHeight > maxReduction)
            reducedHeight = maxReduction;

        int bottomSpace = (height - reducedHeight);
        int textHeight = (int) ((height - imageHeight) / 1.5);

        return new int[]{height, imageHeight, textHeight, reducedHeight, bottomSpace, typicalHeight};
    }

    static int[] splitSixWaysPadded(final int totalWidth, final int totalHeight, final int columns, final int rows, final int padding, final int maxReduction)
    {
        int designedWidth = (totalWidth - (2 * (columns - 1) * padding)) / columns;
        int designedHeight = (totalHeight - (2 * (rows - 1) * padding)) / rows;

        // The smaller of cell width and cell height is used, so the image fits either way. The
        // fifth value returned is the width left beside the capped image, not a height.
        int height = (designedHeight > designedWidth) ? designedWidth : designedHeight;


        int imageHeight = (int) (height / 1.3);
        int reducedHeight = imageHeight;
        if (reducedHeight > maxReduction)
            reducedHeight = maxReduction;

        int textHeight = (int) ((height - imageHeight) / 1.5);

        return new int[]{designedWidth, imageHeight, textHeight, reducedHeight, designedWidth - reducedHeight, designedHeight};
    }

    static int[] splitGridCells(final int totalWidth, final int totalHeight, final int columns, final int rows, final int maxReduction)
    {
        // Same sizing as splitSixWaysPadded, but with no padding between cells.
        int designedWidth = (totalWidth / columns);
        int designedHeight = (totalHeight / rows);

        int height = (designedHeight > designedWidth) ? designedWidth : designedHeight;


        int imageHeight = (int) (height / 1.3);
        int reducedHeight = imageHeight;
        if (reducedHeight > maxReduction)
            reducedHeight = maxReduction;

        int textHeight = (int) ((height - imageHeight) / 1.5);

        return new int[]{designedWidth, imageHeight, textHeight, reducedHeight, designedWidth - reducedHeight, designedHeight};
    }
}
