/*
 * Builds a small badge view for one skill: a padded horizontal LinearLayout holding a coloured
 * shape glyph followed by the skill label in white, over the skill_box background. display is the
 * only public entry point. It calls icon and label in that order, so the glyph always sits left of
 * the text. The icon colour comes from a static table that maps colour-scheme numbers to colour
 * resources.
 */
package com.ralrario.components;

import android.content.Context;
import android.util.SparseIntArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralrario.R;
import com.ralrario.state.call.SkillDetail;
import com.ralrario.util.AndroidUtils;

public class Skill {

    /**
     * Built once when the class loads. Keys 0 to 13 each map to one colour resource, and any other
     * key falls back to red_alt at lookup time.
     */
    private static SparseIntArray  colors = initializeColors();

    /**
     * Keys are appended in ascending order, which SparseIntArray.append handles as a cheap insert
     * at the end.
     */
    private static SparseIntArray initializeColors() {
        SparseIntArray colors = new SparseIntArray();
        colors.append(0, R.color.red_alt);
        colors.append(1, R.color.orange_alt);
        colors.append(2, R.color.brown_alt);
        colors.append(3, R.color.yellow_alt);
        colors.append(4, R.color.green_u_l);
        colors.append(5, R.color.green_l);
        colors.append(6, R.color.green_alt);
        colors.append(7, R.color.turq);
        colors.append(8, R.color.blue_u_l);
        colors.append(9, R.color.blue_l);
        colors.append(10, R.color.blue_alt);
        colors.append(11, R.color.violet_l);
        colors.append(12, R.color.violet_alt);
        colors.append(13, R.color.pink_alt);
        return colors;
    }

    public static LinearLayout display(SkillDetail skill, Context context) {

        LinearLayout layout = new LinearLayout(context);
        // Converts 2 dp to pixels for the current screen density, so the padding keeps its
        // physical size across devices.
        final int dp2 = AndroidUtils.dp2px(context, 2);
        layout.setPadding(dp2, dp2, dp2, dp2);

        layout.addView(icon(context, skill.shape, skill.colorSchema));
        layout.addView(label(context, skill.label));

        layout.setBackgroundResource(R.drawable.skill_box);
        return layout;
    }

    private static TextView label(Context context, String label) {
        TextView labelView = new TextView(context);
        final int dp2 = AndroidUtils.dp2px(context, 2);
        // No left padding, because the icon's own right padding already separates the glyph from
        // the text.
        labelView.setPadding(0, dp2, dp2, dp2);
        labelView.setText(label);
        labelView.setTextColor(ContextCompat.getColor(context, R.color.white));
        return labelView;
    }

    private static TextView icon(Context context, SkillDetail.SkillShape shape, Integer colorSchema) {
        final int dp2 = AndroidUtils.dp2px(context, 2);

        // Circle is the default, so any shape other than triangle or square renders as a circle.
        String text = "\u2B24"; // black circle

        switch(shape){
            case triangle:
                text = "\u25B2"; // black triangle
                break;
            case square:
                text ="\u25A0"; // black square
                break;
        }
        // An unmapped scheme, such as 20, resolves to red_alt, the same colour as scheme 0.
        Integer color = ContextCompat.getColor(context, colors.get(colorSchema, R.color.red_alt));
        TextView iconView = new TextView(context);
        iconView.setText(text);
        iconView.setTextColor(color);
        iconView.setPadding(dp2, dp2, dp2, dp2);
        return iconView;

    }
}
