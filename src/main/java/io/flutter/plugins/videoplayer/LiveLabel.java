/*
 * A compound view that inflates the live label layout into itself and wraps the button from that
 * layout. The constructor reads two styled attributes, a live flag that defaults to false and the
 * button text, and recycles the TypedArray in a finally block before applying the first tint.
 * setIsActive tints every non-null compound drawable of the button with the live or idle colour
 * using SRC_IN, so only the drawable's shape is kept. Click listeners go to the inner button, not
 * to this layout.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public class LiveLabel extends LinearLayout {

    Button button;
    boolean isLive;
    String label;

    public LiveLabel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        View.inflate(context, LayoutResources.liveLabelLayout, this);

        button = findViewById(ViewIds.liveLabelButton);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, StyleableAttrs.liveLabel, 0, 0);

        try {
            isLive = typedArray.getBoolean(StyleableAttrs.liveLabelIsLive, false);
            label = typedArray.getString(StyleableAttrs.liveLabelText);
        } finally {
         typedArray.recycle();
        }

        button.setText(label);

        setIsActive(isLive);
    }

    public void setIsActive(boolean active) {
        for (Drawable drawable : button.getCompoundDrawables()) {
            if (drawable != null) {
                int colour;

                if (active) {
                    colour = ContextCompat.getColor(getContext(), ColorResources.colorLive);
                } else {
                    colour = ContextCompat.getColor(getContext(), ColorResources.colorIdle);
                }

                drawable.setColorFilter(new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        button.setOnClickListener(onClickListener);
    }
}
