package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ad.SquareAd;

import java.util.List;

/**
 * One square item of a square ad: the first image of its group, framed in the style's colour.
 */
public class PreviewItemView extends ImageView {
    public PreviewItemView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void bind(int style, List<String> paths) {
        int color = borderColor(style);
        if (color != 0) {
            // the background shows as a frame around the padded image
            int border = Math.round(2 * getResources().getDisplayMetrics().density);
            setPadding(border, border, border, border);
            setBackgroundColor(ContextCompat.getColor(getContext(), color));
        }
        if (!paths.isEmpty()) {
            Glide.with(getContext()).load(paths.get(0)).into(this);
        }
    }

    /**
     * @return the colour resource of the style, or 0 for an unknown style
     */
    private static int borderColor(int style) {
        switch (style) {
            case SquareAd.Style.BORDER_COLOR_GRAY:
                return R.color.mi_gg_border_gray;
            case SquareAd.Style.BORDER_COLOR_PINK:
                return R.color.mi_gg_border_pink;
            case SquareAd.Style.BORDER_COLOR_YELLOW:
                return R.color.mi_gg_border_yellow;
            case SquareAd.Style.BORDER_COLOR_BLUE:
                return R.color.mi_gg_border_blue;
            case SquareAd.Style.BORDER_COLOR_GREEN:
                return R.color.mi_gg_border_green;
            default:
                return 0;
        }
    }
}
