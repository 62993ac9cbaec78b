package com.elmelix.appstechstudio.ah.nnvideoeditor.constants;

/**
 * The tool that the tool menu hands to the editor as EXTRA_TOOL_REQUEST.
 */
public class ToolIds {
    public static final String ROTATE_VIDEO = "ROTATE_VIDEO";
    public static final String EXTRACT_AUDIO = "EXTRACT_AUDIO";
    public static final String CAPTURE_FRAME = "CAPTURE_FRAME";
    public static final String COMPRESS_VIDEO = "COMPRESS_VIDEO";
    public static final String REVERSE_VIDEO = "REVERSE_VIDEO";
    public static final String WATERMARK = "WATERMARK";
    public static final String BLACK_AND_WHITE = "BLACK_AND_WHITE";
    public static final String JOIN_VIDEO = "JOIN_VIDEO";
    public static final String VIDEO_SPEED = "VIDEO_SPEED";
    public static final String SIDE_BY_SIDE = "SIDE_BY_SIDE";
    public static final String CONVERT_VIDEO = "CONVERT_VIDEO";
    public static final String FADE_IN_OUT = "FADE_IN_OUT";
}
