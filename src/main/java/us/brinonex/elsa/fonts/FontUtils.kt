/*
 * Maps each font style to an asset path and returns the Typeface for it, creating the face on the
 * first request and serving later requests for the same path from the typefaces map. The cache key
 * is the path string, so getFiraSansTypeFace given a path equal to one of the constants shares
 * that entry, while any other path gets an entry of its own.
 */
package us.brinonex.elsa.fonts

import android.content.Context
import android.graphics.Typeface

/**
 * Loads the app's fonts from assets once each and keeps them for reuse.
 */
object FontUtils {
    private const val FIRA_SANS_BOLD = "fonts/firasans-bold.ttf"
    private const val FIRA_SANS_LIGHT = "fonts/firasans-light.ttf"
    private const val FIRA_SANS_MEDIUM = "fonts/firasans-medium.ttf"
    private const val FIRA_SANS_MEDIUM_ITALIC = "fonts/firasans-mediumitalic.ttf"
    private const val FIRA_SANS_REGULAR = "fonts/firasans-regular.ttf"
    private const val SF_PRO_DISPLAY_REGULAR = "fonts/sfprodisplay-regular.ttf"
    private const val SF_PRO_DISPLAY_MEDIUM = "fonts/sfprodisplay-medium.ttf"
    private const val SF_PRO_DISPLAY_SEMIBOLD = "fonts/sfprodisplay-semibold.ttf"
    private const val SF_PRO_DISPLAY_BOLD = "fonts/sfprodisplay-bold.ttf"
    private const val SF_PRO_DISPLAY_HEAVY = "fonts/sfprodisplay-heavy.ttf"

    /**
     * Filled only by load and never cleared, so each face, once created, lives as long as the
     * process.
     */
    private val typefaces = HashMap<String, Typeface>()

    fun getFiraSansBoldTypeFace(context: Context): Typeface = load(context, FIRA_SANS_BOLD)

    fun getFiraSansLightTypeFace(context: Context): Typeface = load(context, FIRA_SANS_LIGHT)

    fun getFiraSansMediumTypeFace(context: Context): Typeface = load(context, FIRA_SANS_MEDIUM)

    fun getFiraSansMediumItalicTypeFace(context: Context): Typeface = load(context, FIRA_SANS_MEDIUM_ITALIC)

    fun getFiraSansRegularTypeFace(context: Context): Typeface = load(context, FIRA_SANS_REGULAR)

    /**
     * A null or empty path (a layout without the font attribute) gives the regular face.
     */
    fun getFiraSansTypeFace(context: Context, path: String?): Typeface =
            load(context, if (path.isNullOrEmpty()) FIRA_SANS_REGULAR else path)

    fun getSFPRODISPLAYTextRegularTypeFace(context: Context): Typeface = load(context, SF_PRO_DISPLAY_REGULAR)

    fun getSFPRODISPLAYTextMediumTypeFace(context: Context): Typeface = load(context, SF_PRO_DISPLAY_MEDIUM)

    fun getSFPRODISPLAYTextSemiBoldTypeFace(context: Context): Typeface = load(context, SF_PRO_DISPLAY_SEMIBOLD)

    fun getSFPRODISPLAYTextBoldTypeFace(context: Context): Typeface = load(context, SF_PRO_DISPLAY_BOLD)

    fun getSFPRODISPLAYTextHeavyTypeFace(context: Context): Typeface = load(context, SF_PRO_DISPLAY_HEAVY)

    /**
     * Synchronized so two threads asking for the same path at once don't both create the face; the
     * map itself is a plain HashMap. Assets are read through the application context, not the
     * caller's. If the asset can't be read, createFromAsset throws and nothing is stored for that
     * path, so the next request tries again.
     */
    @Synchronized
    private fun load(context: Context, path: String): Typeface {
        return typefaces.getOrPut(path) { Typeface.createFromAsset(context.applicationContext.assets, path) }
    }
}
