package ru.lanvera.lanvera.rgclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Собственный класс WebView с проверкой возможности горизонтальной прокрутки
 */
public class CustWebView extends WebView {


    /**
     * Конструкторы для простых значений
     * @param context
     */
    public CustWebView(Context context) {
        super(context);
    }

    public CustWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Проверка возможности горизонтального скролла
     * @param direction направление скролла (отрицательное -- влево, иначе -- вправо)
     * @return
     */
    public boolean canScrollHor(int direction) {

        final int offset = computeHorizontalScrollOffset();
        // range is how far the content can scroll. 0 means the content fits the width.
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();

        if (range == 0) return false;
        // Scrolling right stops one pixel short of range. E.g. with range 300 it is allowed only
        // up to offset 298.
        if (direction < 0) return offset > 0;
        else return offset < range - 1;

    }


}
