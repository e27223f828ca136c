/*
 * Places text lines on a page with one column, or two when double_page_mode is set, using pixel
 * margins from resources. Callers check a container size with the accept methods, derive line
 * width and line count, then place each line with calculateX and calculateY; the first half of
 * linesOnPage fills the left column and the rest the right.
 */
package com.nortevex.homelib.activity;

import android.content.Context;

import com.nortevex.homelib2_free.R;

public class PageMode {
    
    private final int lineHorizontalMargin, lineVerticalMargin, columns;

    public PageMode(Context context) {
        lineHorizontalMargin = context.getResources().getDimensionPixelOffset(R.dimen.page_horizontal_margins);
        lineVerticalMargin = context.getResources().getDimensionPixelOffset(R.dimen.page_vertical_margins);
        columns = context.getResources().getBoolean(R.bool.double_page_mode) ? 2 : 1;
    }

    /**
     * Each column has a margin on both sides: width 1000, margin 20 and two columns give (1000 -
     * 80) / 2 = 460.
     */
    public int calculateLineWidth(int containerWidth){
        return (containerWidth- columns * 2 * lineHorizontalMargin)/ columns;
    }

    public int calculateLinesHeight(int containerHeight){
        return containerHeight - lineVerticalMargin * 2;
    }

    /**
     * True when some width remains after all margins; integer division can still give 0 when less
     * than one pixel per column remains.
     */
    public boolean acceptContainerWidth(int containerWidth){
        return containerWidth > columns * 2 * lineHorizontalMargin;
    }

    public boolean acceptContainerHeight(int containerHeight){
        return containerHeight > lineVerticalMargin * 2;
    }

    public boolean acceptContainerSize(int containerWidth, int containerHeight){
        return acceptContainerWidth(containerWidth) && acceptContainerHeight(containerHeight);
    }

    public int calculatePageLinesCount(int containerHeight, int lineHeight){
        return (containerHeight - lineVerticalMargin *2) / lineHeight * columns;
    }

    /**
     * The right column starts after one line width and three margins: width 460, margin 20 gives
     * 460 + 60 = 520; the left column gives 20.
     */
    public int calculateX(int line, int linesOnPage, int lineWidth){
        int page = calculatePage(line, linesOnPage);
        return page * lineWidth + lineHorizontalMargin *(page*2+1); // single column -> page === 0 && page*2+1 === 1    
    }
    
    public int calculateY(int line, int lineHeight, int linesOnPage){
        int page = calculatePage(line, linesOnPage);
        int delta = line - (linesOnPage/columns) * page;
        return lineVerticalMargin + (delta + 1) * lineHeight;
    }
    
    /**
     * Indexes at or past half of linesOnPage go to the right column.
     */
    private int calculatePage(int line, int linesOnPage){
        return (columns == 1) ? 0 : (line >= linesOnPage / 2) ? 1 : 0;
    }

}
