package com.elmelix.appstechstudio.ah.nnvideoeditor.constants;

/**
 * The tool that the tool menu hands to the editor as EXTRA_TOOL_REQUEST; the editor shows it as its title.
 */
public class ToolIds {
    public static final String ROTATE_VIDEO = "Rotate Video";
    public static final String EXTRACT_AUDIO = "Extract Audio";
    public static final String CAPTURE_FRAME = "Capture Frame";
    public static final String COMPRESS_VIDEO = "Compress Video";
    public static final String REVERSE_VIDEO = "Reverse Video";
    public static final String WATERMARK = "Watermark";
    public static final String BLACK_AND_WHITE = "Black and White";
    public static final String JOIN_VIDEO = "Join Video";
    public static final String VIDEO_SPEED = "Video Speed";
    public static final String SIDE_BY_SIDE = "Side by Side";
    public static final String CONVERT_VIDEO = "Convert Video";
    public static final String FADE_IN_OUT = "Fade In/Out";
}
