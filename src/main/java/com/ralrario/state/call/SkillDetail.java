package com.ralrario.state.call;

import com.ralrario.util.RalrarioLogger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SkillDetail implements Serializable {

    private static final String TAG = "SkillDetail";

    String skillId;

    public String label;

    public Integer colorSchema;

    SkillPriority priority;

    public SkillShape shape;

    /**
     * Constant names are the exact wire values read by fromJson, so renaming a constant changes
     * which JSON strings parse.
     */
    enum SkillPriority {
        IfNoOthers
        , Lowest
        , Lower
        , Low
        , Less
        , Normal
        , More
        , High
        , Higher
        , Highest
        , OnlyThis
    }

    public enum SkillShape {
        circle
        , square
        , triangle
    }

    private SkillDetail(String skillId, String label, Integer colorSchema, SkillPriority priority, SkillShape shape) {
        this.skillId = skillId;
        this.label = label;
        this.colorSchema = colorSchema;
        this.priority = priority;
        this.shape = shape;
    }

    /**
     * Parses one skill from a server JSON object. A missing key, a wrongly typed value or a priority
     * or shape that names no constant is logged and gives null, so callers must check for null.
     */
    static SkillDetail fromJson(JSONObject o) {
        try {
            String skillId = o.getString("id");
            String label = o.getString("label");
            // The JSON key is "colorScheme", which differs from the field name colorSchema.
            Integer colorSchema = o.getInt("colorScheme");
            String priority = o.getString("priority");
            String shape = o.getString("shape");
            // The priority and shape strings must match a constant name exactly, case included,
            // e.g. "Normal" or "circle".
            return new SkillDetail(skillId, label, colorSchema, SkillPriority.valueOf(priority), SkillShape.valueOf(shape));
        } catch (JSONException | IllegalArgumentException e) {
            RalrarioLogger.error(TAG, "Failed to read SkillDetail received via ws, " + e.toString());
            e.printStackTrace();
            return null;
        }
    }



}
